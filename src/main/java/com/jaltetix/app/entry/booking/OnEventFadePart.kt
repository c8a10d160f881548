/*
 * After a 300 ms pause, fades the loading panel from opaque to transparent over 400 ms on an
 * accelerating curve, then hides it and sets the progress bar's max to zero. There is no
 * dispatcher switch, so the view work runs in the caller's coroutine context.
 */
package com.jaltetix.app.entry.booking

import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import kotlinx.coroutines.delay

@Throws(Exception::class)
suspend fun BookingActivity.onEventFadePart() {
    delay(300)
    val fadeOutAnimation = AlphaAnimation(1f, 0.0f)
    fadeOutAnimation.interpolator = AccelerateInterpolator()
    fadeOutAnimation.duration = 400
    val animation = AnimationSet(false)
    animation.addAnimation(fadeOutAnimation)
    animation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}
        override fun onAnimationEnd(animation: Animation) {
            // The alpha animation does not fill after it ends, so the panel would show at full
            // opacity again unless it is set to GONE here.
            binding.loadingPanel.visibility = View.GONE
            binding.progressBar3.max = 0
        }

        override fun onAnimationRepeat(animation: Animation) {}
    })
    binding.loadingPanel.startAnimation(animation)
}
