/*
 * Checks how a session ends: through the event list's logout menu, and through a 401 reached by
 * the booking screen's sync. It also checks that only 401 answers post the logout message on the
 * event bus, and that the same menu opens the licences dialog. Each test stores a sign-in and
 * opens screens through Screens. It then inspects the stored preferences, the job queue and the
 * started intents once the app has reacted.
 */
package com.jaltetix.app.entry

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobProxy
import com.evernote.android.job.util.JobCat
import com.jaltetix.app.entry.booking.BookingActivity
import com.jaltetix.app.entry.event.EventListActivity
import com.jaltetix.app.entry.landing.LandingActivity
import com.jaltetix.app.entry.network.RestClient
import com.jaltetix.app.entry.utils.BusStop
import com.jaltetix.app.entry.utils.FixrPref
import com.jaltetix.app.entry.utils.Utils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.TicketingServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlayServices::class])
class SignOutTest {
    private val server: TicketingServer = startServer()
    private val controllers = Screens()

    /** The camera allowed, else the booking screen asks for it on top. */
    @Before
    fun allowCamera() = shadowOf(BaseApplication.instance).grantPermissions(Manifest.permission.CAMERA)

    @After
    fun stop() {
        // Each screen's teardown is wrapped, so one failing step does not skip the others or the
        // server stop.
        controllers.forEach { runCatching { controllers.leave(it); it.destroy() } }
        server.stop()
    }

    /** Signed in, an event opened (its sync jobs scheduled), back on the list: sign out from the menu. */
    @Test
    fun signOutFromEventListMenu() {
        signedIn(server)
        val list = controllers.start(EventListActivity::class.java, eventListIntent())
        val events = list.findViewById<RecyclerView>(R.id.events_list)
        // The adapter's itemCount counts its rows whether or not they are laid out.
        waitUntil { events.adapter?.itemCount == 3 }
        // Opening an event schedules its periodic sync job.
        events.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.event_view).performClick()
        controllers.start(BookingActivity::class.java, shadowOf(list).nextStartedActivity)
        assertTrue(JobManager.instance().getAllJobRequestsForTag("sync-job").any { it.isPeriodic })
        // removeAt takes the booking screen out of controllers, so teardown won't touch it again;
        // restart and resume bring the list back to the front.
        controllers.removeAt(1).pause().stop().destroy()
        controllers[0].restart().resume()

        shadowOf(list).clickMenuItem(R.id.action_logout)
        assertEquals(LandingActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        assertTrue(list.isFinishing)
        assertFalse(FixrPref.isLoggedIn)
        assertEquals(listOf("", "", "", ""), listOf(FixrPref.authToken, FixrPref.userJson, FixrPref.saleAccountsJson, FixrPref.selectedSaleAccount))
        assertEquals(0, FixrPref.selectedEventId)
        // Signing out cancels every job request, the periodic sync included.
        assertTrue(JobManager.instance().allJobRequests.isEmpty())
    }

    /** The server no longer knows the session's token: the booking screen's sync gets a 401. */
    @Test
    fun unauthorisedAnswerEndsSession() {
        signedIn(server)
        FixrPref.selectedEventId = 101
        // Renaming the user's token on the server makes the stored token unknown, so the next call
        // gets a 401.
        server.withData { data -> data.users.first { it.email == ALICE }.authToken = "tok-alice-renewed" }
        // Started with no intent; the selected event is 101, taken from the preferences.
        val booking = controllers.start(BookingActivity::class.java, null)
        // Each one-off job request is run directly through JobProxy.Common with the booking screen
        // as context; periodic requests are skipped.
        for (request in JobManager.instance().allJobRequests.filter { !it.isPeriodic }) {
            JobProxy.Common(booking, JobCat("test"), request.jobId).executeJobRequest(request, null)
        }
        var dialog: AlertDialog? = null
        // The dialog is looked up again on each pass, because the tagged fragment appears only
        // after the 401 arrives.
        waitUntil {
            dialog = (booking.supportFragmentManager.findFragmentByTag("logout_dialog_fragment") as DialogFragment?)?.dialog as AlertDialog?
            dialog?.isShowing == true
        }
        assertEquals(booking.getString(R.string.message_session_expired), shadowOf(dialog).message.toString())
        // The session is already cleared before OK is pressed.
        assertFalse(FixrPref.isLoggedIn)
        assertEquals("", FixrPref.authToken)
        assertTrue(JobManager.instance().allJobRequests.isEmpty())
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles the main looper so that work posted by the OK click runs before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LandingActivity::class.java.name, shadowOf(booking).nextStartedActivity.component!!.className)
        assertTrue(booking.isFinishing)
    }

    @Test
    fun licencesDialogShowsRawHtml() {
        signedIn(server)
        val list = controllers.start(EventListActivity::class.java, eventListIntent())
        shadowOf(list).clickMenuItem(R.id.action_licences)
        var webView: WebView? = null
        waitUntil {
            val dialog = (list.supportFragmentManager.findFragmentByTag("licences") as DialogFragment?)?.dialog
            webView = dialog?.findViewById(R.id.licensesFragmentWebView)
            webView?.visibility == View.VISIBLE
        }
        // readLines drops line ends, so each line gets a newline back. The expected text is the
        // raw file with every line ending in one.
        val html = list.resources.openRawResource(R.raw.licences).bufferedReader().readLines().joinToString("") { it + "\n" }
        assertEquals(html, shadowOf(webView).lastLoadDataWithBaseURL.data)
        assertEquals("text/html", shadowOf(webView).lastLoadDataWithBaseURL.mimeType)
    }

    /** Only a 401 answer, whatever the call, tells the app that the session is over. */
    @Test
    fun onlyUnauthorisedAnswersPostLogout() {
        val logouts = LogoutCounter()
        // A @Subscribe method with the default mode runs on the posting thread, so the count is
        // read right after each blocking execute. The finally block unregisters the counter from
        // the process-wide bus.
        EventBus.getDefault().register(logouts)
        try {
            val api = RestClient.getRestClient()
            val code = Utils.getAppBuildCode(BaseApplication.instance)
            assertEquals(200, api.getSaleAccount(code, "Token tok-alice-3f9a2c7e5b1d4806").execute().code())
            assertEquals(400, api.getLogin(code, hashMapOf("email" to ALICE, "password" to "wrong")).execute().code())
            // A 404 for account 12 posts nothing either.
            assertEquals(404, api.getEvents(code, "Token tok-alice-3f9a2c7e5b1d4806", 12).execute().code())
            assertEquals(0, logouts.count)
            assertEquals(401, api.getSaleAccount(code, "EventToken EVT-XXX-0000").execute().code())
            assertEquals(401, api.getBookings(code, "Token expired", 101, 10, 0).execute().code())
            // One post for each of the two 401 answers.
            assertEquals(2, logouts.count)
        } finally {
            EventBus.getDefault().unregister(logouts)
        }
    }

    class LogoutCounter {
        var count = 0

        @Subscribe
        fun onEvent(event: BusStop.LogoutMessageEvent) {
            count++
        }
    }

    private fun eventListIntent() = Intent(BaseApplication.instance, EventListActivity::class.java)
        .putExtra("tag", "event_list_fragment")

    companion object {
        private const val ALICE = "alice.morgan@example.com"
    }
}
