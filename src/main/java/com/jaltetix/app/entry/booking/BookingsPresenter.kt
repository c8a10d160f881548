/*
 * Presents the bookings of the event chosen in FixrPref.selectedEventId by reading ticket types
 * and bookings from Realm and pushing counts, lists and texts to the view. setTicketTypeList is
 * the main refresh path: it builds the ticket type rows with their people-in totals, then reloads
 * the cached selection through getSelectedTicketTypeList. It then optionally restarts the
 * last-entry countdown, asks the view to show the search, and posts the selected ids as sticky
 * events. searchDisplayQuery and updateTotalBookings both filter bookings by that cached
 * selection, so it must be loaded before they give filtered results. Every count leaves out
 * bookings in ticket state 9.
 */
package com.jaltetix.app.entry.booking

import android.os.CountDownTimer
import android.view.View
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.database.Booking
import com.jaltetix.app.entry.database.Event
import com.jaltetix.app.entry.database.RealmManager
import com.jaltetix.app.entry.database.TicketType
import com.jaltetix.app.entry.utils.BusStop.LoadTicketTypeListProcessedEvent
import com.jaltetix.app.entry.utils.BusStop.LoadTicketTypeListRemainingEvent
import com.jaltetix.app.entry.utils.FixrPref
import com.jaltetix.app.entry.utils.Utils
import io.realm.Case
import io.realm.RealmResults
import io.realm.Sort
import org.greenrobot.eventbus.EventBus
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Every query reads RealmManager.realm and FixrPref.selectedEventId when it runs, so results
 * follow whichever event is selected at that moment.
 */
