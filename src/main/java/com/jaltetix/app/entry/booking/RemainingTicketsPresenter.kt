/*
 * Loads the bookings of one event that still have tickets left and shows them in a
 * remaining-tickets view. getData runs a Realm query in an asynchronous transaction and filters it
 * by the chosen ticket types. It copies the rows out of Realm into bookingList and sums the
 * remaining count, then refreshUI posts to the main thread to hand both to the view. eventId and
 * the selected ticket types must be set before getData, since the query reads them. updateBooking
 * later edits the view's adapter row by row without querying again, and reads bookingList back
 * from the adapter when a row leaves.
 */
package com.jaltetix.app.entry.booking

import android.view.View
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.database.Booking
import com.jaltetix.app.entry.database.RealmManager
import com.jaltetix.app.entry.utils.FixrPref
import com.jaltetix.app.entry.utils.Logger
import com.jaltetix.app.entry.utils.Utils
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RemainingTicketsPresenter(private val mRemainingTicketsView: BookingContract.RemainingTicketsView): BookingContract.RemainingTicketsPresenter {

    /**
     * Holds detached copies from the last query, or the adapter's list after a row is removed. It
     * is null until the first load or a setter call.
     */
    private var bookingList:  List<Booking>? = null
    private var currentSelectedTicketTypes: java.util.ArrayList<String>? = null
    private var eventId: Int = 0
    /**
     * Set true by refreshUI when a load returns rows, and false when an empty load shows the
     * no-content panel.
     */
    private var hasPreviousData: Boolean = false
    /**
     * Tickets not yet used across the event's bookings, including fully used ones. For example,
     * counts of 4 with 1 in and 2 with 2 in give 6 − 3 = 3.
     */
    private var totalRemaining: Int = 0

    init {
        mRemainingTicketsView.setPresenter(this)
    }

    private fun refreshUI(isPreviousData: Boolean) {
        // Called from inside getData's background transaction, so view updates are posted to the
        // main dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.Main) {

                if (mRemainingTicketsView.isActive()) {
                    Logger.i("Data", "Remaining Data Loaded from DB")
                    // Show or hide no content panel
                    // Set if the adapter has data
                    if (bookingList!!.size != 0) {
                        hasPreviousData = true
                        mRemainingTicketsView.setNoContentPanelVisibility(View.GONE)
                    } else {
                        // An empty result with isPreviousData true leaves the panel and
                        // hasPreviousData as they were, while the adapter still receives the empty
                        // list.
                        if (!isPreviousData) {
                            hasPreviousData = false
                            mRemainingTicketsView.setNoContentPanelVisibility(View.VISIBLE)
                            mRemainingTicketsView.setNoContentText(R.string.message_no_tickets)
                        }
                    }
                    // Refresh TicketList ItemAdapter list
                    mRemainingTicketsView.setBookingItemAdapterFromDb(bookingList!!, totalRemaining)
                }
            }
        }
    }



    /**
     *
     * Get bookingAdapter Item list
     */
    override fun getBookingList(): List<Booking>? {
        return bookingList
    }

    fun getCurrentSelectedTicketTypes(): java.util.ArrayList<String>? {
        return currentSelectedTicketTypes
    }

    /**
     * get data from db
     */
    override fun getData(isPreviousData: Boolean) {
        val realm = RealmManager.getRealm()
        // The transaction block runs off the main thread; the fields it writes are read by
        // refreshUI after it posts to the main thread.
        realm!!.executeTransactionAsync(Realm.Transaction { innerRealm ->
        var results: RealmResults<Booking>? = innerRealm.where(Booking::class.java)
                .equalTo("eventId", eventId).and()
                .equalTo("isFullyUsed", false).and()
                .notEqualTo("ticketState", 9)
                .sort(if (FixrPref.isOrderByFirstName) "firstName" else "lastName", Sort.ASCENDING).findAll()

        if (results != null) {
                // A null or empty selection means no ticket-type filter, so every matching booking
                // is kept.
                if (currentSelectedTicketTypes != null && currentSelectedTicketTypes!!.size > 0) {
                    results = Utils.getTicketTypeQueryString(
                        results!!,
                        currentSelectedTicketTypes!!
                    )
                }

            // Sorts again on the same name field, so the order does not depend on the filter
            // keeping the earlier sort.
            results = results!!.sort(
                    if (FixrPref.isOrderByFirstName) "firstName" else "lastName",
                    Sort.ASCENDING)
            // Copies the rows out of the transaction's Realm, so the list stays usable on the main
            // thread after the transaction ends.
            bookingList = innerRealm.copyFromRealm(results)
        }

        // Unlike the list query, this one keeps fully used bookings, so their tickets count in
        // both sums and cancel out.
        var eventBookings: RealmResults<Booking>? = innerRealm.where(Booking::class.java)
                .equalTo("eventId", eventId)
                .and()
                .notEqualTo("ticketState", 9)
                .findAll()

            if (currentSelectedTicketTypes != null) {
                if (currentSelectedTicketTypes!!.size > 0) {
                    eventBookings = Utils.getTicketTypeQueryString(
                        eventBookings!!,
                        currentSelectedTicketTypes!!
                    )
                }
            }

        if (eventBookings != null) {
            totalRemaining = eventBookings!!.sum("ticketCount").toInt() - eventBookings!!.sum("peopleIn").toInt()
        }

            refreshUI(isPreviousData)
        })

    }

    override fun getEventId(): Int {
        return eventId
    }

    override fun hasPreviousData(): Boolean {
        return hasPreviousData
    }

    override fun setBookingList(bookingList: List<Booking>?) {
        this.bookingList = bookingList
    }

    override fun setCurrentSelectedTicketTypes(currentSelectedTicketTypes: java.util.ArrayList<String>?) {
        this.currentSelectedTicketTypes = currentSelectedTicketTypes
    }

    override fun setEventId(eventId: Int) {
        this.eventId = eventId
    }

    override fun setHasPreviousData(hasPreviousData: Boolean) {
        this.hasPreviousData = hasPreviousData
    }

    override fun updateBooking(bookingId: String, peopleIn: Int, ticketCount: Int, isDeleted: Boolean) {
        if (mRemainingTicketsView.isActive()) {
            // A deleted booking leaves the list whatever its counts, and so does one whose people
            // in reached its ticket count.
            if (isDeleted) {
                // Manually remove row from adapter
                mRemainingTicketsView.removeBookingItemToAdapter(bookingId)
                // Update bookingList
                setBookingList(mRemainingTicketsView.getBookingListFromAdapter())
            } else if(ticketCount == peopleIn) {
                // Manually remove row from adapter
                mRemainingTicketsView.removeBookingItemToAdapter(bookingId)
                // Update bookingList
                setBookingList(mRemainingTicketsView.getBookingListFromAdapter())
            } else {
                // A partly used booking stays in the list and only its people-in count changes;
                // totalRemaining is not recomputed here.
                mRemainingTicketsView.updatePeopleInAdapter(bookingId, peopleIn)
            }

            // Check the adapter if has still data and set it visible; otherwise set not visible
            if (mRemainingTicketsView.getAdapterItemCount() == 0) {
                mRemainingTicketsView.setNoContentPanelVisibility(View.VISIBLE)
                mRemainingTicketsView.setNoContentText(R.string.message_no_tickets)
            }
        }
    }


}
