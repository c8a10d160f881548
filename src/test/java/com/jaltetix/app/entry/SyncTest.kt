/*
 * Robolectric tests of booking download and upload against a local TicketingServer. Most tests
 * sign in, open BookingActivity for an event, and then call runSync, which runs the app's
 * scheduled android-job sync request synchronously at a point the test chooses. Each test then
 * checks the Realm store, the server's data and the screen: loading panel, progress bar, tabs, and
 * the remaining and entered lists. The network and the entry.api.url property are switched off and
 * back on to cut the app off and restore it. The server's data is changed between syncs to show
 * how the local copies follow it.
 */
package com.jaltetix.app.entry

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobProxy
import com.evernote.android.job.util.JobCat
import com.google.android.material.tabs.TabLayout
import com.jaltetix.app.entry.adapter.BookingItemAdapter
import com.jaltetix.app.entry.booking.BookingActivity
import com.jaltetix.app.entry.booking.BookingsFragment
import com.jaltetix.app.entry.booking.ProcessedTicketsFragment
import com.jaltetix.app.entry.booking.RemainingTicketsFragment
import com.jaltetix.app.entry.database.Booking
import com.jaltetix.app.entry.database.Event
import com.jaltetix.app.entry.database.TicketType
import com.jaltetix.app.entry.network.RestClient
import com.jaltetix.app.entry.utils.FixrPref
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import server.TicketingServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlayServices::class], qualifiers = "w400dp-h1200dp")
class SyncTest {
    /**
     * JUnit builds a new SyncTest for each test, so each test gets its own server from this
     * initializer, and stop() shuts it down.
     */
    private val server: TicketingServer = startServer()
    /**
     * The property is read once here, so a test that points it at an unreachable address can put
     * the real one back (see offlineAdmissionIsUploadedAtTheNextSync).
     */
    private val url: String = System.getProperty("entry.api.url")!!
    private var controller: ActivityController<BookingActivity>? = null
    /**
     * This is a getter, so each use gets a new instance from Realm.getDefaultInstance().
     */
    private val realm get() = Realm.getDefaultInstance()

    @Before
    fun fresh() = freshBusAndJobs()

    @After
    fun stop() {
        // The controller stays null in bookingsPageIsDecodedFromGzip, which opens no activity, so
        // the safe calls skip the teardown there.
        controller?.pause()?.stop()?.destroy()
        server.stop()
    }

    @Test
    fun downloadsEveryPageOfAnEvent() {
        signedIn(server)
        FixrPref.selectedEventId = 103
        val activity = start()
        // The download has not run yet, because the job only runs when runSync is called, so the
        // panel still shows.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loading_panel).visibility)

        assertEquals(Job.Result.SUCCESS, runSync())
        val progress = activity.findViewById<ProgressBar>(R.id.progressBar3)
        // Progress updates are posted to the main looper, so it is idled before the bar is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(5040, progress.max)
        assertEquals(5040, progress.progress)
        // The panel hides only once the download's results reach the screen, so the later checks
        // wait for it.
        waitUntil { activity.findViewById<View>(R.id.loading_panel).visibility != View.VISIBLE }
        assertEquals(5040, realm.where(Booking::class.java).equalTo("eventId", 103).findAll().size)
        assertEquals(103, realm.where(Booking::class.java).equalTo("id", "RNY05040").findFirst()!!.eventId)
        assertEquals(setOf("1031", "1032"), realm.where(TicketType::class.java).equalTo("eventId", 103).findAll().map { it.ticketTypeId }.toSet())
        assertEquals("New Year Gala", text(activity, R.id.text_title))
        // The title counts tickets: 10080 sold and 10080 remaining, while the store and the
        // remaining list hold 5040 bookings, one row each.
        assertEquals("10080 tickets sold", text(activity, R.id.text_subTitle))
        waitUntil { tabs(activity) == listOf("Remaining (10080)", "Entered (0)") }
        waitUntil { list<RemainingTicketsFragment>(activity).adapter?.itemCount == 5040 }
        assertEquals(0, list<ProcessedTicketsFragment>(activity).adapter?.itemCount ?: 0)
    }

    @Test
    fun refreshMenuDownloadsServerChanges() {
        val activity = openEvent101()
        // The tabs must exist before the server's data changes, so the refresh below finds the
        // booking not yet entered.
        waitUntil { tabs(activity).firstOrNull()?.startsWith("Remaining") == true }
        // a guest let in at another door
        server.withData { data -> data.bookings.first { it.referenceId == "RFS0008" }.apply { peopleIn = 1; entryStatus = 1 } }

        // The refresh item must schedule the one-off sync request, which runSync then picks with
        // periodic = false.
        shadowOf(activity).clickMenuItem(R.id.action_refresh)
        assertEquals(Job.Result.SUCCESS, runSync())
        assertEquals(1, realm.where(Booking::class.java).equalTo("id", "RFS0008").findFirst()!!.peopleIn)
        assertEquals(1, realm.where(Booking::class.java).equalTo("id", "RFS0008").findFirst()!!.entryStatus)
        waitUntil { "RFS0008" in refs(list<ProcessedTicketsFragment>(activity)) }
    }

