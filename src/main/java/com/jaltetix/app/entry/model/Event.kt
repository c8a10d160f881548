/*
 * Gson model of one event, extending Item; open_time and total_tickets map to openTime and
 * totalTickets, and venue holds a nested Venue.
 */
package com.jaltetix.app.entry.model

import com.google.gson.annotations.SerializedName

class Event : Item() {
    var id: Int = 0
    var name: String? = null
    @SerializedName("open_time")
    var openTime: Double = 0.0
    @SerializedName("total_tickets")
    var totalTickets: Int = 0
    var timezone: String? = null
    @SerializedName("venue")
    var venue: Venue? = null

}