class BookingsPresenter(
        val mBookingsView: BookingContract.BookingsView
) : BookingContract.BookingsPresenter {


    /**
     * Holds detached copies of the selected ticket types and is null until the first load.
     * searchDisplayQuery and updateTotalBookings treat null or empty as no ticket type filter.
     */
    override var currentSelectedTicketTypeList: List<TicketType>? = null
    /**
     * Reset and recounted by both getSelectedTicketTypeList and setTicketTypeList, so it always
     * reflects the most recent of the two.
     */
    override var ticketTypeCount: Int = 0
    /**
     * Both totals are written only by the transaction block in updateTotalBookings. For example,
     * one admitted booking of 4 tickets with 3 people in, plus one booking of 2 tickets with 0 in,
     * gives processed 3 and remaining 6 - 3 = 3.
     */
    override var totalProcessed = 0
    override var totalRemaining = 0

    /**
     * A null or empty value makes searchDisplayQuery show the no-search state instead of running a
     * query.
     */
    override var currentSearchText: String? = null

    /**
     * Kept so that at most one countdown updates the last entry text at a time.
     */
    private var runningTimer: CountDownTimer? = null

    init {
        mBookingsView.setPresenter(this)
    }

    /**
     * Loads the event's selected ticket types sorted by name and gives each one its non-cancelled
     * ticket total. It then updates the view's type count and replaces the cached selection with
     * the result, which is never null, but empty when nothing is selected.
     */
    override fun getSelectedTicketTypeList(): List<TicketType> {
        val realm = RealmManager.realm
        val selectedTicketTypeList: RealmResults<TicketType>? = realm!!.where(TicketType::class.java)
                .equalTo("eventId", FixrPref.selectedEventId)
                .and()
                .equalTo("isSelected", true)
                .sort("ticketTypeName", Sort.ASCENDING)
                .findAll()

        var currentSelectedTicketTypeList: List<TicketType> = ArrayList()

        ticketTypeCount = 0
        if (selectedTicketTypeList != null) {
            // copyFromRealm returns unmanaged objects, so count can be set below without a write
            // transaction, which Realm requires for managed objects.
            currentSelectedTicketTypeList = realm.copyFromRealm(selectedTicketTypeList)
            for (ticketType in currentSelectedTicketTypeList) {
                if (ticketType.isSelected) {
                    ticketTypeCount += 1
                }
                ticketType.count = getSumTicketsForTicketType(ticketType.ticketTypeId)
            }
        }
        mBookingsView.setNumberTicketTypeTextView(ticketTypeCount.toString())
        this.currentSelectedTicketTypeList = currentSelectedTicketTypeList

        return this.currentSelectedTicketTypeList!!
    }


    /**
     * Realm's sum returns 0 when no booking matches, and toInt drops any fraction of the returned
     * Number.
     */
    fun getSumTicketsForTicketType(ticketTypeId: String): Int {
        val realm = RealmManager.realm!!
        // The id "0" stands for all ticket types together, so its sum covers every booking of the
        // event but the cancelled ones (ticket state 9), as every count in this class.
        return if (ticketTypeId != "0") {
            realm.where(Booking::class.java)
                    .equalTo("eventId", FixrPref.selectedEventId)
                    .and()
                    .equalTo("ticketTypeId", ticketTypeId)
                    .and()
                    .notEqualTo("ticketState", 9)
                    .sum("ticketCount").toInt()

        } else {
            realm.where(Booking::class.java)
                    .equalTo("eventId", FixrPref.selectedEventId)
                    .and()
                    .notEqualTo("ticketState", 9)
                    .sum("ticketCount").toInt()
        }
    }

    /**
     * Returns the largest ticketTypeLastEntry, a value in seconds, as the caller's multiplication
     * by 1000 shows. For entries 3600.0 and 7200.0 the result is 7200.0. An empty list returns
     * 0.0, which puts the end time in the past and so shows the ended text.
     */
    fun getTicketTypeLatestLastEntryTime(currentSelectedTicketTypes: List<TicketType>): Double {
        var latestEntryTime = 0.0

        for (i in currentSelectedTicketTypes.indices) {
            if (currentSelectedTicketTypes[i].ticketTypeLastEntry > latestEntryTime) {
                latestEntryTime = currentSelectedTicketTypes[i].ticketTypeLastEntry
            }
        }

        return latestEntryTime

    }

    /**
     * Runs the current search over the event's non-cancelled bookings, narrowed by the cached
     * ticket type selection. It hands detached, sorted results to the search adapter and shows the
     * no-content state when nothing matches.
     */
    override fun searchDisplayQuery() {

        val searchText = currentSearchText

        if (searchText != null && currentSearchText != "") {
            var results : List<Booking> = ArrayList()
            // An event id of 0 skips the query, so results stay empty and the no-content branch
            // below runs.
            if (FixrPref.selectedEventId != 0) {

                val eventId = FixrPref.selectedEventId
                val realm = RealmManager.realm
                var allBookings = realm!!.where(Booking::class.java)
                        .equalTo("eventId", eventId)
                        .and()
                        .notEqualTo("ticketState", 9)
                        .findAll()

                if (currentSelectedTicketTypeList?.isNotEmpty() == true) {
                    // Narrowing by ticket type happens only when at least one type is cached as
                    // selected; otherwise all types are searched.
                    allBookings = Utils.getTicketTypeQuery(allBookings, currentSelectedTicketTypeList!!)
                }

                val query = allBookings.where()

                // Splits on single spaces and drops only trailing empty pieces, so "ann 12" gives
                // two words. An empty piece between two spaces becomes the pattern "**", which
                // matches any value.
                val searchWords : Array<String> = currentSearchText!!.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                // Each word must match the first or the last name or the reference, and all the
                // words must match.
                for (word in searchWords) {
                    query.beginGroup()
                    // The asterisks are Realm wildcards, so a word matches anywhere inside the
                    // first name, the last name or the booking id, ignoring case.
                    query.like("firstName", "*$word*", Case.INSENSITIVE).or().like("lastName", "*$word*", Case.INSENSITIVE).or().like("id", "*$word*", Case.INSENSITIVE)
                    query.endGroup()
                    if (word != searchWords.last()) {
                        query.and()
                    }
                }

                // The sort field follows the user's name-order preference.
                if (FixrPref.isOrderByFirstName) {
                    query.sort("firstName", Sort.ASCENDING)
                } else {
                    query.sort("lastName", Sort.ASCENDING)
                }

                // Detached copies let listType be set below without a Realm write transaction.
                results = realm.copyFromRealm(query.findAll())

                if (results.isNotEmpty()) {
                    for (booking in results) {
                        booking.listType = 1
                    }
                }
            }

            // Empty results show the loading panel and the no-content text. The second flag says
            // whether a ticket type filter was active.
            if (results.isNotEmpty()) {
                mBookingsView.setSearchLoadingPanel(View.GONE)
            } else {
                mBookingsView.setSearchLoadingPanel(View.VISIBLE)
                mBookingsView.setNoContentTextView(true, currentSelectedTicketTypeList?.isNotEmpty() == true)
            }

            mBookingsView.setSearchAdapter(results)

        } else {
            // With no search text, the adapter is left as it was and only the no-content text is
            // switched off.
            mBookingsView.setNoContentTextView(false, false)
        }
    }

    /**
     * Shows how long is left until the latest last entry of the cached types. A past time shows
     * the ended text and hides the header. Under an hour starts a countdown that updates every 10
     * s. Under a day shows whole hours, and beyond that whole days, so 50 hours shows "2" with the
     * plural days text.
     */
    fun setTicketTypeLastEntryTime() {
        val realm = RealmManager.realm

        // The countdown of an earlier call stops before a new one starts.
        runningTimer?.cancel()

        // Without a matching event, or before a selection is cached, nothing is shown, but the old
        // timer has already been cancelled.
        val event = realm!!.where(Event::class.java).equalTo("id", FixrPref.selectedEventId).findFirst()
        val eventTimeZone: String?
        if (event != null) {
            eventTimeZone = event.timeZone

            if (currentSelectedTicketTypeList != null) {
                val endTime = Calendar.getInstance()
                val currentTime = Calendar.getInstance()

                val currentSelectedTicketTypes = currentSelectedTicketTypeList!!
                // The seconds value is truncated by toLong before it is scaled to milliseconds.
                endTime.timeInMillis = this.getTicketTypeLatestLastEntryTime(currentSelectedTicketTypes).toLong() * 1000

                // Set the timezone to the event's
                if (eventTimeZone != null) {
                    endTime.timeZone = TimeZone.getTimeZone(eventTimeZone)
                }

                // Difference in milliseconds; it is negative once the last entry time has passed.
                val timeDiff = endTime.timeInMillis - currentTime.timeInMillis

                val endTimeFormat = SimpleDateFormat("mm'm 'ss's'", Locale.ENGLISH)

                // The format reads a duration, so it takes no zone offset
                endTimeFormat.timeZone = TimeZone.getTimeZone("UTC")

                // 60 × 60 × 1000 = 3,600,000 ms, one hour.
                if (timeDiff < 60L * 60L * 1000L) {
                    if (timeDiff < 0) {

                        mBookingsView.setLastEntryText(R.string.text_last_entry_time_ended)
                        mBookingsView.setLastEntryHeaderVisibility(View.GONE)

                    } else {
                        mBookingsView.setLastEntryHeaderVisibility(View.VISIBLE)

                        // The first argument of CountDownTimer is the duration left until last
                        // entry.
                        runningTimer = object : CountDownTimer(timeDiff, 10000L) {
                            override fun onTick(millisUntilFinished: Long) {

                                // The milliseconds left are written into the Calendar and
                                // formatted as minutes and seconds, so 125000 ms shows as "02m
                                // 05s". Values of an hour or more wrap the minutes field.
                                endTime.timeInMillis = millisUntilFinished
                                mBookingsView.setLastEntryText(endTimeFormat.format(endTime.time))

                            }

                            override fun onFinish() {
                                mBookingsView.setLastEntryText(R.string.text_last_entry_time_ended)
                                mBookingsView.setLastEntryHeaderVisibility(View.GONE)
                            }
                        }
                        // The timer is stored before it starts so that the next call to this
                        // method can cancel it.
                        runningTimer!!.start()
                    }
                } else {

                    mBookingsView.setLastEntryHeaderVisibility(View.VISIBLE)

                    // Long divided by Float gives a fractional day count, so 36 hours gives 1.5
                    // days.
                    val days = timeDiff / (24.0f * 60.0f * 60.0f * 1000.0f)

                    if (days < 1) {
                        val hours = timeDiff / (60.0f * 60.0f * 1000.0f)

                        if (hours < 1) {

                            runningTimer = object : CountDownTimer(timeDiff, 10000L) {
                                override fun onTick(millisUntilFinished: Long) {

                                    endTime.timeInMillis = millisUntilFinished
                                    mBookingsView.setLastEntryText(endTimeFormat.format(endTime.time))

                                }

                                override fun onFinish() {
                                    mBookingsView.setLastEntryText(R.string.text_last_entry_time_ended)
                                    mBookingsView.setLastEntryHeaderVisibility(View.GONE)
                                }
                            }
                            runningTimer!!.start()

                        } else {
                            // toInt truncates, so 23.9 hours shows 23 and 1.5 hours takes the
                            // singular string.
                            val hoursInt = hours.toInt()
                            if (hoursInt == 1) {
                                mBookingsView.setLastEntryText(R.string.text_hour_left, hoursInt.toString())
                            } else {
                                mBookingsView.setLastEntryText(R.string.text_hours_left, hoursInt.toString())
                            }
                        }
                    } else {
                        // Truncation means anything from 24 up to just under 48 hours uses the
                        // singular day text.
                        val daysInt = days.toInt()
                        if (daysInt == 1) {
                            mBookingsView.setLastEntryText(R.string.text_day_left, daysInt.toString())
                        } else {
                            mBookingsView.setLastEntryText(R.string.text_days_left, daysInt.toString())
                        }
                    }
                }
            }

        }
    }

    /**
     * Rebuilds the ticket type rows and the cached selection for the selected event, then
     * refreshes what depends on them. Passing false leaves any running countdown untouched.
     */
    override fun setTicketTypeList(updateLastEntryTime: Boolean) {
        val realm = RealmManager.realm!!
        // These rows use the model TicketType, a separate class from the Realm TicketType, filled
        // field by field below.
        val selectedTicketTypeList = ArrayList<com.jaltetix.app.entry.model.TicketType>()
        ticketTypeCount = 0

        val realmTicketTypeList = realm.where(TicketType::class.java)
                .equalTo("eventId", FixrPref.selectedEventId)
                .findAll()

        if (realmTicketTypeList != null) {
            val ticketTypes = realm.copyFromRealm(realmTicketTypeList)
            for (ticketType in ticketTypes) {
                if (ticketType.isSelected) {
                    ticketTypeCount += 1
                }
                // count is set on every copied type, but only the selected ones become rows.
                ticketType.count = getSumTicketsForTicketType(ticketType.ticketTypeId)
                if (ticketType.isSelected) {
                    val ttype = com.jaltetix.app.entry.model.TicketType()
                    ttype.id = ticketType.ticketTypeId
                    ttype.name = ticketType.ticketTypeName
                    ttype.lastEntry = ticketType.ticketTypeLastEntry.toFloat()
                    ttype.isChecked = ticketType.isSelected
                    ttype.count = ticketType.count
                    selectedTicketTypeList.add(ttype)
                }
            }
        }

        mBookingsView.setNumberTicketTypeTextView(ticketTypeCount.toString())
        // Fills in each row's people-in total before the list reaches the adapter.
        setTicketTypeListView(selectedTicketTypeList)

        // Refreshes the cached selection and count before the last entry time, the search and
        // sticky events use it.
        currentSelectedTicketTypeList = getSelectedTicketTypeList()

        if (updateLastEntryTime) {
            setTicketTypeLastEntryTime()
        }
        // Runs after the cache refresh so that the search uses the new ticket type filter.
        mBookingsView.displaySearch()

    
        val ticketTypeIds = ArrayList<String>()
        // The list is not null here, because getSelectedTicketTypeList always returns a list.
        for (tt in currentSelectedTicketTypeList!!) 
        {
            ticketTypeIds.add(tt.ticketTypeId)
        }

        // Sticky events are kept by EventBus, so subscribers that register later still receive the
        // latest id list; each new post of the same class replaces the previous one.
        EventBus.getDefault().postSticky(LoadTicketTypeListProcessedEvent(ticketTypeIds))
        EventBus.getDefault().postSticky(LoadTicketTypeListRemainingEvent(ticketTypeIds))

    }

    /**
     * Sets each row's peopleIn, in place, to the summed peopleIn of its admitted (entryStatus 1),
     * non-cancelled bookings, then passes the list to the view.
     */
    fun setTicketTypeListView(ticketTypeList: List<com.jaltetix.app.entry.model.TicketType>) {

        val realm = RealmManager.realm

        for (i in ticketTypeList.indices) {

            ticketTypeList[i].peopleIn = realm!!.where(Booking::class.java)
                    .equalTo("eventId", FixrPref.selectedEventId)
                    .and()
                    .equalTo("ticketTypeId", ticketTypeList[i].id)
                    .and()
                    .equalTo("entryStatus", 1)
                    .and()
                    .notEqualTo("ticketState", 9)
                    .sum("peopleIn").toInt()

        }

        mBookingsView.setTicketTypeAdapter(ticketTypeList)
    }

    /**
     * Null gives 0. A single entry with id "0" already counts every booking of the event, so its
     * count is returned as it is. Otherwise the counts are added, so counts of 5 and 3 give 8.
     */
    override fun ticketTypeCountTotal(list: List<TicketType>?): Int {
        if (list == null) {
            return 0
        }

        if (list.size == 1 && list[0].ticketTypeId == "0") {
            return list[0].count
        }

        var sum = 0

        for (item in list) {
            sum += item.count
        }

        return sum
    }

    /**
     * Joins the names with ", ", so types A and B give "A, B"; a null or empty list gives "".
     */
    override fun ticketTypesName(list: List<TicketType>?): String {
        var result = ""

        if (list != null) {

            for (i in list.indices) {
                result = if (i == 0) {
                    list[i].ticketTypeName!!
                } else {
                    result + ", " + list[i].ticketTypeName
                }
            }

        }

        return result

    }


    /**
     * Recomputes the event totals and one ticket type's people-in count off the caller's thread.
     * It uses the eventId passed in rather than the preference, and updates the view only when the
     * writes have finished.
     */
    override fun updateTotalBookings(eventId: Int, ticketTypeId: String){

        val realm = RealmManager.realm!!
        // People admitted for the ticket type of this call
        var ticketTypePeopleIn = 0

        // The transaction block runs on a background Realm thread while the success callback runs
        // back on the caller's thread. The totals fields and this call's ticketTypePeopleIn are
        // written in the block and read in the callback, which is how the results get across.
        realm.executeTransactionAsync({
            // it is the Realm instance that belongs to the background transaction, so every query
            // in this block must go through it rather than through the outer realm.
            var allBookings = it.where(Booking::class.java)
                    .equalTo("eventId", eventId)
                    .and()
                    .notEqualTo("ticketState", 9)
                    .findAll()

            if (currentSelectedTicketTypeList?.isNotEmpty() == true) {
                allBookings = Utils.getTicketTypeQuery(allBookings, currentSelectedTicketTypeList!!)
            }

            // Update totalProcessed and totalRemaining
            totalProcessed = allBookings.where().equalTo("entryStatus", 1)
                    .findAll().sum("peopleIn").toInt()
            // Remaining is counted over all matching bookings, admitted or not, so people in on a
            // booking that is not admitted are also subtracted.
            totalRemaining = allBookings.sum("ticketCount").toInt() - allBookings.sum("peopleIn").toInt()

            // People in for the TicketTypeAdapter
            ticketTypePeopleIn = it.where(Booking::class.java)
                    .equalTo("eventId", eventId)
                    .and().equalTo("entryStatus", 1)
                    .and().notEqualTo("ticketState", 9)
                    .and().equalTo("ticketTypeId", ticketTypeId)
                    .sum("peopleIn").toInt()

        }, {

            // Make UI changes after database operations are complete
            if (mBookingsView.isActive()) {
                // The check guards against the success callback arriving after the view has
                // stopped being active.
                mBookingsView.setTabLayout()
                mBookingsView.setTicketPercentageAdmitted()
                mBookingsView.setTicketTypeAdapterPeopleIn(ticketTypeId, ticketTypePeopleIn)
            }
        })
    }


}
