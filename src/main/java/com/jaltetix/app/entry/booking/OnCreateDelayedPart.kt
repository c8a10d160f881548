/*
 * Switches to the main thread, waits 450 ms, then opens the panel for the current booking.
 */
package com.jaltetix.app.entry.booking

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Throws(Exception::class)
suspend fun BookingActivity.onCreateDelayedPart() {
    withContext(Dispatchers.Main) {
        delay(450)
        openPanelAfterWarning(currentBooking)
    }
}
