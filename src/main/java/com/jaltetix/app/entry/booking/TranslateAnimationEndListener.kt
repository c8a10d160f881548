/*
 * Resets the booking screen once a slide-out animation ends: the main view is parked below the
 * screen by a negative bottom margin, the second view is hidden, the ticket panel is closed and
 * the admit button is re-enabled, and in scanner mode scanning restarts.
 */
package com.jaltetix.app.entry.booking

import android.view.View
import android.view.animation.Animation

import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.utils.UIUtils

class TranslateAnimationEndListener
   (private val mainView: View, private val activity: BookingActivity, private val secondView:View) : Animation.AnimationListener{
    override fun onAnimationStart(animation: Animation) {
    }
    override fun onAnimationEnd(animation: Animation) {
        mainView.clearAnimation()
        // A margin of -185 moves the view down out of sight; mResources must be non-null here or
        // the !! throws.
        UIUtils.setBottomMargin(mainView, -185, activity.mResources!!)
        secondView.visibility = View.INVISIBLE
        if (!activity.isScanner) {
            activity.setTicketPanelOpen(false)
            activity.binding.ticketPanel.visibility = View.INVISIBLE
            activity.binding.imageViewCantAdmit.visibility = View.GONE
            activity.binding.buttonAdmitRight.setBackgroundResource(R.drawable.btn_ripple_default_rounded)
            activity.binding.buttonAdmitRight.isEnabled = true

        } else {
            activity.setTicketPanelOpen(false)
            activity.binding.ticketPanel.visibility = View.INVISIBLE
            activity.binding.imageViewCantAdmit.visibility = View.GONE
            activity.binding.buttonAdmitRight.setBackgroundResource(R.drawable.btn_ripple_default_rounded)
            activity.binding.buttonAdmitRight.isEnabled = true
            // Both branches do the same steps except this one, so only scanner mode starts
            // scanning again.
            activity.restartScanning()
        }
    }

    override fun onAnimationRepeat(animation: Animation) {
    }
}
