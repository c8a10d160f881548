/*
 * Orders database Booking rows by last name, ignoring case; a null lastName on either side throws.
 */
package com.jaltetix.app.entry.model

import java.util.Comparator

class BookingComparator : Comparator<com.jaltetix.app.entry.database.Booking> {
    override fun compare(o1: com.jaltetix.app.entry.database.Booking, o2: com.jaltetix.app.entry.database.Booking): Int {
        return o1.lastName!!.compareTo(o2.lastName!!, ignoreCase = true)
    }
}
