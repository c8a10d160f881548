/*
 * When the fade animation on its view ends, this listener hides that view and resets the booking
 * screen: it closes the ticket panel, hides the cant-admit image, restores and re-enables the
 * right admit button, and restarts scanning in scanner mode.
 */
package com.jaltetix.app.entry.booking

import android.view.View
import android.view.animation.Animation
import com.jaltetix.app.entry.R

class BookingFadeListener(
    private val view: View,
    private val activity: BookingActivity
) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationRepeat(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {
        view.visibility = View.GONE
        activity.setTicketPanelOpen(false)
        activity.binding.imageViewCantAdmit.visibility = View.GONE
        activity.binding.buttonAdmitRight.setBackgroundResource(R.drawable.btn_ripple_default_rounded)
        activity.binding.buttonAdmitRight.isEnabled = true
        if (activity.isScanner) activity.restartScanning()
    }
}
