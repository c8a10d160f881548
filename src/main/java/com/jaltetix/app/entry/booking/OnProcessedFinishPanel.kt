/*
 * On the main thread, waits 300 ms, reverses this drawable's transition over 200 ms, and passes
 * the validation layout to UIUtils.fadeView. It then refills the booking panel with the current
 * booking and ticket type.
 */
package com.jaltetix.app.entry.booking

import android.graphics.drawable.TransitionDrawable
import com.jaltetix.app.entry.utils.UIUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Throws(Exception::class)
suspend fun TransitionDrawable.onProcessedFinishPanel(bookingActivity: BookingActivity) {
    withContext(Dispatchers.Main) {
        delay(300)
        reverseTransition(200)
        UIUtils.fadeView(bookingActivity.binding.validationLayout)
        // The ticket type passed is null when the main activity interface is null or its current
        // ticket type is null.
        bookingActivity.setPanelData(
            bookingActivity.currentBooking, if (bookingActivity.mainActivityInterface != null)
                if (bookingActivity.mainActivityInterface!!.currentTicketType != null)
                    bookingActivity.mainActivityInterface!!
                        .currentTicketType
                else null
            else null
        )
    }
}
