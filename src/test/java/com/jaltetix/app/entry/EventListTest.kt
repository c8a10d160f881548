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

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlayServices::class], qualifiers = "w400dp-h1200dp")
class EventListTest {
    private val server: TicketingServer = startServer()
    private var controller: ActivityController<EventListActivity>? = null

    @Before
    fun fresh() = freshBusAndJobs()

    @After
    fun stop() {
        controller?.pause()?.stop()?.destroy()
        server.stop()
    }

    @Test
    fun listsAccountEventsEarliestFirstRefreshesAndOpensOne() {
        signedIn(server, TOKEN, 11)
        val activity = start()
        val list = activity.findViewById<RecyclerView>(R.id.events_list)
        waitUntil { list.childCount == 3 }
        assertEquals(listOf("Friday Social", "Acoustic Evening", "New Year Gala"), names(list))
        assertEquals("3 events", activity.findViewById<TextView>(R.id.text_subTitle).text.toString())
        val stored = Realm.getDefaultInstance().where(Event::class.java).equalTo("salesAccount", 11).findAll()
        assertEquals(setOf(101, 102, 103), stored.map { it.id }.toSet())

        // the server drops an event; a swipe on the list loads the list again
        server.withData { data -> data.events.removeIf { it.id == 102 } }
        swipe(activity.findViewById(R.id.swipeContainer))
        waitUntil { list.childCount == 2 }
        assertEquals(listOf("Friday Social", "New Year Gala"), names(list))

        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.event_view).performClick()
        assertEquals(BookingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(103, FixrPref.selectedEventId)
    }

    @Test
    fun emptyAndUnreachableLayouts() {
        // an account with no events: the empty layout
        signedIn(server, TOKEN, 13)
        var activity = start()
        waitUntil { activity.findViewById<View>(R.id.layout_empty).visibility == View.VISIBLE }
        assertEquals("No events", text(activity, R.id.textView_header_no_content))
        assertEquals("No events to show", text(activity, R.id.text_subTitle))
        controller!!.pause().stop().destroy()

        // the server can't be reached while the device is online: the error layout with try again
        signedIn(server, TOKEN, 11)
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

    private fun names(list: RecyclerView): List<String> = (0 until list.childCount).map {
        val row = list.getChildAt(it)
        (row.findViewById<TextView>(R.id.text_event_name) ?: row.findViewById(R.id.event_name)).text.toString()
    }

    /** The swipe gesture's end: SwipeRefreshLayout hands its listener the refresh. */
    private fun swipe(layout: SwipeRefreshLayout) {
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        field.isAccessible = true
        (field.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    companion object {
        private const val TOKEN = "tok-ben-8d41e6b2a97c3f05"
    }
}
