/*
 * When an event was selected earlier, reads it from Realm and posts sticky EventBus events. These
 * carry the toolbar title, a ticket-sold line and a request to load stored ticket data. With no
 * selected event, it shows the progress bar and the default toolbar titles instead. Because the
 * events are sticky, subscribers that register later still receive them. Every path returns
 * SUCCESS.
 */
package com.jaltetix.app.entry.network.sync

import android.content.Context
import com.evernote.android.job.Job
import com.jaltetix.app.entry.BaseApplication
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.database.Event
import com.jaltetix.app.entry.model.SaleAccount
import com.jaltetix.app.entry.utils.BusStop
import com.jaltetix.app.entry.utils.FixrPref
import io.realm.Realm
import org.greenrobot.eventbus.EventBus
import java.util.Locale

class PreviousDataJob : Job() {

    override fun onRunJob(params: Params): Result {
        return displayPreviousData(context)
    }

    private fun displayPreviousData(context: Context): Result {
        // An id of 0 means no event has been chosen.
        if (FixrPref.selectedEventId != 0) {
            val salesAccount: SaleAccount? = BaseApplication.instance.gson.fromJson(
                FixrPref.selectedSaleAccount,
                SaleAccount::class.java
            )

            // If the stored account JSON parses to null, the job posts nothing and still succeeds.
            salesAccount?.let {

                val realm = Realm.getDefaultInstance()
                // Only a non-deleted event whose sales account and id both match is taken, and
                // findFirst gives null when none exists.
                val event: Event? = realm
                    .where(Event::class.java)
                    .equalTo("isDeleted", false)
                    .and()
                    .equalTo("salesAccount", salesAccount.id)
                    .and()
                    .equalTo("id", FixrPref.selectedEventId)
                    .findFirst()

                var eventName = ""
                var numberOfTicketSold = 0

                event?.let {
                    numberOfTicketSold = event.ticketsSold
                    eventName = event.name ?: ""
                    // The stored ticket count is only updated when the event is found.
                    FixrPref.setTicketSold(numberOfTicketSold)
                }?: run {
                    eventName = ""
                    numberOfTicketSold = 0
                }
                // The name and count are already copied into locals, so they stay usable after
                // closing.
                realm.close()
                // A count of 1 picks the singular word, and 0 or 5 picks the plural.
                val ticketSold: String =
                    String.format(Locale.ENGLISH, context.getString(R.string.text_number_tickets_sold),
                        numberOfTicketSold.toString(),
                        if (numberOfTicketSold != 1) context.getString(R.string.text_tickets) else context.getString(
                            R.string.text_ticket
                        )
                    )
                EventBus.getDefault().postSticky(BusStop.UpdateToolbarTitlesEvent(eventName, ticketSold))

                // Load all previous ticket data from db
                EventBus.getDefault().postSticky(BusStop.LoadPreviousTicketDataEvent())
                return Result.SUCCESS
            }
            return Result.SUCCESS
        } else {
            EventBus.getDefault().postSticky(BusStop.DisplayProgressBarEvent(true))
            EventBus.getDefault().postSticky(
                BusStop.UpdateToolbarTitlesEvent(
                    title = context.getString(R.string.header_toolbark_title),
                    subTitle = context.getString(R.string.header_toolbark_sub_title)
                )
            )
            return Result.SUCCESS
        }
    }
}