    @Test
    fun offlineAdmissionIsUploadedAtTheNextSync() {
        val activity = openEvent101()
        // offline chosen on the mode screen, and the network gone
        FixrPref.isOnline = false
        // The network info is kept so it can be restored before the upload.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        System.setProperty("entry.api.url", "http://127.0.0.1:1/")

        admitRfs0001(activity)
        waitUntil { "RFS0001" in refs(list<ProcessedTicketsFragment>(activity)) }
        val stored = realm.where(Booking::class.java).equalTo("id", "RFS0001").findFirst()!!
        assertEquals(2, stored.peopleIn)
        // The admission exists only locally: the booking is marked dirty, and the server still has
        // 0 people in.
        assertTrue(stored.isDirty)
        assertEquals(0, server.findBooking("RFS0001")!!.peopleIn)

        // back online: the periodic sync uploads it
        shadowOf(connectivity).setActiveNetworkInfo(network)
        System.setProperty("entry.api.url", url)
        // The periodic request uploads the dirty booking and then clears its dirty mark.
        assertEquals(Job.Result.SUCCESS, runSync(periodic = true))
        assertEquals(2, server.findBooking("RFS0001")!!.peopleIn)
        assertEquals(1, server.findBooking("RFS0001")!!.entryStatus)
        assertFalse(realm.where(Booking::class.java).equalTo("id", "RFS0001").findFirst()!!.isDirty)
    }

    /** Online with the server out of reach, the failed admit offers to admit offline, from the local store. */
    @Test
    fun failedOnlineAdmitCanBeAdmittedOffline() {
        val activity = openEvent101()
        System.setProperty("entry.api.url", "http://127.0.0.1:1/")
        admitRfs0001(activity)
        // The go-back button's label changes to the admit-offline text once the online admit has
        // failed.
        waitUntil { activity.binding.textViewGoBack.text.toString() == activity.getString(R.string.button_admit_offline) }
        activity.binding.buttonGoBack.performClick()
        waitUntil { realm.where(Booking::class.java).equalTo("id", "RFS0001").findFirst()!!.isDirty }
        assertEquals(2, realm.where(Booking::class.java).equalTo("id", "RFS0001").findFirst()!!.peopleIn)
    }

    /**
     * A dirty booking the server refuses (cancelled meanwhile: 409) is no longer dirty and takes the
     * server's state; bookings and events the server deleted are marked deleted and removed.
     */
    @Test
    fun syncSettlesRefusedUploadsAndDropsDeletedData() {
        val activity = openEvent101()
        // This makes the local copy look admitted but not uploaded, with the event also dirty, as
        // an offline admit leaves them.
        realm.executeTransaction {
            val booking = it.where(Booking::class.java).equalTo("id", "RFS0008").findFirst()!!
            booking.peopleIn = 1
            booking.entryStatus = 1
            booking.entryTime = System.currentTimeMillis() / 1000
            booking.isDirty = true
            it.where(Event::class.java).equalTo("id", 101).findFirst()!!.isDirty = true
        }
        server.withData { data ->
            data.bookings.first { it.referenceId == "RFS0008" }.state = 9
            data.bookings.removeIf { it.referenceId == "RFS0009" }
        }

        assertEquals(Job.Result.SUCCESS, runSync(periodic = true))
        val refused = realm.where(Booking::class.java).equalTo("id", "RFS0008").findFirst()!!
        assertFalse(refused.isDirty)
        // The server's refusal wins: the local booking takes the server's state and loses the
        // local admission, and the server is not changed.
        assertEquals(9, refused.ticketState)
        assertEquals(0, refused.peopleIn)
        assertEquals(0, server.findBooking("RFS0008")!!.peopleIn)
        assertFalse(realm.where(Event::class.java).equalTo("id", 101).findFirst()!!.isDirty)
        assertNull(realm.where(Booking::class.java).equalTo("id", "RFS0009").findFirst())
        // Event 101 has 10 bookings, RFS0001 to RFS0010 (see bookingsPageIsDecodedFromGzip).
        // Dropping RFS0009 leaves 9.
        assertEquals(9, realm.where(Booking::class.java).equalTo("eventId", 101).findAll().size)

        // the account's events deleted on the server: marked deleted, then removed with their data
        server.withData { data -> data.events.removeIf { it.salesAccountId == 11 } }
        assertEquals(Job.Result.SUCCESS, runSync(periodic = true))
        assertEquals(0, realm.where(Event::class.java).equalTo("salesAccount", 11).findAll().size)
        assertEquals(0, realm.where(Booking::class.java).equalTo("eventId", 101).findAll().size)
        assertEquals(0, realm.where(TicketType::class.java).equalTo("eventId", 101).findAll().size)
        // The deleted event can no longer be the selected one, so the selection falls back to 0
        // and the booking screen closes.
        assertEquals(0, FixrPref.selectedEventId)
        waitUntil { activity.isFinishing }
    }

