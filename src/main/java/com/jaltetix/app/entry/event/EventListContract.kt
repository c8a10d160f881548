/*
 * Pairs the event list presenter, which keeps the in-memory list and loads it, with the view it
 * drives: progress, refresh, empty, error and logout UI.
 */
package com.jaltetix.app.entry.event

import com.jaltetix.app.entry.BaseView
import com.jaltetix.app.entry.database.Event

interface EventListContract {

    interface EventListPresenter {
        fun setEventList(eventList: MutableList<Event>?)

        fun getEventList(): MutableList<Event>?

        fun getData()

        fun loadData()
    }

    interface EventListView : BaseView<EventListPresenter> {

        /**
         * The presenter checks this before touching the UI when a network answer arrives.
         */
        fun isActive(): Boolean

        fun changeActivityProgressBarVisibility(visibility: Int)

        fun setData()

        fun setEmptyLayout(type: Int)

        fun setListVisibility(visibility: Boolean)

        fun displayErrorView()

        fun setSwipeRefreshLayout(refreshing: Boolean)

        fun setEmptyViewVisibility(visibility: Int)

        fun displayLogoutDialog()

        /**
         * Sent by the presenter as the first argument of the events request.
         */
        fun appBuildCode(): String
    }
}
