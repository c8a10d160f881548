/*
 * Ticket type model: group_name and last_entry map to categoryName and lastEntry, and the other
 * fields use their own names as JSON keys.
 */
package com.jaltetix.app.entry.model

import com.google.gson.annotations.SerializedName

class TicketType {

    var peopleIn: Int = 0
    var count: Int = 0
    var id: String = "0"
    var name: String? = null
    var isChecked: Boolean = false
    var type: Int = 0
    @SerializedName("group_name")
    var categoryName: String? = null
    @SerializedName("last_entry")
    var lastEntry: Float = 0.toFloat()
}