    /** The bookings come gzip-encoded (the app asks for it); RestErrorHandler hands on the decoded page. */
    @Test
    fun bookingsPageIsDecodedFromGzip() {
        // This calls the REST client directly, with no activity and no sync.
        val response = RestClient.getRestClient().getBookings("1", "Token $TOKEN", 101, 5000, 0).execute()
        assertEquals("gzip", response.raw().header("Content-Encoding"))
        val page = response.body()!!
        assertEquals(10, page.count)
        // The format "RFS%04d" with 1 to 10 gives RFS0001 to RFS0010, the whole event in order on
        // one page; page.next being null confirms there is no further page.
        assertEquals((1..10).map { "RFS%04d".format(it) }, page.results!!.map { it.referenceId })
        assertEquals("Olivia", page.results!![0].firstName)
        assertNull(page.next)
        assertTrue(page.metadata!!.ticketSold > 0)
    }

    private fun start(): BookingActivity {
        controller = Robolectric.buildActivity(BookingActivity::class.java).setup()
        return controller!!.get()
    }

    /** Signed in, event 101 picked as the event list does, its booking screen opened and its download run. */
    private fun openEvent101(): BookingActivity {
        signedIn(server)
        FixrPref.selectedEventId = 101
        val activity = start()
        runSync()
        return activity
    }

    /** The host's part: runs the scheduled sync request (the one-off one, or the periodic one). */
    private fun runSync(periodic: Boolean = false): Job.Result {
        // Requests are matched by the "sync-job" tag and by whether they repeat. first throws if
        // the app has not scheduled that kind.
        val request = JobManager.instance().getAllJobRequestsForTag("sync-job").first { it.isPeriodic == periodic }
        // JobProxy.Common runs the job on this thread and returns its Job.Result, so the test
        // continues only after the sync has finished.
        return JobProxy.Common(RuntimeEnvironment.getApplication(), JobCat("host"), request.jobId).executeJobRequest(request, null)
    }

    private val connectivity get() = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * These are the booking ids in the adapter's order, which row() uses to find a position.
     */
    private fun refs(list: RecyclerView) = (list.adapter as BookingItemAdapter).bookingList.map { it.id }

    private fun row(list: RecyclerView, position: Int): View {
        // RecyclerView creates view holders only for rows laid out on screen, so the row is
        // scrolled into view and the test waits for its holder.
        list.scrollToPosition(position)
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Opens RFS0001's panel from the remaining tab and admits its two tickets (the first tap offers the count). */
    private fun admitRfs0001(activity: BookingActivity) {
        val remaining = list<RemainingTicketsFragment>(activity)
        // Event 101 shows 7 bookings still to enter before anything is admitted.
        waitUntil { remaining.adapter?.itemCount == 7 }
        row(remaining, refs(remaining).indexOf("RFS0001")).findViewById<View>(R.id.container).performClick()
        waitUntil { activity.currentBooking?.id == "RFS0001" }
        activity.binding.buttonAdmitRight.performClick()
        activity.binding.buttonAdmitRight.performClick()
    }

    private fun text(activity: BookingActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun tabs(activity: BookingActivity): List<String> {
        // This returns an empty list until the tab layout is inflated, so waitUntil can poll it
        // early.
        val tabs = activity.findViewById<TabLayout>(R.id.sliding_tabs) ?: return emptyList()
        return (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
    }

    private inline fun <reified T> list(activity: BookingActivity): RecyclerView {
        // The tab fragments live in BookingsFragment's child manager, not the activity's. first
        // throws while either one is missing.
        val page = activity.supportFragmentManager.fragments.filterIsInstance<BookingsFragment>().first()
        // T is not bounded by Fragment, so each match is cast before requireView.
        return page.childFragmentManager.fragments.filterIsInstance<T>().map { it as androidx.fragment.app.Fragment }.first()
            .requireView().findViewById(R.id.booking_list)
    }

    companion object {
        private const val TOKEN = "tok-alice-3f9a2c7e5b1d4806"
    }
}
