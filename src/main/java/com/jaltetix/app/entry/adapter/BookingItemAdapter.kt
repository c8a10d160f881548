/*
 * Binds a list of bookings to RecyclerView rows that show the holder's name, a ticket-count
 * summary and an optional date of birth, and supplies the fast-scroller bubble letter. The
 * caller's bookingList is used directly and changed in place by addItem, removeItem and
 * updatePeopleIn, and each of these then refreshes the whole list with notifyDataSetChanged.
 * updatePeopleIn writes inside a Realm transaction. A row tap hides the keyboard, marks the
 * BookingActivity ticket panel open, and after 200 ms passes the booking then at that row to the
 * activity.
 */
package com.jaltetix.app.entry.adapter

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.booking.BookingActivity
import com.jaltetix.app.entry.database.Booking
import com.jaltetix.app.entry.database.RealmManager
import com.jaltetix.app.entry.model.BookingComparator
import com.jaltetix.app.entry.utils.FixrPref
import com.jaltetix.app.entry.utils.UIUtils
import com.jaltetix.app.entry.utils.Utils
import com.jaltetix.app.entry.view.fastscrolling.RecyclerViewFastScroller
import io.realm.Realm
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The context passed in must be a BookingActivity, because the click handler casts to it.
 * isRemainingTab switches onBindViewHolder to comparing ticketCount with peopleIn before it looks
 * at entryStatus.
 */
