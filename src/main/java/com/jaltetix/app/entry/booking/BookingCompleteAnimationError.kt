/*
 * Waits 300 ms, fades the validation layout, reverses the background transition and closes the
 * ticket panel; only the timing differs on error.
 */
package com.jaltetix.app.entry.booking

import android.graphics.drawable.TransitionDrawable
import com.jaltetix.app.entry.utils.UIUtils
import kotlinx.coroutines.delay

suspend fun BookingActivity.completeAnimationError(transition: TransitionDrawable, isError: Boolean) {
    delay(300L)

    UIUtils.fadeView(binding.validationLayout)
    if (!isError) {
        // isError is always false in this branch.
        fade(binding.layoutShadow, isError)
        delay(300L)
        // A duration of 0 snaps the transition back at once, after the shadow fade.
        transition.reverseTransition(0)
    } else {
        delay(100L)
        transition.reverseTransition(300)
    }

    setTicketPanelOpen(false)
}
