/*
 * Pairs a Booking with an integer code and carries no Gson key mappings.
 */
package com.jaltetix.app.entry.model

class FailedBooking {

    var code: Int = 0
    var booking: Booking? = null
}
