/*
 * Gson model of one booking: @SerializedName maps the snake_case JSON keys, while price and
 * currency use their own names as keys. Keys missing from the JSON keep the defaults below, such
 * as 0 for the counts and "0" for ticketTypeId.
 */
package com.jaltetix.app.entry.model

import com.google.gson.annotations.SerializedName

@Suppress("SpellCheckingInspection")
class Booking {

    @SerializedName("first_name")
    var firstName: String? = null
    @SerializedName("last_name")
    var lastName: String? = null
    @SerializedName("date_of_birth")
    var dob: String? = null
    @SerializedName("ticket_count")
    var ticketCount: Int = 0
    @SerializedName("entry_status")
    var entryStatus: Int = 0
    /**
     * timeIn is nullable, so an explicit JSON null replaces the 0L default.
     */
    @SerializedName("time_in")
    var timeIn: Long? = 0L
    @SerializedName("event_id")
    var eventId: Int = 0
    @SerializedName("ticket_type_name")
    var ticketName: String? = null
    @SerializedName("reference_id")
    var referenceId: String? = null
    /**
     * ticketTypeId is held as a string, unlike the integer ticketTypeTypeId.
     */
    @SerializedName("ticket_type_id")
    var ticketTypeId: String = "0"
    @SerializedName("ticket_type_type_id")
    var ticketTypeTypeId: Int = 0
    @SerializedName("minimum_spend")
    var minimumSpend: Double = 0.0
    @SerializedName("booking_fee")
    var bookingFee: Double = 0.0
    @SerializedName("last_entry")
    var lastEntry: Double = 0.0
    var price: Double = 0.0
    var currency: String? = null
    @SerializedName("state")
    var state: Int = 0
    @SerializedName("people_in")
    var peopleIn: Int = 0
    @SerializedName("ticket_type_group_name")
    var ticketTypeCategoryName: String? = null
}
