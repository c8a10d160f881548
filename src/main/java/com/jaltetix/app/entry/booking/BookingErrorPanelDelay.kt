/*
 * Waits 200 ms, translates the ticket panel with both flags false, and marks it open.
 */
package com.jaltetix.app.entry.booking

import kotlinx.coroutines.delay

suspend fun BookingActivity.errorPanelDelay() {
    delay(200L)
    translate(binding.mainTicketPanel, false, false)
    setTicketPanelOpen(true)
}
