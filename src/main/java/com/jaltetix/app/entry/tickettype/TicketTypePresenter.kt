/*
 * Reads and writes TicketType records in Realm for the event held in FixrPref.selectedEventId.
 * Loading copies that event's ticket types out of Realm, sorted by name. It then fills each type's
 * count with the sum of ticketCount over the matching bookings. Saving writes the whole list back
 * in one transaction. The constructor registers itself with the view, so creating the presenter is
 * enough to connect the two.
 */
package com.jaltetix.app.entry.tickettype

import com.jaltetix.app.entry.database.Booking
import com.jaltetix.app.entry.database.RealmManager
import com.jaltetix.app.entry.database.TicketType
import com.jaltetix.app.entry.utils.FixrPref

import io.realm.Sort

class TicketTypePresenter(ticketTypeView: TicketTypeContract.TicketTypeView) : TicketTypeContract.TicketTypePresenter {
    init {
        ticketTypeView.setPresenter(this)
    }

    /**
     * An id of "0" sums ticket counts over all bookings of the event, not one type; cancelled
     * bookings (ticket state 9) are left out, as in the bookings lists.
     */
    private fun getSumTicketsForTicketType(ticketTypeId: String): Int {
        return RealmManager.getRealm()!!.let {
            if (ticketTypeId != "0") {
                it.where(Booking::class.java)
                        .equalTo("eventId", FixrPref.selectedEventId)
                        .and()
                        .equalTo("ticketTypeId", ticketTypeId)
                        .and()
                        .notEqualTo("ticketState", 9)
                        .sum("ticketCount").toInt()
            }
            else {
                it.where(Booking::class.java)
                        .equalTo("eventId", FixrPref.selectedEventId)
                        .and()
                        .notEqualTo("ticketState", 9)
                        .sum("ticketCount").toInt()
            }
        }
    }

    override fun getTicketTypeListFromRealm(): List<TicketType> {
        // Stays empty if the query gives no results object.
        var ticketTypeList: List<TicketType> = ArrayList()
        RealmManager.getRealm()!!.let { realm ->
            realm.where(TicketType::class.java).equalTo("eventId", FixrPref.selectedEventId).sort("ticketTypeName", Sort.ASCENDING)
                .findAll()?.let { results ->
                ticketTypeList = realm.copyFromRealm(results)
                for (ticketType in ticketTypeList) {
                    // Runs one sum query per ticket type. For example, two non-excluded bookings
                    // of 3 and 2 tickets give a count of 5.
                    ticketType.count = getSumTicketsForTicketType(ticketType.ticketTypeId)
                }
            }
        }
        return ticketTypeList
    }

    override fun updateTicketType(ticketTypes: List<TicketType>) {
        // insertOrUpdate overwrites stored rows that match by primary key. This includes the
        // computed count and the selection state.
        RealmManager.getRealm()!!.executeTransaction { it.insertOrUpdate(ticketTypes) }
    }
}