class BookingItemAdapter(
    val bookingList: MutableList<Booking>,
    context: Activity,
    private val isRemainingTab: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), RecyclerViewFastScroller.BubbleTextGetter {

    /**
     * Debounce flag: a tap sets it and it is cleared 500 ms later, so taps in between do nothing.
     */
    private var clicked: Boolean = false

    /**
     * Stored as a plain Context and cast back to BookingActivity inside the click listener.
     */
    private val context: Context = context

    override fun getItemCount(): Int {
        return bookingList.size
    }

    /**
     * The whole list is re-sorted after the append, so the new booking's position is not known in
     * advance and the full list is refreshed.
     */
    fun addItem(booking: Booking) {
        bookingList.add(booking)
        Collections.sort(bookingList, BookingComparator())
        notifyDataSetChanged()
    }

    /**
     * Only position 0 can get type 1, and only when its listType is 0; type 1 inflates
     * row_booking_empty. For example, a first item with listType 0 gives 1, one with listType 2
     * gives 0, and any later position gives 0.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            if (bookingList?.get(position) != null) {
                if (bookingList[position].listType == 0) {
                    return 1
                } else {
                    return 0
                }
            }
        }
        return 0
    }

    /**
     * Returns the first character of the first name or of the last name, chosen by
     * FixrPref.isOrderByFirstName. For example, "Smith" gives "S", and an empty name is returned
     * unchanged.
     */
    override fun getTextToShowInBubble(pos: Int): String? {
        if (FixrPref.isOrderByFirstName) {
            if (bookingList!![pos].firstName != "") {
                return bookingList!![pos].firstName!!.get(0).toString()
            } else
                return bookingList!![pos].firstName
        } else {
            if (bookingList!![pos].lastName != "") {
                return bookingList!![pos].lastName!!.get(0).toString()
            } else
                return bookingList!![pos].lastName
        }
    }

    /**
     * Every lookup uses viewHolder.adapterPosition, not the position argument.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        // The name that leads the ordering is shown in white and the other follows in grey after a
        // comma. htmlEncode escapes characters such as < and & so a name is shown as text, not
        // read as markup.
        if (FixrPref.isOrderByFirstName) {
            // API 24 and later take the two-argument fromHtml with FROM_HTML_MODE_LEGACY, and
            // older versions use the one-argument form.
            val htmlAsSpanned = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                Html.fromHtml(
                    "<font color='#FFFFFF'>" + TextUtils.htmlEncode(bookingList[viewHolder.adapterPosition].firstName.toString()) + "</font><font color='#9B9B9B'>, " + TextUtils.htmlEncode(bookingList[viewHolder.adapterPosition].lastName.toString()) + "</font>",
                    Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                Html.fromHtml("<font color='#FFFFFF'>" + TextUtils.htmlEncode(bookingList[viewHolder.adapterPosition].firstName.toString()) + "</font><font color='#9B9B9B'>, " + TextUtils.htmlEncode(bookingList[viewHolder.adapterPosition].lastName.toString()) + "</font>")
            }
            (viewHolder as BookingItemAdapter.ViewHolderBooking).userName.text = htmlAsSpanned
        } else {
            val htmlAsSpanned = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                Html.fromHtml(
                    "<font color='#FFFFFF'>" + TextUtils.htmlEncode(bookingList[viewHolder.adapterPosition].lastName.toString()) + "</font><font color='#9B9B9B'>, " + TextUtils.htmlEncode(bookingList[viewHolder.adapterPosition].firstName.toString()) + "</font>",
                    Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                Html.fromHtml("<font color='#FFFFFF'>" + TextUtils.htmlEncode(bookingList[viewHolder.adapterPosition].lastName.toString()) + "</font><font color='#9B9B9B'>, " + TextUtils.htmlEncode(bookingList[viewHolder.adapterPosition].firstName.toString()) + "</font>")
            }
            (viewHolder as BookingItemAdapter.ViewHolderBooking).userName.text = htmlAsSpanned
        }

        // mutate() gives this drawable its own state, so the SRC_IN blue_used tint does not carry
        // over to other drawables loaded from the same resource.
        val drawableTick = ResourcesCompat.getDrawable(context.resources, R.drawable.ic_done_black, null)
        if (drawableTick != null) {
            val wrapped = drawableTick.mutate()
            wrapped.colorFilter = PorterDuffColorFilter(
                UIUtils.getColor(context.resources, R.color.blue_used, null),
                PorterDuff.Mode.SRC_IN
            )
            viewHolder.ticketTickImage.setImageDrawable(drawableTick)
        }

        // In the remaining tab a mismatch between ticketCount and peopleIn decides the layout
        // first, and entryStatus is used only when the two are equal.
        if (isRemainingTab) {
            if (bookingList[viewHolder.adapterPosition].ticketCount != bookingList[viewHolder.adapterPosition].peopleIn) {
                // No one admitted yet, so the full ticket count and its image are shown in layout
                // type 0.
                if (bookingList[viewHolder.adapterPosition].peopleIn == 0) {
                    viewHolder.ticketsNumber.text =
                        bookingList[viewHolder.adapterPosition].ticketCount.toString()
                    UIUtils.setImage(
                        viewHolder.ticketsImage,
                        bookingList[viewHolder.adapterPosition].ticketCount
                    )

                    setVisibility(viewHolder, 0)
                } else {
                    // For example, ticketCount 5 and peopleIn 2 give 3 remaining, and the used
                    // line reads 2 with the plural string text_tickets, in layout type 1.
                    val remainingTickets =
                        bookingList[viewHolder.adapterPosition].ticketCount - bookingList[viewHolder.adapterPosition].peopleIn
                    if (remainingTickets == 0) {
                        setVisibility(viewHolder, 2)
                    } else {
                        viewHolder.ticketsNumberRemaining.text = String.format(
                            Locale.ENGLISH,
                            context.getString(R.string.text_number_remaining),
                            remainingTickets.toString()
                        )
                        viewHolder.ticketsNumberUsed.text = String.format(
                            Locale.ENGLISH,
                            context.getString(R.string.text_number_used_ticket),
                            bookingList[viewHolder.adapterPosition].peopleIn.toString(),
                            if (bookingList[viewHolder.adapterPosition].peopleIn == 1) context.getString(R.string.text_ticket) else context.getString(
                                R.string.text_tickets
                            )
                        )
                        setVisibility(viewHolder, 1)
                    }
                }
            } else {
                // With the counts equal, status 1 shows the remaining or all-used state, while
                // status 0 and any other value show the full count.
                when (bookingList[viewHolder.adapterPosition].entryStatus) {
                    0 -> {
                        viewHolder.ticketsNumber.text =
                            bookingList[viewHolder.adapterPosition].ticketCount.toString()
                        UIUtils.setImage(
                            viewHolder.ticketsImage,
                            bookingList[viewHolder.adapterPosition].ticketCount
                        )

                        setVisibility(viewHolder, 0)
                    }
                    1 -> {
                        val numberOfPeopleIn = bookingList[viewHolder.adapterPosition].peopleIn
                        val remainingTickets =
                            bookingList[viewHolder.adapterPosition].ticketCount - bookingList[viewHolder.adapterPosition].peopleIn
                        // For example, ticketCount 3 and peopleIn 3 give 0, so only the all-used
                        // layout (type 2) is shown.
                        if (remainingTickets == 0) {
                            setVisibility(viewHolder, 2)
                        } else {
                            viewHolder.ticketsNumberRemaining.text = String.format(
                                Locale.ENGLISH,
                                context.getString(R.string.text_number_remaining),
                                remainingTickets.toString()
                            )
                            viewHolder.ticketsNumberUsed.text = String.format(
                                Locale.ENGLISH,
                                context.getString(R.string.text_number_used_ticket),
                                numberOfPeopleIn.toString(),
                                if (numberOfPeopleIn == 1) context.getString(R.string.text_ticket) else context.getString(
                                    R.string.text_tickets
                                )
                            )
                            setVisibility(viewHolder, 1)
                        }
                    }
                    else -> {
                        viewHolder.ticketsNumber.text =
                            bookingList[viewHolder.adapterPosition].ticketCount.toString()
                        UIUtils.setImage(
                            viewHolder.ticketsImage,
                            bookingList[viewHolder.adapterPosition].ticketCount
                        )

                        setVisibility(viewHolder, 0)
                    }
                }
            }
        } else {
            // Outside the remaining tab only statuses 0 and 1 are handled, and any other
            // entryStatus changes neither the texts nor the layouts.
            when (bookingList[viewHolder.adapterPosition].entryStatus) {
                0 -> {
                    viewHolder.ticketsNumber.text =
                        bookingList[viewHolder.adapterPosition].ticketCount.toString()
                    UIUtils.setImage(
                        viewHolder.ticketsImage,
                        bookingList[viewHolder.adapterPosition].ticketCount
                    )

                    setVisibility(viewHolder, 0)
                }
                1 -> {
                    val numberOfPeopleIn = bookingList[viewHolder.adapterPosition].peopleIn
                    val remainingTickets =
                        bookingList[viewHolder.adapterPosition].ticketCount - bookingList[viewHolder.adapterPosition].peopleIn
                    if (remainingTickets == 0) {
                        setVisibility(viewHolder, 2)
                    } else {
                        viewHolder.ticketsNumberRemaining.text = String.format(
                            Locale.ENGLISH,
                            context.getString(R.string.text_number_remaining),
                            remainingTickets.toString()
                        )
                        viewHolder.ticketsNumberUsed.text = String.format(
                            Locale.ENGLISH,
                            context.getString(R.string.text_number_used_ticket),
                            numberOfPeopleIn.toString(),
                            if (numberOfPeopleIn == 1) context.getString(R.string.text_ticket) else context.getString(
                                R.string.text_tickets
                            )
                        )
                        setVisibility(viewHolder, 1)
                    }
                }
            }
        }

        // Reads the booking when tapped, not when bound, so later list changes are seen.
        viewHolder.bookingLayout.setOnClickListener { v ->
            if (clicked) {
                return@setOnClickListener
            }
            clicked = true
            // Posted on the view's message queue, so the flag is cleared on the main thread.
            v.postDelayed({ clicked = false }, 500)
            // The panel is marked open before the 200 ms delay, so a second row tapped during the
            // delay is ignored.
            if (!(context as BookingActivity).isTicketPanelOpen) {
                context.setTicketPanelOpen(true)

                val imm =
                    context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Hides any soft keyboard that is showing before the panel appears.
                imm.hideSoftInputFromWindow(viewHolder.bookingLayout.windowToken, 0)

                // After 200 ms the holder may have been detached, giving position -1
                // (NO_POSITION), which is why the check is repeated here. The booking used is the
                // one at the holder's current position.
                CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.Main) {
                        delay(200)
                        if (viewHolder.adapterPosition != -1) {
                            // The activity picks the panel style for this booking, and the result
                            // goes with the booking to ticketPanelPressed.
                            val warningPanelStyle: Boolean =
                                context.displayWarningPanelStyle(bookingList[viewHolder.adapterPosition])
                            context
                                .ticketPanelPressed(bookingList[viewHolder.adapterPosition], warningPanelStyle)
                        }
                    }
                }
            }
        }

        // Rows without a dob value, an empty or an unreadable one show no date of birth.
        viewHolder.ticketDob?.text = ""
        // ticketDob is nullable because findViewById returns null when the inflated layout has no
        // text_dob view.
        if (viewHolder.ticketDob != null && bookingList[viewHolder.adapterPosition].dob != null) {
            if (bookingList[viewHolder.adapterPosition].dob != "") {
                // The date is parsed as year-month-day, and the UK locale keeps parsing
                // independent of the device locale.
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.UK)
                // On a ParseException the calendar is dropped, so an unparseable dob shows nothing.
                var newCal: Calendar? = Calendar.getInstance()
                try {
                    newCal!!.time = sdf.parse(bookingList[viewHolder.adapterPosition].dob)
                } catch (e: ParseException) {
                    e.printStackTrace()
                    newCal = null
                }
                if (newCal != null) {
                    // For example, "1990-03-07" gives day 7, month index 2 and year 1990. Day and
                    // month go through the Utils helpers, then all three are placed into
                    // utils_date_format.
                    val dayOfMonth: String = Utils.getDayWithZero(newCal.get(Calendar.DAY_OF_MONTH))
                    // Calendar.MONTH counts from 0, hence the +1.
                    val month: String = Utils.getMonthWithZero(newCal.get(Calendar.MONTH) + 1)
                    val year: String = newCal.get(Calendar.YEAR).toString()
                    val date: String =
                        String.format(Locale.ENGLISH, this.context.getString(R.string.utils_date_format), dayOfMonth, month, year)
                    viewHolder.ticketDob?.text = date
                }
            }
        }
    }

    /**
     * Makes exactly one of the three summary layouts visible: 0 shows the full ticket count, 1
     * shows remaining and used, and 2 shows all used. Any other type leaves visibility as it was.
     */
    private fun setVisibility(
        viewHolder: ViewHolderBooking,
        type: Int
    ) {
        when (type) {
            0 -> {
                viewHolder.ticketsRemainingLayout.visibility = View.VISIBLE
                viewHolder.ticketsRemainingUsedLayout.visibility = View.GONE
                viewHolder.ticketsUsedLayout.visibility = View.GONE
            }
            1 -> {
                viewHolder.ticketsRemainingLayout.visibility = View.GONE
                viewHolder.ticketsRemainingUsedLayout.visibility = View.VISIBLE
                viewHolder.ticketsUsedLayout.visibility = View.GONE
            }
            2 -> {
                viewHolder.ticketsRemainingLayout.visibility = View.GONE
                viewHolder.ticketsRemainingUsedLayout.visibility = View.GONE
                viewHolder.ticketsUsedLayout.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Both layouts are wrapped in the same ViewHolderBooking, so the cast in onBindViewHolder
     * holds for either view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val booking: ViewHolderBooking
        if (viewType == 1) {
            val v: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_booking_empty, parent, false)
            booking = ViewHolderBooking(v)
        } else {
            val v: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_booking, parent, false)
            booking = ViewHolderBooking(v)
        }
        return booking
    }

    /**
     * Linear scan that returns the first booking with a matching id, or null when none matches.
     */
    fun getItem(id: String): Booking? {
        for (i in 0 until bookingList.size) {
            if (bookingList[i].id == id) {
                return bookingList[i]
            }
        }
        return null
    }

    /**
     * Removes only the first match. The list is refreshed even when no id matched.
     */
    fun removeItem(referenceId: String) {
        for (i in 0 until bookingList.size) {
            if (bookingList[i].id == referenceId) {
                bookingList.removeAt(i)
                break
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Only the first booking with the id is updated. If no id matches, nothing is written and no
     * refresh happens.
     */
    fun updatePeopleIn(bookingId: String, peopleIn: Int) {
        for (i in 0 until bookingList.size) {
            if (bookingList[i].id == bookingId) {
                val updateCallback =
                    object : Realm.Transaction {
                        override fun execute(realm: Realm) {
                            // The assignment runs inside the transaction that executeTransaction
                            // runs on this thread.
                            bookingList[i].peopleIn = peopleIn
                        }
                    }
                // getRealm() returning null makes the !! throw before any write.
                RealmManager.getRealm()!!
                    .executeTransaction(updateCallback)
                // A full refresh rebinds every row, so the new peopleIn shows at once.
                notifyDataSetChanged()
                break
            }
        }
    }

    /**
     * Looks up each row's views once when the holder is created, so rebinding a recycled row does
     * no further view lookups.
     */
    class ViewHolderBooking(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val bookingLayout: LinearLayout =
            itemView.findViewById(R.id.container)
        val ticketsRemainingLayout: LinearLayout =
            itemView.findViewById(R.id.layout_tickets_remaining)
        val ticketsRemainingUsedLayout: LinearLayout =
            itemView.findViewById(R.id.layout_tickets_remaining_used)
        val ticketsUsedLayout: LinearLayout =
            itemView.findViewById(R.id.layout_tickets_used)

        val userName: TextView = itemView.findViewById(R.id.text_ticker_holder_name)
        val ticketsNumber: TextView = itemView.findViewById(R.id.text_number_tickets)
        val ticketsNumberRemaining: TextView = itemView.findViewById(R.id.text_number_remaining)
        val ticketsNumberUsed: TextView = itemView.findViewById(R.id.text_number_tickets_used)
        /**
         * The only nullable view here, so the dob code can bind a row whose layout has no
         * date-of-birth field.
         */
        val ticketDob: TextView? = itemView.findViewById(R.id.text_dob)
        val ticketsImage: ImageView = itemView.findViewById(R.id.image_ticket)
        val ticketTickImage: ImageView = itemView.findViewById(R.id.image_ticket_tick)
    }
}
