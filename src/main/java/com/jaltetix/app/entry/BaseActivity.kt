package com.jaltetix.app.entry

import androidx.appcompat.app.AppCompatActivity
import org.greenrobot.eventbus.EventBus

/**
 * Common base of the app's activities (all but the splash screen). Each subclass receives its
 * @Subscribe events only while it is shown, between onStart and onStop.
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun onStart() {
        super.onStart()
        // EventBus throws if the same subscriber registers twice, so each register here is paired
        // with the unregister in onStop.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        // Unregistered before super, so no event reaches an activity that is no longer shown.
        EventBus.getDefault().unregister(this)
        super.onStop()
    }
}
