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
         * totalTickets is the count shown in the tab title, not the number of listed bookings.
         */
        fun setBookingItemAdapterFromDb(bookingList: List<Booking>, totalTickets: Int)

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
         * When isPreviousData is true, an empty result leaves the no-content panel as it was.
         */
        fun getData(isPreviousData: Boolean)

        fun hasPreviousData(): Boolean

        fun setHasPreviousData(hasPreviousData: Boolean)

        /**
         * A deleted booking leaves the remaining list, and so does one whose peopleIn reaches its
         * ticketCount.
         */
        fun updateBooking(bookingRef: String, peopleIn: Int, ticketCount: Int, isDeleted : Boolean)

        fun setCurrentSelectedTicketTypes(ticketTypeList: ArrayList<String>?)
    }

    interface ProcessedTicketsView : BaseView<ProcessedTicketsPresenter> {

        fun setNoContentPanelVisibility(visibility: Int)

        fun setNoContentText(resId: Int)

        fun isActive(): Boolean

        fun setBookingItemAdapterFromDb(bookingList: List<Booking>, totalTickets: Int)

        fun getBookingListFromAdapter(): List<Booking>

        /**
         * peopleIn is the booking's new people-in count, not a change to add to it.
         */
        fun updatePeopleInAdapter(bookingRef: String, peopleIn: Int)

        fun getBookingItemFromAdapter(bookingRef: String): Booking?

        fun addBookingItemToAdapter(bkg: Booking)

        fun removeBookingItemToAdapter(bookingRef: String)

    }

    interface ProcessedTicketsPresenter {

        var bookingList: List<Booking>?

        var eventId: Int

        fun getData(isPreviousData: Boolean)

        fun hasPreviousData(): Boolean

        fun setHasPreviousData(hasPreviousData: Boolean)

        /**
         * peopleIn is the booking's new people-in count, shown when the booking is already listed.
         */
        fun updateBooking(bookingRef: String, peopleIn: Int)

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

        fun setTicketTypeAdapterPeopleIn(ticketTypeId: String, peopleIn: Int)
    }

    interface BookingsPresenter {

        fun searchDisplayQuery()

        var totalRemaining: Int

        var totalProcessed: Int

        /**
         * updateLastEntryTime also restarts the last-entry countdown of the selected ticket types.
         */
        fun setTicketTypeList(updateLastEntryTime : Boolean)

        fun ticketTypeCountTotal(ticketTypeList: List<TicketType>?) : Int

        var currentSearchText: String?

        fun ticketTypesName(ticketTypeList: List<TicketType>?) : String

        fun updateTotalBookings(eventId: Int, ticketTypeId: String)

        var currentSelectedTicketTypeList : List<TicketType>?

        fun getSelectedTicketTypeList() : List<TicketType>

        var ticketTypeCount : Int

    }

    interface BookingPresenter {

        /**
         * admitOffline stores the admission locally first, even in online mode, for the sync job
         * to upload.
         */
        fun updateCurrentBooking(currentBooking: Booking?, admitCount: Int, admitOffline : Boolean)

        fun ticketTypesName(ticketTypeList: List<TicketType>?) : String

        fun isPartOfTicketType(ticketTypeList: List<TicketType>,ticketType : String) : Boolean

        fun getBookingReference(refId: String?)

    }

    interface BookingView : BaseView<BookingPresenter> {

        fun appBuildCode() : String

        /**
         * result is the outcome code of the admission, which picks what the screen shows.
         */
        fun onProcessedFinish(result: Int, booking: Booking?)

        fun onChangeAdmitLayout(isStarting: Boolean)

        fun isNetworkAvailable() : Boolean

        fun setLoading(loading: Boolean)

        fun onGetBookingReferenceDone(booking: Booking?, error: Int)
    }
}
