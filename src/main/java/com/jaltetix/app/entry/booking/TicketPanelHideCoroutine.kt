/*
 * After a 300 ms pause, reverses the panel's background transition over 300 ms unless a warning is
 * showing, then fades the validation layout.
 */
package com.jaltetix.app.entry.booking

import android.graphics.drawable.TransitionDrawable

import com.jaltetix.app.entry.utils.UIUtils

import kotlinx.coroutines.delay

internal class TicketPanelHideCoroutine(private val activity: BookingActivity, private val transition: TransitionDrawable) {
    suspend fun run() {
        delay(300)
        if (!activity.isWarning) {
            transition.reverseTransition(300)
        }
        UIUtils.fadeView(activity.binding.validationLayout)

    }
}
