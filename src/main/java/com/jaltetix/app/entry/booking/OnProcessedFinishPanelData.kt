/*
 * Waits 200 ms, then fills the panel with the current booking and ticket type.
 */
package com.jaltetix.app.entry.booking

import kotlinx.coroutines.delay

@Throws(Exception::class)
private suspend fun BookingActivity.onProcessedFinishPanelData() {
    delay(200)
    setPanelData(currentBooking, mainActivityInterface!!.currentTicketType)
}
