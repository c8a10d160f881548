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
import com.jaltetix.app.entry.model.Accounts
import com.jaltetix.app.entry.model.SaleAccount
import com.jaltetix.app.entry.model.User
import com.jaltetix.app.entry.utils.FixrPref
import io.realm.Realm
import org.greenrobot.eventbus.EventBus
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

    /** A new bus each test: Robolectric drops what an earlier test left queued for the old one's main-thread poster. */
    @Before
    fun freshEventBus() = EventBus::class.java.getDeclaredField("defaultInstance").also { it.isAccessible = true }.set(null, null)

    @After
    fun stop() {
        controller?.pause()?.stop()?.destroy()
        server.stop()
    }

    @Test
    fun listsAccountEventsEarliestFirstRefreshesAndOpensOne() {
        signIn(11)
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
        signIn(13)
        var activity = start()
        waitUntil { activity.findViewById<View>(R.id.layout_empty).visibility == View.VISIBLE }
        assertEquals("No events", text(activity, R.id.textView_header_no_content))
        assertEquals("No events to show", text(activity, R.id.text_subTitle))
        controller!!.pause().stop().destroy()

        // the server can't be reached while the device is online: the error layout with try again
        signIn(11)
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

    /** What an email sign-in of the user with these sale accounts leaves, account [account] picked, online mode. */
    private fun signIn(account: Int) {
        val gson = BaseApplication.instance.gson
        val accounts = Accounts()
        accounts.saleAccountList = server.withData { data ->
            data.salesAccounts.filter { it.id in listOf(11, 12, 13) }.map { SaleAccount().apply { id = it.id; name = it.name } }
        }
        val user = gson.fromJson("{\"id\":2,\"first_name\":\"Ben\",\"auth_token\":\"$TOKEN\"}", User::class.java)
        FixrPref.isStandardLogin = true
        FixrPref.userJson = gson.toJson(user)
        FixrPref.authToken = TOKEN
        FixrPref.saleAccountsJson = gson.toJson(accounts)
        FixrPref.selectedSaleAccount = gson.toJson(accounts.saleAccountList!!.first { it.id == account })
        FixrPref.accessTokenEventId = 0
        FixrPref.isOnline = true
        FixrPref.isLoggedIn = true
    }

    companion object {
        private const val TOKEN = "tok-ben-8d41e6b2a97c3f05"
    }
}
