/*
 * Robolectric tests of the app's launch. Each test builds SplashActivity through its whole
 * start-up, moves the main looper's clock on by two seconds so delayed work runs, and checks which
 * screen the splash opened, if any. Two settings pick the outcome: the sign-in flag in FixrPref
 * and whether ShadowPlayServices is installed. Signed out, the splash opens the landing screen;
 * signed in, it opens the event list; without Play services it shows an error dialog and opens
 * nothing.
 */
package com.jaltetix.app.entry

import android.os.Looper
import com.jaltetix.app.entry.event.EventListActivity
import com.jaltetix.app.entry.landing.LandingActivity
import com.jaltetix.app.entry.utils.FixrPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    @Config(shadows = [ShadowPlayServices::class])
    fun signedOutStartOpensLanding() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Work posted with a delay runs only as the looper's clock moves, so the check below sees
        // what the splash started once two seconds had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(LandingActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    @Config(shadows = [ShadowPlayServices::class])
    fun signedInStartOpensEventList() {
        FixrPref.isLoggedIn = true
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // This is read before the clock moves: setup() alone has not reached the delay, so the
        // test expects no activity to have been started yet.
        val next = shadowOf(splash).nextStartedActivity
        assertNull("nothing opens before the delay", next)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(EventListActivity::class.java.name, intent.component!!.className)
        assertEquals("event_list_fragment", intent.getStringExtra("tag"))
        // The splash closes itself after handing over to the event list.
        assertTrue(splash.isFinishing)
    }

    /** The Robolectric device has no Play services unless ShadowPlayServices says so. */
    @Test
    fun withoutPlayServicesShowsErrorAndStays() {
        // This test has no ShadowPlayServices, so the splash reaches the Play services check while
        // signed in and must stop there.
        FixrPref.isLoggedIn = true
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNull(shadowOf(splash).nextStartedActivity)
        // The splash stays open and nothing is started, unlike the signed-in case with Play
        // services.
        assertFalse(splash.isFinishing)
    }
}
