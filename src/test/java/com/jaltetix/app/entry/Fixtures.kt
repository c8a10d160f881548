package com.jaltetix.app.entry

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.evernote.android.job.JobManager
import com.jaltetix.app.entry.model.Accounts
import com.jaltetix.app.entry.model.SaleAccount
import com.jaltetix.app.entry.model.User
import com.jaltetix.app.entry.utils.FixrPref
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import retrofit2.Retrofit
import server.TicketingServer
import java.time.Duration

/**
 * Starts the server stand-in on a free port and points the app at it. Retrofit hands its callbacks
 * to the main thread only on a Dalvik VM, so it is first initialised as on the device.
 */
fun startServer(): TicketingServer {
    // The real VM name is kept so it can be restored. Retrofit decides its platform once per
    // process, so building a Builder while the name reads Dalvik fixes that choice for every later
    // Retrofit.
    val vm = System.getProperty("java.vm.name")
    System.setProperty("java.vm.name", "Dalvik")
    Retrofit.Builder()
    System.setProperty("java.vm.name", vm)
    val server = TicketingServer()
    // The app reads its base URL from this property. Setting it here also undoes any URL an
    // earlier test pointed elsewhere.
    System.setProperty("entry.api.url", server.start())
    return server
}

/** Runs the main looper, with the clock moving on, until the app's background work meets the condition. */
fun waitUntil(seconds: Long = 20, condition: () -> Boolean) {
    // The deadline is wall-clock time, 20 s by default. Each round moves the looper clock 100 ms,
    // then sleeps 20 ms so background threads can post their results.
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

/**
 * A bus and a job queue of the test's own: both are process-wide singletons. Robolectric drops what an
 * earlier test left queued on the main looper, which can leave the old bus's main-thread poster waiting
 * for a message that never comes.
 */
fun freshBusAndJobs() {
    // Clearing the static default makes the next EventBus.getDefault() build a new bus.
    EventBus::class.java.getDeclaredField("defaultInstance").also { it.isAccessible = true }.set(null, null)
    // Jobs an earlier test queued would otherwise run against this test's state.
    JobManager.instance().cancelAll()
}

/**
 * The preferences an email sign-in leaves, online mode: the user of [token] (alice by default) with
 * the sale accounts the server's data gives that user, [account] picked.
 */
fun signedIn(server: TicketingServer, token: String = "tok-alice-3f9a2c7e5b1d4806", account: Int = 11) {
    val gson = BaseApplication.instance.gson
    // Throws NoSuchElementException when no server user has this token.
    val user = server.withData { data -> data.users.first { it.authToken == token } }
    val accounts = Accounts()
    accounts.saleAccountList = server.withData { data -> data.salesAccounts.filter { it.id in user.salesAccountIds } }
        .map { SaleAccount().apply { id = it.id; name = it.name } }
    FixrPref.isStandardLogin = true
    FixrPref.userJson = gson.toJson(User().apply { id = user.id; firstName = user.firstName; authToken = token })
    FixrPref.authToken = token
    FixrPref.saleAccountsJson = gson.toJson(accounts)
    // [account] must be one of the user's sale accounts, or first throws.
    FixrPref.selectedSaleAccount = gson.toJson(accounts.saleAccountList!!.first { it.id == account })
    // 0: no event-token session.
    FixrPref.accessTokenEventId = 0
    FixrPref.isOnline = true
    FixrPref.isLoggedIn = true
}

/** The screens a test opened; each one opened goes over the last, which leaves the foreground (and the event bus). */
class Screens : ArrayList<ActivityController<out Activity>>() {
    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T {
        // Every screen opened earlier leaves the foreground before the new one starts.
        forEach { leave(it) }
        val controller = Robolectric.buildActivity(cls, intent).setup()
        add(controller)
        return controller.get()
    }

    fun leave(controller: ActivityController<out Activity>) {
        // A screen already left is no longer registered on the bus, so it is skipped rather than
        // paused and stopped again.
        if (EventBus.getDefault().isRegistered(controller.get())) controller.pause().stop()
    }
}
