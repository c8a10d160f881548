/*
 * Drives the event list screen against a local ticketing server: row order, refreshing and opening
 * an event, the top card's countdown, an event-token session, and the layouts shown for no events,
 * no server and no network. Each test stores a sign-in with signedIn, opens the screen with start,
 * then waits with waitUntil. waitUntil runs the main looper until the app's network work has
 * updated the views, so every check on those views goes through it.
 */
package com.jaltetix.app.entry

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.jaltetix.app.entry.booking.BookingActivity
import com.jaltetix.app.entry.database.Event
import com.jaltetix.app.entry.event.EventListActivity
import com.jaltetix.app.entry.utils.FixrPref
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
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
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone

/**
 * The tall screen leaves room to lay out every expected row, because childCount and getChildAt see
 * only the rows that are laid out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlayServices::class], qualifiers = "w400dp-h1200dp")
class EventListTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh server and its own API
     * address.
     */
    private val server: TicketingServer = startServer()
    private var controller: ActivityController<EventListActivity>? = null

    @Before
    fun fresh() = freshBusAndJobs()

    @After
    fun stop() {
        // The safe calls skip teardown when no screen was started; only the last screen started is
        // torn down here.
        controller?.pause()?.stop()?.destroy()
        server.stop()
    }

    @Test
    fun listsAccountEventsEarliestFirstRefreshesAndOpensOne() {
        signedIn(server, TOKEN, 11)
        val activity = start()
        val list = activity.findViewById<RecyclerView>(R.id.events_list)
        // Earliest first: Friday Social (101), Acoustic Evening (102), New Year Gala (103).
        waitUntil { list.childCount == 3 }
        assertEquals(listOf("Friday Social", "Acoustic Evening", "New Year Gala"), names(list))
        assertEquals("3 events", activity.findViewById<TextView>(R.id.text_subTitle).text.toString())
        // Ids are compared as a set because the stored order need not match the list order.
        val stored = Realm.getDefaultInstance().where(Event::class.java).equalTo("salesAccount", 11).findAll()
        assertEquals(setOf(101, 102, 103), stored.map { it.id }.toSet())

        // the server drops an event; a swipe on the list loads the list again
        server.withData { data -> data.events.removeIf { it.id == 102 } }
        swipe(activity.findViewById(R.id.swipeContainer))
        waitUntil { list.childCount == 2 }
        assertEquals(listOf("Friday Social", "New Year Gala"), names(list))

        // With 102 gone, position 1 is New Year Gala, so the click must select 103.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.event_view).performClick()
        assertEquals(BookingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(103, FixrPref.selectedEventId)
    }

    /** Doors opening within the hour: the top card counts down, in a device zone half an hour off the hour. */
    @Test
    fun topEventCountdown() {
        val opens = Instant.now().plus(Duration.ofMinutes(30))
        // a zone where the doors still open today
        val zone = listOf("Asia/Kolkata", "America/St_Johns").first { LocalDate.ofInstant(Instant.now(), ZoneId.of(it)) == LocalDate.ofInstant(opens.plusSeconds(60), ZoneId.of(it)) }
        val deviceZone = TimeZone.getDefault()
        // The default zone is process-wide, so the finally block puts the old one back.
        TimeZone.setDefault(TimeZone.getTimeZone(zone))
        try {
            server.withData { data -> data.events.first { it.id == 101 }.apply { this.opens = opens.toString(); timezone = zone } }
            signedIn(server, TOKEN, 11)
            val activity = start()
            val list = activity.findViewById<RecyclerView>(R.id.events_list)
            waitUntil { list.childCount == 3 && text(activity, R.id.text_date) == "Doors open in" }
            waitUntil { text(activity, R.id.text_date_countdown).isNotEmpty() }
            // Seconds pass between taking opens and reading the text, so the 30 minutes show as
            // 29m. The text itself is the failure message.
            assertTrue(text(activity, R.id.text_date_countdown), text(activity, R.id.text_date_countdown).startsWith("29m"))
        } finally {
            TimeZone.setDefault(deviceZone)
        }
    }

    /** An event-token session whose event is stored and selected lists it first. */
    @Test
    fun eventTokenSessionListsItsStoredEvent() {
        signedIn(server, TOKEN, 11)
        FixrPref.isStandardLogin = false
        FixrPref.authToken = "EVT-RFS-4K7Q2M"
        FixrPref.accessTokenEventId = 101
        FixrPref.selectedEventId = 101
        // The opening time is two hours ahead, in epoch seconds, on account 11.
        Realm.getDefaultInstance().executeTransaction { realm ->
            realm.insertOrUpdate(Event().apply { id = 101; name = "Friday Social"; salesAccount = 11; ticketsSold = 10; timeZone = "Europe/London"; openingTimestamp = (System.currentTimeMillis() / 1000 + 7200).toInt() })
        }
        val activity = start()
        val list = activity.findViewById<RecyclerView>(R.id.events_list)
        // One row, not the account's three: the session lists only its stored event.
        waitUntil { list.childCount == 1 }
        assertEquals(listOf("Friday Social"), names(list))
    }

    @Test
    fun emptyAndUnreachableLayouts() {
        // an account with no events: the empty layout
        signedIn(server, TOKEN, 13)
        var activity = start()
        waitUntil { activity.findViewById<View>(R.id.layout_empty).visibility == View.VISIBLE }
        assertEquals("No events", text(activity, R.id.textView_header_no_content))
        assertEquals("No events to show", text(activity, R.id.text_subTitle))
        // Torn down here because the next start overwrites controller, and @After reaches only the
        // last one.
        controller!!.pause().stop().destroy()

        // the server can't be reached while the device is online: the error layout with try again
        signedIn(server, TOKEN, 11)
        // The next start sends its requests to port 1 on the loopback address instead of the
        // server.
        System.setProperty("entry.api.url", "http://127.0.0.1:1/")
        activity = start()
        waitUntil { activity.findViewById<View>(R.id.textView_try_again).visibility == View.VISIBLE }
        assertEquals("No events", text(activity, R.id.textView_header_no_content))
        controller!!.pause().stop().destroy()

        // no network at all: the no-internet layout
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        activity = start()
        waitUntil { text(activity, R.id.textView_header_no_content) == "No internet connection" }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_empty).visibility)
        assertEquals("Internet connection required", text(activity, R.id.text_subTitle))
    }

    private fun start(): EventListActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), EventListActivity::class.java).putExtra("tag", "event_list_fragment")
        controller = Robolectric.buildActivity(EventListActivity::class.java, intent).setup()
        return controller!!.get()
    }

    private fun text(activity: EventListActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Rows are read in layout order. A row has one of two name views, so the first id is tried,
     * then the second.
     */
    private fun names(list: RecyclerView): List<String> = (0 until list.childCount).map {
        val row = list.getChildAt(it)
        (row.findViewById<TextView>(R.id.text_event_name) ?: row.findViewById(R.id.event_name)).text.toString()
    }

    /** The swipe gesture's end: SwipeRefreshLayout hands its listener the refresh. */
    private fun swipe(layout: SwipeRefreshLayout) {
        // Calling the private listener runs the refresh that a finished swipe would start, without
        // the gesture. A renamed field makes this throw NoSuchFieldException.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        field.isAccessible = true
        (field.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    companion object {
        /**
         * A user token whose sale accounts include 11 and 13, which signedIn requires.
         */
        private const val TOKEN = "tok-ben-8d41e6b2a97c3f05"
    }
}
