/*
 * Shows the processed bookings of one event (those whose entryStatus is not 0 and whose
 * ticketState is not 9) and the total number of people admitted. getData reads both from Realm
 * inside an async transaction, optionally narrowing them by the selected ticket types. It then
 * hands the copied list and the total to the view on the main thread through refreshUI.
 * updateBooking keeps the view's adapter in step with a single changed booking, and bookingList is
 * re-read from the adapter afterwards. The presenter registers itself with the view on
 * construction, and every view call is guarded by isActive.
 */
package com.jaltetix.app.entry.booking

import android.view.View

import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.database.Booking
import com.jaltetix.app.entry.database.RealmManager
import com.jaltetix.app.entry.utils.FixrPref
import com.jaltetix.app.entry.utils.Utils

import io.realm.Realm
import io.realm.Sort

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProcessedTicketsPresenter(private val mProcessedTicketsView: BookingContract.ProcessedTicketsView) : BookingContract.ProcessedTicketsPresenter {

    override var bookingList: List<Booking>? = null
    override var eventId: Int = 0
    override var currentSelectedTicketTypes: ArrayList<String>? = null
    /**
     * Sum of peopleIn over admitted bookings (entryStatus 1), passed to the adapter with the list.
     */
    internal var totalProcessed = 0
    /**
     * Set true once a non-empty list is shown; cleared only when an empty load isn't marked as
     * previous data.
     */
    internal var hasPreviousData = false

    init {
        mProcessedTicketsView.setPresenter(this)
    }

    private fun refreshUI(isPreviousData :Boolean) {

        // getData calls this from the Realm transaction block, so view work is moved onto the main
        // dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.Main) {
                if (mProcessedTicketsView.isActive()) {
                    if (bookingList!!.isNotEmpty()) {
                        hasPreviousData = true
                        mProcessedTicketsView.setNoContentPanelVisibility(View.GONE)
                    } else {
                        if (!isPreviousData) {
                            hasPreviousData = false
                            mProcessedTicketsView.setNoContentPanelVisibility(View.VISIBLE)
                            mProcessedTicketsView.setNoContentText(R.string.message_no_booking)
                        }
                    }
                    mProcessedTicketsView.setBookingItemAdapterFromDb(bookingList!!, totalProcessed)
                }
            }
        }


    }

    override fun getData(isPreviousData: Boolean) {

        val realm = RealmManager.getRealm()!!
        // Results are taken out with copyFromRealm so bookingList stays readable after the
        // background Realm closes.
        realm.executeTransactionAsync{ backgroundRealm: Realm ->
            var bookingRealmList = backgroundRealm.where(Booking::class.java)
                .equalTo("eventId", eventId)
                .and()
                .notEqualTo("ticketState", 9)
                .and()
                .notEqualTo("entryStatus",0 )
                .sort(if (FixrPref.isOrderByFirstName) "firstName" else "lastName", Sort.ASCENDING)
                .findAll()

            if (null != bookingRealmList) {
                if (currentSelectedTicketTypes != null && currentSelectedTicketTypes!!.size > 0) {
                    bookingRealmList = Utils.getTicketTypeQueryString(bookingRealmList, currentSelectedTicketTypes!!)
                }
                // Applied to whatever the ticket-type narrowing returns, so both paths end sorted
                // by the preferred name field.
                bookingRealmList = bookingRealmList!!.sort(if (FixrPref.isOrderByFirstName) "firstName" else "lastName", Sort.ASCENDING)
                bookingList = backgroundRealm.copyFromRealm(bookingRealmList)

            }
            // Admitted bookings, used for the total of people in
            var peopleInRealmList = backgroundRealm.where(Booking::class.java)
                .equalTo("eventId", eventId)
                .and()
                .notEqualTo("ticketState", 9)
                .and()
                .equalTo("entryStatus", 1).findAll()

            if (peopleInRealmList != null) {
                if (currentSelectedTicketTypes != null && currentSelectedTicketTypes!!.size > 0) {
                    peopleInRealmList = Utils.getTicketTypeQueryString(peopleInRealmList, currentSelectedTicketTypes!!)
                }
                // Example: admitted bookings with peopleIn 2, 1 and 0 give totalProcessed 3.
                totalProcessed = peopleInRealmList!!.sum("peopleIn").toInt()
            }

            refreshUI(isPreviousData)
        }

    }


    /**
     * A match means the booking still counts as processed: it is added if the adapter lacks it,
     * otherwise its count is updated. No match removes it from the adapter.
     */
    override fun updateBooking(bookingId: String, peopleIn: Int) {
        if (mProcessedTicketsView.isActive()) {
            try {
                val realm = RealmManager.getRealm()!!

                val booking = realm.where(Booking::class.java).equalTo("id", bookingId).and().notEqualTo("entryStatus",0).findFirst()

                if (booking != null && realm.copyFromRealm(booking) != null) {
                    if (mProcessedTicketsView.getBookingItemFromAdapter(bookingId) == null) {
                        mProcessedTicketsView.addBookingItemToAdapter(booking)
                        bookingList = mProcessedTicketsView.getBookingListFromAdapter()
                        mProcessedTicketsView.setNoContentPanelVisibility(View.GONE)
                    } else {
                        mProcessedTicketsView.updatePeopleInAdapter(bookingId, peopleIn)
                    }
                } else {
                    mProcessedTicketsView.removeBookingItemToAdapter(bookingId)
                    bookingList = mProcessedTicketsView.getBookingListFromAdapter()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }


    override fun hasPreviousData(): Boolean {
        return hasPreviousData
    }

    /**
     * Lets the view reset the flag that refreshUI uses to decide on the no-content panel.
     */
    override fun setHasPreviousData(hasPreviousData: Boolean) {
        this.hasPreviousData = hasPreviousData
    }

}
