package com.jaltetix.app.entry

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import server.TicketingServer
import java.time.Duration

/**
 * Starts the server stand-in on a free port and points the app at it. Retrofit hands its callbacks
 * to the main thread only on a Dalvik VM, so it is first initialised as on the device.
 */
fun startServer(): TicketingServer {
    val vm = System.getProperty("java.vm.name")
    System.setProperty("java.vm.name", "Dalvik")
    Retrofit.Builder()
    System.setProperty("java.vm.name", vm)
    val server = TicketingServer()
    System.setProperty("entry.api.url", server.start())
    return server
}

/** Runs the main looper, with the clock moving on, until the app's background work meets the condition. */
fun waitUntil(seconds: Long = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}
