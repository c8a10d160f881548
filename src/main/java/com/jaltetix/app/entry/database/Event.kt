/*
 * Stores one event as a Realm object, keyed by its integer id, with venue, time zone, opening
 * timestamp and tickets sold.
 */
package com.jaltetix.app.entry.database

import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

open class Event : RealmObject() {
    @PrimaryKey
    var id: Int = 0
    var name: String? = null
    var salesAccount: Int = 0
    var venueName: String? = null
    /**
     * Realm skips this field, so type is never saved and starts at 1.
     */
    @Ignore
    var type: Int = 1
    var timeZone: String? = null
    var openingTimestamp: Int = 0
    var venueId: Int = 0
    var isDeleted: Boolean = false
    var isDirty: Boolean = false
    var ticketsSold: Int = 0
}
