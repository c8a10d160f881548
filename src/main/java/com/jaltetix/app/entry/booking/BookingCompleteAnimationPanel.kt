/*
 * After 200 ms, hides the connection layout, translates the main ticket panel using the error flag
 * and hides the admit buttons; outside scanner mode it also refills the panel from the current
 * booking and ticket type.
 */
package com.jaltetix.app.entry.booking

import android.view.View
import com.jaltetix.app.entry.R
import kotlinx.coroutines.delay

suspend fun BookingActivity.completeAnimationPanel(isError: Boolean) {
    delay(200L)

    connectionLayout?.visibility = View.INVISIBLE

    if (isScanner) {
        translate(binding.mainTicketPanel, isError,isError)

        // In scanner mode the admit buttons stay visible after an error.
        if (!isError) {
            binding.buttonAdmitRight.visibility = View.GONE
            binding.buttonAdmit.visibility = View.GONE
            binding.buttonAdmitRight.setBackgroundResource(R.drawable.btn_ripple_default_rounded)
        }
    } else {
        translate(binding.mainTicketPanel, isError,isError)
        delay(200L)
        binding.buttonAdmitRight.visibility = View.GONE
        binding.buttonAdmit.visibility = View.GONE

        // The right button's background is reset only on success, although both buttons are hidden
        // either way.
        if (!isError) binding.buttonAdmitRight.setBackgroundResource(R.drawable.btn_ripple_default_rounded)

        val ticketType = mainActivityInterface?.currentTicketType
        setPanelData(currentBooking,ticketType)
    }
}
