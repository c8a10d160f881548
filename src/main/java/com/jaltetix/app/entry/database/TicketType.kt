/*
 * Stores one ticket type in Realm, keyed by its string id and tied to an event through eventId.
 */
package com.jaltetix.app.entry.database

import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

open class TicketType : RealmObject() {

    var categoryName: String? = null

    var ticketTypeName: String? = null

    var ticketTypeLastEntry: Double = 0.toDouble()

    @PrimaryKey
    var ticketTypeId = "0"

    var isSelected: Boolean = false

    /**
     * Realm skips this field, so count is never saved and starts at 0.
     */
    @Ignore
    var count: Int = 0

    var eventId: Int = 0
}
