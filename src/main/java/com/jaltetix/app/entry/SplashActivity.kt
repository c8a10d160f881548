package com.jaltetix.app.entry

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Window
import com.jaltetix.app.entry.event.EventListActivity
import com.jaltetix.app.entry.landing.LandingActivity
import com.jaltetix.app.entry.utils.FixrPref
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : Activity() {
    /** The delayed navigation; cancelled when the splash goes, so only a splash on screen navigates. */
    private var navigation: Job? = null

    /**
     * Navigation only happens when Google Play services is available; otherwise the splash stays
     * on screen behind the error dialog.
     */
    private fun init() {
        /* * check that Google Play services is available */
        if (servicesConnected()) {
            /* * config initial view */
            validate()
        }
    }

    private fun servicesConnected(): Boolean {
        /* * check that Google Play services is available */
        val resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
        /* * if Google Play services checks true, then continue to config application */
        return if (resultCode == ConnectionResult.SUCCESS) {
            /* * log the status */
            Log.d("Location Updates", "Google Play services is available.")
            true
            /* * if there is an error, send a error dialog */
        } else {
            // Shows the platform resolution dialog with request code 0; returning false stops
            // navigation.
            GoogleApiAvailability.getInstance().showErrorDialogFragment(this, resultCode, 0)
            false
        }
    }

    /**
     * Runs on the main thread, so the one second delay does not block and startActivity and finish
     * are called on the UI thread.
     */
    private fun validate() {
        /* * after a short delay, open the event list or the landing screen */
        navigation = CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.Main) {
                delay(1000)
                // Logged-in users go to the event list with the "event_list_fragment" tag;
                // everyone else goes to the landing screen.
                if (FixrPref.isLoggedIn)
                {
                    val eventListIntent = Intent(this@SplashActivity, EventListActivity::class.java)
                    eventListIntent.putExtra("tag", "event_list_fragment")
                    startActivity(eventListIntent)
                }
                else{
                    val landingIntent = Intent(this@SplashActivity, LandingActivity::class.java)
                    startActivity(landingIntent)
                }
                // Finishing removes the splash from the back stack.
                finish()
            }
        }
    }

    override fun onDestroy() {
        navigation?.cancel()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_splash)

    }

    /**
     * The check runs after onCreate, once the content view is set, so the error dialog can attach
     * to a ready activity.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        init()
    }
}
