/*
 * Feeds a RecyclerView of events, drawing an event of type 1 as a compact row and any other event
 * as a large top card. The top card shows the name, a ticket-count button, an edit link and a date
 * line that can run a live countdown in the last hour before opening. Tapping an event with
 * tickets sold stores its id in FixrPref.selectedEventId and opens BookingActivity; with none
 * sold, the tap asks refreshCallback to reload. The top holder keeps its CountDownTimer so that
 * both setEventDate and onViewRecycled can cancel it before the view shows another event.
 */
package com.jaltetix.app.entry.adapter

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.CountDownTimer
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.booking.BookingActivity
import com.jaltetix.app.entry.booking.RefreshCallback
import com.jaltetix.app.entry.database.Event
import com.jaltetix.app.entry.utils.FixrPref
import com.jaltetix.app.entry.utils.UIUtils
import com.jaltetix.app.entry.utils.Utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * eventList is read by position on every bind and every click, so its size must not change without
 * the adapter being notified.
 */
class EventListAdapter(private val eventList: List<Event>, private val context: Activity, private val refreshCallback: RefreshCallback) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return eventList.size
    }

    /**
     * Event.type picks the layout: 1 gives the compact row, while 0 and any other value give the
     * top card, since onCreateViewHolder inflates the top layout only for view type 0.
     */
    override fun getItemViewType(position: Int): Int {
        if (eventList[position] != null) {
            when (eventList[position].type) {
                0 -> return 0
                1 -> return 1
            }
        }
        return 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ViewHolderTopEvent -> {
                // Without standard login, both the edit link and the future section are hidden;
                // with it, the edit link shows, and the future section shows only when the list
                // holds more than one event, so a list of 1 hides it.
                if (!FixrPref.isStandardLogin) {
                    holder.mainEventEdit.visibility = View.GONE
                    holder.futureLayout.visibility = View.GONE
                } else {
                    if (eventList.size == 1) {
                        holder.mainEventEdit.visibility = View.VISIBLE
                        holder.futureLayout.visibility = View.GONE
                    } else {
                        holder.mainEventEdit.visibility = View.VISIBLE
                        holder.futureLayout.visibility = View.VISIBLE
                    }
                }
                // The icon is mutated before tinting, so the grey filter changes this copy and not
                // the drawable that other users of the resource share; if the drawable is null,
                // the button's compound drawables are left as they are.
                val drawable = ContextCompat.getDrawable(context, R.drawable.ic_external_link)

                if (drawable != null) {
                    val colorInt = UIUtils.getColor(context.resources, R.color.grey_text_color, null)
                    val stripe = PorterDuffColorFilter(colorInt, PorterDuff.Mode.SRC_IN)
                    drawable.mutate().colorFilter = stripe

                    holder.mainEventEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
                }
                holder.mainEventEdit.setOnClickListener {
                    // The event id is filled into the fixr_event_cms string and opened with
                    // ACTION_VIEW; adapterPosition is read at click time, so the id belongs to the
                    // item the holder shows when it is tapped.
                    val eventLink = String.format(Locale.ENGLISH, context.getString(R.string.fixr_event_cms), eventList[holder.adapterPosition].id.toString())
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(eventLink)
                    context.startActivity(intent)
                }

                holder.seeMain.setOnClickListener {
                    if (eventList[holder.adapterPosition].ticketsSold == 0) {
                        refreshCallback.refreshCalled()
                    } else {
                        FixrPref.selectedEventId = eventList[holder.adapterPosition].id
                        context.startActivity(Intent(context, BookingActivity::class.java))
                    }
                }

                // The label depends on the count: 0 shows the no-ticket text with a sync icon, 1
                // uses text_ticket and anything above 1 uses text_tickets, so 3 reads with the
                // plural word.
                if (eventList[holder.adapterPosition].ticketsSold == 0) {
                    holder.seeMain.setText(R.string.text_no_current_ticket)
                    holder.seeMain.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sync_white, 0)
                } else {
                    holder.seeMain.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    if (eventList[holder.adapterPosition].ticketsSold > 1)
                        holder.seeMain.text = String.format(Locale.ENGLISH, context.getString(R.string.text_see_all_tickets), eventList[holder.adapterPosition].ticketsSold.toString(), context.getString(R.string.text_tickets))
                    else
                        holder.seeMain.text = String.format(Locale.ENGLISH, context.getString(R.string.text_see_all_tickets), eventList[holder.adapterPosition].ticketsSold.toString(), context.getString(R.string.text_ticket))
                }
                holder.mainEventName.text = eventList[holder.adapterPosition].name
                // setEventDate also cancels any countdown left over from the holder's previous
                // bind.
                setEventDate(eventList[holder.adapterPosition], holder)
            }

            is ViewHolderFutureEvent -> {
                holder.eventName.text = eventList[holder.adapterPosition].name
                holder.eventLayout.setOnClickListener {
                    if (eventList[holder.adapterPosition].ticketsSold == 0) {
                        refreshCallback.refreshCalled()
                    } else {
                        FixrPref.selectedEventId = eventList[holder.adapterPosition].id
                        context.startActivity(Intent(context, BookingActivity::class.java))
                    }
                }
                // With no tickets sold, the row shows the refresh icon; otherwise the icon is
                // INVISIBLE rather than GONE, so it keeps its space and the row layout does not
                // shift.
                if (eventList[holder.adapterPosition].ticketsSold == 0) {
                    holder.eventDetails.text = String.format(Locale.ENGLISH, context.getString(R.string.text_event_details_no_ticket), Utils.getEventDate(eventList[holder.adapterPosition], context), context.getString(R.string.text_no_current_ticket))
                    holder.refreshView.visibility = View.VISIBLE
                } else {
                    // The singular word is used only when exactly 1 ticket is sold.
                    holder.eventDetails.text = String.format(Locale.ENGLISH, context.getString(R.string.text_event_details), Utils.getEventDate(eventList[holder.adapterPosition], context), eventList[holder.adapterPosition].ticketsSold.toString(), if (eventList[holder.adapterPosition].ticketsSold == 1) context.getString(R.string.text_ticket) else context.getString(R.string.text_tickets))
                    holder.refreshView.visibility = View.INVISIBLE
                }

            }
        }
    }

    /**
     * Utils.checkDate returns a code that picks the text: 0 gives a full weekday and date with the
     * time, 1 gives either the countdown or a today line, and 2 gives a tomorrow line; any other
     * code leaves the date text as the previous bind set it.
     */
    private fun setEventDate(event: Event, holder: ViewHolderTopEvent) {
        // The countdown of the event this holder showed before stops here.
        holder.countDownTimer?.cancel()
        val eventDate = Calendar.getInstance()
        val currentDate = Calendar.getInstance()
        eventDate.timeZone = TimeZone.getTimeZone(event.timeZone)
        // openingTimestamp is in seconds, so it is multiplied by 1000 to give the milliseconds
        // that Calendar expects.
        eventDate.timeInMillis = event.openingTimestamp * 1000L
        val dateTimeFormat = SimpleDateFormat("h:mm a", Locale.ENGLISH)
        // The time formatter shares the event's zone, so the shown hour is the opening time in
        // that zone, not in the device's zone.
        dateTimeFormat.timeZone = eventDate.timeZone
        when (Utils.checkDate(event)) {
            0 -> {
                val datePattern = "EEEE dd MMMM"
                val eventFormat = String.format(Locale.ENGLISH, context.getString(R.string.text_date), DateFormat.format(datePattern, eventDate).toString(), dateTimeFormat.format(eventDate.time))
                holder.mainEventDate.text = eventFormat
                holder.mainEventDateCountDown.visibility = View.INVISIBLE
            }
            1 -> {
                val millisUntilFinished = eventDate.timeInMillis - currentDate.timeInMillis
                // One hour is 3,600,000 ms; for example, 25 minutes left is 1,500,000 ms, which
                // starts the countdown.
                if (millisUntilFinished < 60 * 60 * 1000) {
                    holder.mainEventDateCountDown.visibility = View.VISIBLE
                    // eventDate is reused to hold the remaining duration as an epoch offset, so
                    // the UTC formatter turns 1,500,000 ms into "25m 00s".
                    eventDate.timeInMillis = eventDate.timeInMillis - currentDate.timeInMillis
                    holder.mainEventDate.setText(R.string.text_doors_open_in)
                    val dateFormat = SimpleDateFormat("mm'm 'ss's'", Locale.ENGLISH)
                    // The format reads a duration, so it takes no zone offset.
                    dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                    // The holder keeps its timer, so the next bind can cancel it.
                    holder.countDownTimer = object : CountDownTimer(eventDate.timeInMillis, 1000) {

                        // Each tick, once every 1000 ms, writes the remaining time back into
                        // eventDate and reformats it.
                        override fun onTick(millisUntilFinished: Long) {
                            eventDate.timeInMillis = millisUntilFinished
                            holder.mainEventDateCountDown.setText(dateFormat.format(eventDate.time))
                        }

                        // When the timer runs out, the date line switches to the doors-open text
                        // and the countdown is hidden.
                        override fun onFinish() {
                            holder.mainEventDate.setText(R.string.text_doors_are_open)
                            holder.mainEventDateCountDown.visibility = View.INVISIBLE
                        }
                    }.start()

                } else if (millisUntilFinished < 0) {
                    holder.mainEventDate.setText(R.string.text_doors_are_open)
                    holder.mainEventDateCountDown.visibility = View.INVISIBLE
                } else {
                    // More than an hour is still left today, so the today string is shown with the
                    // opening time.
                    val eventFormat = String.format(Locale.ENGLISH, context.getString(R.string.text_today), dateTimeFormat.format(eventDate.time))
                    holder.mainEventDate.text = eventFormat
                    holder.mainEventDateCountDown.visibility = View.INVISIBLE
                }
            }
            2 -> {
                val eventFormat = String.format(Locale.ENGLISH, context.getString(R.string.text_tomorrow), dateTimeFormat.format(eventDate.time))
                holder.mainEventDate.text = eventFormat
                holder.mainEventDateCountDown.visibility = View.INVISIBLE
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // A recycled top holder's timer is stopped so that it stops writing into a view that will
        // be bound to another event.
        super.onViewRecycled(holder)
        (holder as? ViewHolderTopEvent)?.countDownTimer?.cancel()
    }

    /**
     * View type 0 inflates the top-card layout; every other value inflates the compact-row layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0)
            return ViewHolderTopEvent(LayoutInflater.from(parent.context).inflate(R.layout.event_top_list_item, parent, false))
        return ViewHolderFutureEvent(LayoutInflater.from(parent.context).inflate(R.layout.event_list_item, parent, false))
    }

    class ViewHolderTopEvent internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val seeMain = itemView.findViewById(R.id.button_see_main) as Button
        val mainEventName = itemView.findViewById(R.id.text_event_name) as TextView
        val mainEventDate = itemView.findViewById(R.id.text_date) as TextView
        val mainEventDateCountDown = itemView.findViewById(R.id.text_date_countdown) as TextView
        val mainEventEdit = itemView.findViewById(R.id.button_edit_event) as Button
        val futureLayout = itemView.findViewById(R.id.future_layout) as LinearLayout
        /**
         * Stays null until a bind within the last hour starts a timer; it is cancelled on the next
         * bind and on recycle.
         */
        var countDownTimer: CountDownTimer? = null
    }

    class ViewHolderFutureEvent internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val eventLayout = itemView.findViewById(R.id.event_view) as LinearLayout
        val eventName = itemView.findViewById(R.id.event_name) as TextView
        val eventDetails = itemView.findViewById(R.id.event_details) as TextView
        val refreshView = itemView.findViewById(R.id.imageView_refresh) as ImageView
    }
}
