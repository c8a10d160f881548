/*
 * Stores one booking as a Realm object, keyed by a nullable string id, with the holder's name and
 * birth date, ticket type and pricing, and entry counters and timestamps.
 */
package com.jaltetix.app.entry.database

import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

open class Booking : RealmObject() {
    @PrimaryKey
    var id: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var dob: String? = null
    var entryStatus: Int = 0
    var peopleIn: Int = 0
    var ticketName: String? = null
    var ticketDescription: String? = null
    var ticketCount: Int = 0
    var entryTime: Long? = 0
    var price: Double = 0.0
    var bookingFee: Double = 0.0
    var ticketMinSpend: Double = 0.0
    var ticketCurrency: String? = null
    var eventId: Int = 0
    var isFullyUsed: Boolean = false
    var lastEntryTime: Double = 0.0
    var ticketState: Int = 0
    var ticketTypeCategoryName: String? = null
    var ticketTypeId = "0"
    var ticketTypeTypeId: Int = 0

    /**
     * Realm skips this field, so listType is never saved and objects loaded from the database
     * start with 0.
     */
    @Ignore
    var listType: Int = 0

    var isDirty: Boolean = false
    var isDeleted: Boolean = false
}
