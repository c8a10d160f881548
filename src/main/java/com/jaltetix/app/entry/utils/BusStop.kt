/*
 * Groups small value-carrying classes nested in BusStop. Each is built once with its data and
 * exposes that data through read-only or privately set properties, with no methods beyond
 * constructors. Several classes have no fields at all, so only their type tells them apart. The
 * two secondary constructors derive a value before the object is handed on: one looks up a string
 * resource, the other sets a deletion flag.
 */
package com.jaltetix.app.entry.utils

import android.content.Context

class BusStop {

    class DisplayMessageEvent(val message: String) {

        /**
         * Resolves the resource id to text through the given Context at construction. The event
         * keeps only the resolved string and holds no reference to the Context.
         */
        constructor(context: Context, resId: Int) : this(context.getString(resId))
    }

    class LoadPreviousTicketDataEvent
    class ChangeEmptyMessageEvent(private val isCurrentlyRefreshing: Boolean)
    class LoadTicketTypeListRemainingEvent(remainingTicketTypes: ArrayList<String>) {
        val ticketTypes = remainingTicketTypes
    }

    class LoadTicketTypeListProcessedEvent(processedTicketTypes: ArrayList<String>) {
        val ticketTypes = processedTicketTypes
    }

    class RefreshQuickScanEvent
    class RefreshSearchEvent
    class CloseSearchEvent
    class LogoutMessageEvent
    class EventNoLongerAvailableEvent
    class RequestSearchFocusEvent
    class SearchHideBarEvent(val hasFocus: Boolean, val searchText: String)
    class SearchDisplayEvent(val searchText: String)
    class DisplayProgressBarEvent(private val isVisible: Boolean)
    class RefreshAnimationEvent(val isRefresh: Boolean) {
        /**
         * Starts false, and its private setter means only code inside this class can change it.
         */
        var isNavChange = false
            private set
    }

    class SyncFinishedEvent(
        private val isFinished: Boolean,
        private val isSyncAll: Boolean,
        val hasEvent: Boolean
    )

    class UpdateProgressEvent(val total: Int, val currentProgress: Int)
    class UpdateToolbarTitlesEvent(val title: String?, val subTitle: String)
    class UpdateTabTitlesEvent(val position: Int, val title: String, val number: Int)
    class UpdateListEvent(
        val bookingId: String,
        private val state: Int,
        val peopleIn: Int,
        val ticketNumber: Int,
        private val confirmedDate: Long,
        val eventId: Int,
        val ticketTypeId: String
    ) {
        /**
         * Stays false when the primary constructor is used; only the secondary constructor below
         * sets it.
         */
        var isDeleted: Boolean = false
            private set

        constructor(
            bookingId: String,
            state: Int, peopleIn: Int,
            ticketNumber: Int,
            confirmedDate: Long,
            eventId: Int,
            isDeleted: Boolean,
            ticketTypeId: String
        ) : this(bookingId, state, peopleIn, ticketNumber, confirmedDate, eventId, ticketTypeId) {
            // Runs after the primary constructor has filled every other field, so this flag is the
            // only value the overload adds. For example, passing true marks the entry deleted
            // while all other fields match the primary form.
            this.isDeleted = isDeleted
        }
    }
}
