package com.jaltetix.app.entry.booking

import com.jaltetix.app.entry.BaseView
import com.jaltetix.app.entry.database.Booking
import com.jaltetix.app.entry.database.TicketType

/**
 * Groups the view and presenter pairs for the booking screens, so each screen's two sides are
 * declared together.
 */
interface BookingContract {

    interface RemainingTicketsView : BaseView<RemainingTicketsPresenter> {

        fun setNoContentPanelVisibility(visibility: Int)

        fun setNoContentText(resId: Int)

        fun getAdapterItemCount(): Int

        fun isActive(): Boolean

        /**
         * previousListSize is the item count before loading, so the adapter can tell older pages
         * from a fresh list.
         */
        fun setBookingItemAdapterFromDb(bookingList: List<Booking>, previousListSize: Int)

        fun getBookingListFromAdapter(): List<Booking>

        fun updatePeopleInAdapter(bookingRef: String, peopleIn: Int)

        fun removeBookingItemToAdapter(bookingRef: String)
    }

    interface RemainingTicketsPresenter {

        fun getBookingList(): List<Booking>?

        fun setBookingList(bookingList: List<Booking>?)

        fun getEventId(): Int

        fun setEventId(eventId: Int)

        /**
         * When loadPrevious is true, the next earlier page is fetched instead of reloading from
         * the start.
         */
        fun getData(loadPrevious: Boolean)

        fun hasPreviousData(): Boolean

        fun setHasPreviousData(hasPreviousData: Boolean)

        /**
         * isProcessedAllTicket reports that every ticket of the booking is now admitted, so the
         * booking can leave the remaining list.
         */
        fun updateBooking(bookingRef: String, peopleIn: Int, total: Int, isProcessedAllTicket : Boolean)

        fun setCurrentSelectedTicketTypes(ticketTypeList: ArrayList<String>?)
    }

    interface ProcessedTicketsView : BaseView<ProcessedTicketsPresenter> {

        fun setNoContentPanelVisibility(visibility: Int)

        fun setNoContentText(resId: Int)

        fun isActive(): Boolean

        fun setBookingItemAdapterFromDb(bookingList: List<Booking>, previousListSize: Int)

        fun getBookingListFromAdapter(): List<Booking>

        /**
         * increase is the change to add to the current people-in count, not the new total.
         */
        fun updatePeopleInAdapter(bookingRef: String, increase: Int)

        fun getBookingItemFromAdapter(bookingRef: String): Booking?

        fun addBookingItemToAdapter(bkg: Booking)

        fun removeBookingItemToAdapter(bookingRef: String)

    }

    interface ProcessedTicketsPresenter {

        var bookingList: List<Booking>?

        var eventId: Int

        fun getData(loadPrevious: Boolean)

        fun hasPreviousData(): Boolean

        fun setHasPreviousData(hasPreviousData: Boolean)

        /**
         * peopleMax is the booking's total ticket count, used when it moves into the processed
         * list.
         */
        fun updateBooking(bookingRef: String, peopleMax: Int)

        var currentSelectedTicketTypes: ArrayList<String>?
    }

    interface BookingsView : BaseView<BookingsPresenter> {

        fun isActive(): Boolean

        fun setSearchAdapter(bookingList: List<Booking>)

        /**
         * The three overloads take a string resource with a formatted value, a bare resource, or
         * finished text.
         */
        fun setLastEntryText(resId: Int, value: String)

        fun setLastEntryText(resId: Int)

        fun setLastEntryText(str: String)

        fun setLastEntryHeaderVisibility(visibility: Int)

        /**
         * emptyPastEvent picks the empty message for a past event over the message for an event
         * not yet started.
         */
        fun setNoContentTextView(display: Boolean, emptyPastEvent: Boolean)

        fun setTabLayout()

        fun setSearchLoadingPanel(visibility: Int)

        fun displaySearch()

        fun setTicketPercentageAdmitted()

        fun setNumberTicketTypeTextView(text: String)

        fun setTicketTypeAdapter(ticketTypeList: List<com.jaltetix.app.entry.model.TicketType>)

        fun setTicketTypeAdapterPeopleIn(ticketTypeName: String, peopleIn: Int)
    }

    interface BookingsPresenter {

        fun searchDisplayQuery()

        var totalRemaining: Int

        var totalProcessed: Int

        /**
         * forceOrFirstLoadData reloads the ticket types even when a list is already held.
         */
        fun setTicketTypeList(forceOrFirstLoadData : Boolean)

        fun ticketTypeCountTotal(ticketTypeList: List<TicketType>?) : Int

        var currentSearchText: String?

        fun ticketTypesName(ticketTypeList: List<TicketType>?) : String

        fun updateTotalBookings(totalCapacity: Int, message: String)

        var currentSelectedTicketTypeList : List<TicketType>?

        fun getSelectedTicketTypeList() : List<TicketType>

        var ticketTypeCount : Int

    }

    interface BookingPresenter {

        /**
         * displayCurrentBooking decides whether the admit layout shows this booking or goes back
         * to its idle state.
         */
        fun updateCurrentBooking(currentBooking: Booking?, percentageAttending: Int, displayCurrentBooking : Boolean)

        fun ticketTypesName(ticketTypeList: List<TicketType>?) : String

        fun isPartOfTicketType(ticketTypeList: List<TicketType>,ticketType : String) : Boolean

        fun getBookingReference(refId: String?)

    }

    interface BookingView : BaseView<BookingPresenter> {

        fun appBuildCode() : String

        /**
         * position is the booking's place in the list, so the caller can update that row after
         * processing.
         */
        fun onProcessedFinish(position: Int, currentBooking: Booking?)

        fun onChangeAdmitLayout(displayCurrentBooking: Boolean)

        fun isNetworkAvailable() : Boolean

        fun setLoading(loading: Boolean)

        fun onGetBookingReferenceDone(currentBooking: Booking?, percentageAttending: Int)
    }
}
