/*
 * Gson model holding the sold_tickets count from a bookings response's metadata.
 */
package com.jaltetix.app.entry.model

import com.google.gson.annotations.SerializedName

class Metadata {
    @SerializedName("sold_tickets")
    var ticketSold: Int = 0
}
