/*
 * Pairs the ticket type view with a presenter that loads ticket types and writes them back.
 */
package com.jaltetix.app.entry.tickettype

import com.jaltetix.app.entry.BaseView
import com.jaltetix.app.entry.database.TicketType

interface TicketTypeContract {
    interface TicketTypeView : BaseView<TicketTypePresenter>
    interface TicketTypePresenter {
        fun getTicketTypeListFromRealm(): List<TicketType>
        fun updateTicketType(ticketTypes: List<TicketType>)
    }
}
