/*
 * Gson model for a list of bookings: data maps to results, alongside next, count and a Metadata
 * object.
 */
package com.jaltetix.app.entry.model

import com.google.gson.annotations.SerializedName

class Bookings {

    @SerializedName("data")
    var results: List<Booking>? = null
    var next: String? = null
    var count: Int = 0
    var metadata: Metadata? = null
}
