/*
 * Waits 300 ms, fades the validation layout, waits 100 ms, reverses the background transition over
 * 300 ms, then closes the ticket panel.
 */
package com.jaltetix.app.entry.booking

import android.graphics.drawable.TransitionDrawable
import com.jaltetix.app.entry.utils.UIUtils
import kotlinx.coroutines.delay

suspend fun BookingActivity.completeAnimationFade(transition: TransitionDrawable) {
    delay(300L)

    UIUtils.fadeView(binding.validationLayout)
    delay(100L)
    transition.reverseTransition(300)

    setTicketPanelOpen(false)
}
