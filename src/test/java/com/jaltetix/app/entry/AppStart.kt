package com.jaltetix.app.entry

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import com.jaltetix.app.entry.login.LoginActivity
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.TicketingServer

/**
 * The README's start command (not one of the tests): starts the launcher activity under Robolectric
 * against the server stand-in and prints each screen it reaches: signed out, through an event-token
 * sign-in (token from -Dtoken, else the data's first), then the launcher again, signed in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlayServices::class])
class AppStart {
    /**
     * Started as each instance is built, before the test body runs; stopped after it.
     */
    private val server: TicketingServer = startServer()

    @After
    fun stop() = server.stop()

    @Test
    fun start() {
        val landing = next(launch(SplashActivity::class.java))
        landing.findViewById<EditText>(R.id.textView_token).setText(
            System.getProperty("token") ?: server.withData { it.eventTokens.first().token })
        landing.findViewById<android.view.View>(R.id.submit_token_button).performClick()
        val login = next(landing)
        login.findViewById<android.view.View>(R.id.online_layout).performClick()
        login.findViewById<android.view.View>(R.id.button_go).performClick()
        // The sign-in result is handed straight to the landing screen, as a successful sign-in
        // would return it.
        shadowOf(landing).receiveResult(Intent(landing, LoginActivity::class.java), Activity.RESULT_OK, null)
        next(landing)
        println("signed in; starting again")
        next(launch(SplashActivity::class.java))
    }

    private fun launch(cls: Class<out Activity>, intent: Intent? = null): Activity {
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        waitUntil(5) { true }
        println("screen: ${activity.javaClass.simpleName}")
        return activity
    }

    @Suppress("UNCHECKED_CAST")
    private fun next(from: Activity): Activity {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is kept when found.
        waitUntil { shadowOf(from).nextStartedActivity?.also { intent = it } != null }
        // The started intent goes along, so its extras reach the new screen.
        return launch(Class.forName(intent!!.component!!.className) as Class<out Activity>, intent)
    }
}
