package com.jaltetix.app.entry.network.sync

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.evernote.android.job.Job
import com.jaltetix.app.entry.BaseApplication
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.database.Booking
import com.jaltetix.app.entry.database.Event
import com.jaltetix.app.entry.database.TicketType
import com.jaltetix.app.entry.model.Bookings
import com.jaltetix.app.entry.model.SaleAccount
import com.jaltetix.app.entry.network.RestClient
import com.jaltetix.app.entry.utils.BusStop
import com.jaltetix.app.entry.utils.FixrPref
import com.jaltetix.app.entry.utils.Logger
import com.jaltetix.app.entry.utils.Utils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.realm.Realm
import io.realm.RealmResults
import java.io.IOException
import java.util.Locale
import org.greenrobot.eventbus.EventBus

/**
 * Sync job that syncs booking data
 */
class SyncJob : Job() {
    private var realm: Realm? = null
    private var ticketSold = 0
    private var nextList: String? = null
    private var isSyncAll = false
    private var currentCount = 0
    private var totalCount = 0

    /**
     * Delete all booking linked to an event, depending on Ticket Type settings
     *
     * @param eventId event id
     * @param deleteEvent true if need to delete the event
     * @param postResult true to post result to eventBus and display result to user
     * @param isEventDeleted true if the event to delete is "deleted", so we can delete any "dirty" booking, false otherwise
     */
    private fun deleteBookings(context: Context, realm: Realm, eventId: Int, deleteEvent: Boolean, postResult: Boolean, isEventDeleted: Boolean) {
        var localRealm = realm

        Logger.i("SyncAdapter", "delete Booking for event $eventId")
        // get realm instance

        // delete booking linked to this event depending on if the event was delete on admin or not
        if (localRealm.isClosed) {
            localRealm = Realm.getDefaultInstance()
        }
        try {
            // When the event was deleted on the admin, unuploaded (dirty) bookings are dropped
            // too. Otherwise they are kept so they can still be uploaded.
            localRealm.executeTransaction { transactionRealm ->
                var rows: RealmResults<Booking>? = null
                // If event is deleted, we need to delete all booking, event those who are not upload => dirty
                if (isEventDeleted) {
                    // all bookings linked to the event
                    rows = transactionRealm.where(Booking::class.java).equalTo("eventId", eventId).findAll()
                } else {
                    // all NON dirty bookings linked to this event
                    rows = transactionRealm.where(Booking::class.java).equalTo("eventId", eventId).and().equalTo("isDirty", false).findAll()
                }
                rows?.forEach { it.deleteFromRealm() }
            }
            // delete event if needed
            if (deleteEvent) {
                // Ticket types go before the event row so nothing remains tied to a missing event.
                deleteTicketType(eventId, localRealm)
                Logger.i("SyncAdapter", "delete Event $eventId")
                localRealm.executeTransaction { transactionRealm ->
                    val rows = transactionRealm.where(Event::class.java).equalTo("id", eventId).findFirst()
                    rows?.deleteFromRealm()
                }
            }
        } finally {
            // The local instance is closed before postResult is checked, so setBookingsDeleted
            // below gets a closed realm and must open its own.
            localRealm.close()
        }

        // continue the sync with the selected event, or inform user that there isn't any event (current)
        if (postResult) {
            // After a deleted event is removed, the selected event is re-synced from the web, or
            // the user is told no event remains.
            if (FixrPref.selectedEventId != 0) {
                setBookingsDeleted(context, FixrPref.selectedEventId, null, 0, localRealm)
            } else {
                EventBus.getDefault().postSticky(BusStop.EventNoLongerAvailableEvent())
                EventBus.getDefault().postSticky(BusStop.RefreshAnimationEvent(false))
                EventBus.getDefault().postSticky(BusStop.SyncFinishedEvent(true, isSyncAll, false))
            }
        }
    }

    private fun deleteTicketType(ticketTypeId: String, eventId: Int, realm: Realm) {
        val ticketType = realm.where(TicketType::class.java).equalTo("eventId", eventId).and().equalTo("ticketTypeId", ticketTypeId).findFirst()
        ticketType?.deleteFromRealm()
    }

    /**
     * Display an error message in toast
     *
     * @param context context
     */
    private fun displayError(context: Context) {
        if (Utils.isNetworkAvailable(context)) {
            EventBus.getDefault().post(BusStop.DisplayMessageEvent(context, R.string.message_generic_error))
        } else {
            EventBus.getDefault().post(BusStop.DisplayMessageEvent(context, R.string.message_no_internet))
        }
        EventBus.getDefault().post(BusStop.RefreshAnimationEvent(false))
        EventBus.getDefault().post(BusStop.SyncFinishedEvent(true, isSyncAll, false))
    }

    /**
     * Fetch the bookings data
     *
     * @param context context
     * @param eventId id of the current event
     */
    private fun getBookings(context: Context, eventId: Int, next: String?, ticketSold: Int) {
        Logger.i("SyncAdapter", "getBookings for event $eventId")
        currentCount = 0
        var offsetValue = 0
        if (next != null) {
            val uri = Uri.parse(next)
            // The offset is read from the next link and also used as the progress count. A next
            // link without an offset query parameter throws here.
            offsetValue = uri.getQueryParameter("offset")!!.toInt()
            currentCount = offsetValue
        }
        val restService = RestClient.getRestClient()
        val client = restService.getBookings(Utils.getAppBuildCode(context),
                (if (FixrPref.isStandardLogin) "Token " else "EventToken ") + FixrPref.authToken, eventId, 5000, offsetValue)

        try {
            val response = client.execute()

            // add bookings to db if response is successful
            if (response.isSuccessful) {
                insertBookings(response.body(), eventId, next, ticketSold)
            } else {
                if (Utils.isNetworkAvailable(context)) {
                    EventBus.getDefault().post(BusStop.DisplayMessageEvent(context, R.string.message_generic_error))
                }
                EventBus.getDefault().post(BusStop.RefreshAnimationEvent(false))
                EventBus.getDefault().post(BusStop.SyncFinishedEvent(true, isSyncAll, false))
            }
        } catch (e: IOException) {
            if (Utils.isNetworkAvailable(context)) {
                EventBus.getDefault().post(BusStop.DisplayMessageEvent(context, R.string.message_generic_error))
            }
            EventBus.getDefault().post(BusStop.RefreshAnimationEvent(false))
            EventBus.getDefault().post(BusStop.SyncFinishedEvent(true, isSyncAll, false))
        }

    }

    /**
     * Get all events and insert them in the DB
     *
     * @param context context
     */
    private fun getEvents(context: Context) {
        Logger.i("SyncAdapter", "getEvents")
        val gson = BaseApplication.instance.gson
        val salesAccount = gson.fromJson(FixrPref.selectedSaleAccount, SaleAccount::class.java)

        // prepare query
        val restService = RestClient.getRestClient()
        val client = restService.getEvents(Utils.getAppBuildCode(context),
                (if (FixrPref.isStandardLogin) "Token " else "EventToken ") + FixrPref.authToken, salesAccount.id)
        try {
            val response = client.execute()
            // if response is successful
            if (response.isSuccessful) {
                // nothing to process without a body
                val events = response.body() ?: return

                // if there is no events
                if (events.results == null || events.results!!.isEmpty()) {
                    // An empty list means the account has no current event: the selection and
                    // count are reset and every local event is marked deleted so it is purged
                    // after upload.
                    FixrPref.setTicketSold(0)
                    FixrPref.selectedEventId = 0
                    // update UI
                    EventBus.getDefault().postSticky(BusStop.UpdateProgressEvent(0, 0))
                    EventBus.getDefault().postSticky(BusStop.UpdateToolbarTitlesEvent(context.getString(R.string.header_toolbark_title), context.getString(R.string.header_toolbark_sub_title)))
                    // mark all events as deleted
                    realm!!.executeTransaction { transaction ->
                        val rows = transaction.where(Event::class.java).equalTo("salesAccount", salesAccount.id).findAll()
                        rows.forEach {
                            it.isDeleted = true
                            transaction.insertOrUpdate(it)
                        }
                    }
                    // then upload event deleted or dirty
                    uploadDeletedDirtyEvent(context, realm!!)
                    // display message
                    EventBus.getDefault().post(BusStop.DisplayMessageEvent(context, R.string.message_no_current_event))
                } else {
                    var currentEventTicketSold = 0
                    var ticketSold = 0
                    // select the first event if none is selected yet
                    if (FixrPref.selectedEventId == 0) {
                        // The first returned event becomes the default selection when none is
                        // saved.
                        FixrPref.selectedEventId = events.results!![0].id
                        ticketSold = events.results!![0].totalTickets
                    }
                    var isCurrentEventValid = false
                    var currentEventIndex = 0
                    // save each fetched event in DB
                    for (i in events.results!!.indices) {
                        val eventToSave = Event()

                        // set event information from the request
                        eventToSave.id = events.results!![i].id
                        eventToSave.name = events.results!![i].name
                        eventToSave.openingTimestamp = events.results!![i].openTime.toInt()
                        eventToSave.timeZone = events.results!![i].timezone
                        val venue = events.results!![i].venue
                        if (venue != null) {
                            eventToSave.venueId = venue.id
                            eventToSave.venueName = venue.name
                        }
                        eventToSave.ticketsSold = events.results!![i].totalTickets

                        // set default event information
                        eventToSave.salesAccount = salesAccount.id
                        eventToSave.isDeleted = false
                        // get the event in DB with id
                        val eventDB = realm!!.where(Event::class.java).equalTo("id", events.results!![i].id).findFirst()
                        // if the event is in DB, set the correct dirty value
                        if (eventDB != null) {
                            // The dirty flag is copied from the stored row because the upsert
                            // replaces the whole object, and a cleared flag would hide unuploaded
                            // bookings.
                            eventToSave.isDirty = eventDB.isDirty
                        } else {
                            eventToSave.isDirty = false
                        }
                        // check if the current event selectionned is in the request result
                        if (FixrPref.selectedEventId == events.results!![i].id) {
                            isCurrentEventValid = true
                            ticketSold = events.results!![i].totalTickets
                            currentEventIndex = i
                        }

                        // inserting event in DB
                        realm!!.executeTransaction { transactionRealm -> transactionRealm.insertOrUpdate(eventToSave) }
                    }
                    // if the current event selected is not in the request result, tell the user that the event is no longer available
                    if (!isCurrentEventValid) {
                        EventBus.getDefault().postSticky(BusStop.EventNoLongerAvailableEvent())
                        // the user is still on current event
                    } else {
                        // mark as deleted all events of the account opening before the first fetched event
                        realm!!.executeTransaction { transactionRealm ->
                            val rows = transactionRealm.where(Event::class.java).lessThan("openingTimestamp", events.results!![0].openTime.toInt()).and().equalTo("salesAccount", salesAccount.id).findAll()
                            rows.forEach {
                                it.isDeleted = true
                                transactionRealm.insertOrUpdate(it)
                            }
                        }

                        currentEventTicketSold = ticketSold

                        // present event name and ticket sold to user
                        val ticketsText = String.format(
                                Locale.ENGLISH,
                                context.getString(R.string.text_number_tickets_sold),
                                Integer.toString(currentEventTicketSold),
                                if (currentEventTicketSold != 1) context.getString(R.string.text_tickets) else context.getString(R.string.text_ticket))
                        EventBus.getDefault().postSticky(BusStop.UpdateToolbarTitlesEvent(events.results!![currentEventIndex].name, ticketsText))
                    }
                    // then upload event deleted or dirty
                    uploadDeletedDirtyEvent(context, realm!!)
                }
            } else {
                displayError(context)
            }
        } catch (e: IOException) {
            displayError(context)
        }

    }

    private fun getTicketType(context: Context, eventId: Int) {
        val restService = RestClient.getRestClient()
        val client = restService.getTicketType(Utils.getAppBuildCode(context),
                (if (FixrPref.isStandardLogin) "Token " else "EventToken ") + FixrPref.authToken,
                eventId, 5000, 0)
        try {
            val result = client.execute()
            if (result.isSuccessful) {
                realm!!.executeTransaction { transaction ->

                    val dbList = transaction.where(TicketType::class.java).equalTo("eventId", eventId).findAll()
                    // This guard has no effect, because a realm passed into its own transaction is
                    // open.
                    var localRealm: Realm = transaction
                    if (localRealm.isClosed) {
                        localRealm = Realm.getDefaultInstance()
                    }

                    val idList = ArrayList<String>()
                    dbList?.forEach { idList.add(it.ticketTypeId) }


                    val webList = result.body()
                    if (webList != null && webList.ticketTypeList != null && webList.ticketTypeList!!.size > 0) {
                        // keep only the ids that are no longer returned by the web
                        for (webTicketType in webList.ticketTypeList!!) {
                            val iterator = idList.iterator()
                            while (iterator.hasNext()) {
                                if (webTicketType.id == iterator.next()) {
                                    iterator.remove()
                                }
                            }
                        }
                        for (id in idList) {
                            deleteTicketType(id, eventId, localRealm)
                        }
                        for (i in webList.ticketTypeList!!.indices) {
                            val ticketType = webList.ticketTypeList!![i]
                            var ticketTypeToSave = localRealm.where(TicketType::class.java).equalTo("eventId", eventId).and().equalTo("ticketTypeId", ticketType.id).findFirst()
                            // init object if not found
                            if (ticketTypeToSave == null) {
                                ticketTypeToSave = TicketType()
                                // New ticket types start selected. Existing ones keep the user's
                                // selection because the stored row is updated in place.
                                ticketTypeToSave.isSelected = true
                                ticketTypeToSave.ticketTypeId = ticketType.id
                            }
                            // update object info
                            ticketTypeToSave.ticketTypeName = ticketType.name
                            ticketTypeToSave.ticketTypeLastEntry = ticketType.lastEntry.toDouble()
                            ticketTypeToSave.eventId = eventId
                            ticketTypeToSave.categoryName = ticketType.categoryName
                            // save to db
                            localRealm.insertOrUpdate(ticketTypeToSave)
                        }
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Insert the booking into realm
     *
     * @param bookings booking to modify into Realm object
     * @param eventId id of the current event
     * @param next next url to fetch
     * @param ticketSold ticket sold value
     */
    private fun insertBookings(bookings: Bookings?, eventId: Int, next: String?, ticketSold: Int) {
        nextList = next
        this.ticketSold = ticketSold
        if (bookings?.results != null) {
            Logger.i("Data", "Data in object")
            totalCount = bookings.count
            try {
                var localRealm: Realm = realm!!
                if (localRealm.isClosed) {
                    // The transaction runs on the re-opened instance when the shared one was
                    // closed, and the finally block closes whichever instance the field then
                    // holds.
                    realm = Realm.getDefaultInstance()
                }
                realm!!.executeTransaction { transactionRealm ->
                    nextList = if (!TextUtils.isEmpty(bookings.next)) bookings.next else null
                    // Adds this page's sold count to the total carried in from earlier pages, so
                    // after the last page it holds the sum over every page fetched in this run.
                    this.ticketSold += bookings.metadata!!.ticketSold
                    localRealm = transactionRealm
                    val bookingList = ArrayList<Booking>()
                    for (webBooking in bookings.results!!) {
                        val booking = Booking()

                        booking.id = webBooking.referenceId
                        booking.ticketCount = webBooking.ticketCount
                        booking.price = webBooking.price
                        booking.ticketCurrency = webBooking.currency

                        // Names are title-cased per word only at the start: "mARY ann" becomes
                        // "Mary ann". An empty name or a one-character name is kept as it is. A
                        // null name throws on the non-null assertion.
                        booking.firstName = if (webBooking.firstName == "") webBooking.firstName else if (webBooking.firstName!!.length > 1) webBooking.firstName!!.lowercase(Locale.ROOT).substring(0, 1).uppercase(Locale.ROOT) + webBooking.firstName!!.lowercase(Locale.ROOT).substring(1) else webBooking.firstName
                        booking.lastName = if (webBooking.lastName == "") webBooking.lastName else if (webBooking.lastName!!.length > 1) webBooking.lastName!!.lowercase(Locale.ROOT).substring(0, 1).uppercase(Locale.ROOT) + webBooking.lastName!!.lowercase(Locale.ROOT).substring(1) else webBooking.lastName
                        booking.entryStatus = webBooking.entryStatus
                        booking.ticketState = webBooking.state
                        booking.peopleIn = webBooking.peopleIn
                        booking.ticketName = webBooking.ticketName
                        booking.ticketTypeTypeId = webBooking.ticketTypeTypeId
                        booking.ticketTypeId = webBooking.ticketTypeId
                        booking.ticketTypeCategoryName = webBooking.ticketTypeCategoryName
                        booking.ticketDescription = ""
                        booking.isDirty = false
                        booking.isDeleted = false
                        booking.eventId = eventId
                        booking.dob = webBooking.dob
                        booking.ticketCount = webBooking.ticketCount
                        booking.bookingFee = webBooking.bookingFee
                        booking.entryTime = webBooking.timeIn
                        booking.ticketMinSpend = webBooking.minimumSpend
                        booking.lastEntryTime = webBooking.lastEntry
                        // A booking counts as fully used only when the admitted count equals the
                        // ticket count exactly, so 2 of 3 people in is not fully used.
                        booking.isFullyUsed = webBooking.peopleIn == webBooking.ticketCount


                        bookingList.add(booking)
                    }
                    try {
                        localRealm.insertOrUpdate(bookingList)
                        // Deleted-marked bookings are purged only once the last page is stored.
                        // Every page upserts by id and clears isDeleted, so bookings still on the
                        // server survive and only those the server no longer returned are removed.
                        if (nextList == null) {
                            val rows = localRealm.where(Booking::class.java).equalTo("eventId", eventId).equalTo("isDeleted", true).findAll()
                            rows?.deleteAllFromRealm()
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                    EventBus.getDefault().post(BusStop.UpdateProgressEvent(totalCount, currentCount))

                    EventBus.getDefault().post(BusStop.UpdateProgressEvent(totalCount, currentCount))
                }
            } finally {
                // Closing the shared field here leaves it closed for later steps, so those steps
                // test isClosed and open a default instance.
                realm?.close()
            }
        } else {
            nextList = null
            FixrPref.setTicketSold(this.ticketSold)
            EventBus.getDefault().postSticky(BusStop.RefreshAnimationEvent(false))
            EventBus.getDefault().postSticky(BusStop.SyncFinishedEvent(true, isSyncAll, true))
        }

        // check if there is a next list page
        if (nextList == null) {
            // save the first validation result for ticket sold
            EventBus.getDefault().postSticky(BusStop.RefreshAnimationEvent(false))
            FixrPref.setTicketSold(this.ticketSold)
            EventBus.getDefault().postSticky(BusStop.SyncFinishedEvent(true, isSyncAll, true))
            EventBus.getDefault().postSticky(BusStop.UpdateProgressEvent(totalCount, currentCount))
        } else {
            Logger.i("Data", "Next")
            // The context property is the job's own context, asserted non-null since the caller's
            // context isn't passed here.
            getBookings(context!!, eventId, nextList, this.ticketSold)
        }
    }

    /**
     * Set all bookings linked to the current event as delete. Have no effect on bookings that are modified
     *
     * @param context context
     * @param eventId id of the current event
     * @param next next url to fetch
     * @param ticketSold ticket sold
     * @param realm realm instance
     */
    private fun setBookingsDeleted(context: Context, eventId: Int, next: String?, ticketSold: Int, realm: Realm) {
        var localRealm = realm
        if (localRealm.isClosed) {
            localRealm = Realm.getDefaultInstance()
        }

        try {
            localRealm.executeTransaction { transaction ->
                // get bookings who are NOT dirty linked to this event
                val results = transaction.where(Booking::class.java).equalTo("eventId", eventId).equalTo("isDirty", false).findAll()
                if (results != null) {
                    // set them all as deleted
                    results.forEach { booking -> booking.isDeleted = true }
                    // save them in DB
                    transaction.insertOrUpdate(results)
                    Logger.i("SyncAdapter", "setBookingsDeleted")
                }
            }
        } finally {
            localRealm.close()
        }

        // fetch all bookings from web
        getBookings(context, eventId, next, ticketSold)
    }

    /**
     * Set the event dirty flag to true/false depending if the event got bookings linked to it
     *
     * @param eventId id of the current event
     * @param realm realm instance
     */
    private fun setEventDirtyFlag(eventId: Int, realm: Realm) {
        var localRealm = realm
        if (localRealm.isClosed) {
            localRealm = Realm.getDefaultInstance()
        }
        try {
            localRealm.executeTransaction { transaction ->
                // get all booking linked to this event that are dirty
                val dirtyBookings = transaction.where(Booking::class.java).equalTo("eventId", eventId).and().equalTo("isDirty", true).findAll()
                val realmEvent = transaction.where(Event::class.java).equalTo("id", eventId).findFirst()
                // if any booking found
                if (!dirtyBookings.isNullOrEmpty()) {
                    // if the event is found
                    if (realmEvent != null) {
                        // set the event as dirty
                        realmEvent.isDirty = true
                        transaction.insertOrUpdate(realmEvent)
                    }
                } else {
                    // if no booking found
                    if (realmEvent != null) {
                        // set the event as not dirty
                        realmEvent.isDirty = false
                        transaction.insertOrUpdate(realmEvent)
                    }
                }
            }
        } finally {
            localRealm.close()
        }
    }

    /**
     * Process to sync with web
     *
     * @param context context
     * @param isSilent true to not display anything
     */
    private fun syncAll(context: Context, isSilent: Boolean) {
        // A silent sync does not post the refresh animation at the start, and it marks the run as
        // not user-started in the events posted when the sync finishes.
        isSyncAll = !isSilent

        if (isSyncAll) {
            EventBus.getDefault().postSticky(BusStop.RefreshAnimationEvent(true))
        }
        if (FixrPref.isLoggedIn) {
            getEvents(context)
        } else {
            EventBus.getDefault().postSticky(BusStop.RefreshAnimationEvent(false))
        }
    }

    /**
     * Upload the bookings who had a modification
     *
     * @param context context
     * @param realm realm instance
     * @param eventId id of the current event
     * @param isEventDeleted true if the current event is deleted, use to find correctly dirty bookings
     * @param postResult true to display result to user
     */
    private fun uploadBookings(context: Context, realm: Realm, eventId: Int, isEventDeleted: Boolean, postResult: Boolean) {
        var localRealm = Realm.getDefaultInstance()
        // find all dirty bookings linked to this event
        val results = localRealm.copyFromRealm(localRealm.where(Booking::class.java).equalTo("eventId", eventId).and().equalTo("isDirty", true).findAll())
        localRealm.close()
        if (results != null) {
            // for each booking
            for (i in results.indices) {
                val isLastItem = i == results.size - 1
                // escape null
                if (results[i] != null) {
                    val dataMap = HashMap<String, Any?>()
                    dataMap["people_in"] = results[i].peopleIn
                    // A dirty booking with no entry time throws here, and onRunJob then reports
                    // failure.
                    dataMap["time_in"] = results[i].entryTime!!
                    dataMap["entry_status"] = results[i].entryStatus
                    dataMap["online"] = false
                    dataMap["device_id"] = FixrPref.uniqueId
                    val restService = RestClient.getRestClient()
                    val response = restService.updateBookings(Utils.getAppBuildCode(context),
                            (if (FixrPref.isStandardLogin) "Token " else "EventToken ") + FixrPref.authToken, eventId, results[i].id!!, dataMap)

                    // Execute the request synchronously
                    val id = results[i].id
                    // try to upload the modification
                    try {
                        // save request
                        val result = response.execute()
                        // if successful OR 409 => booking to upload already exist
                        if (result.isSuccessful || result.code() == 409) {
                            // open a new realm instance
                            var newRealm = Realm.getDefaultInstance()
                            try {
                                // A separate instance is opened because the passed realm may have
                                // been closed by an earlier step in the chain.
                                newRealm.executeTransaction { transaction ->
                                    // find the booking (id and dirty)
                                    val rows = transaction.where(Booking::class.java).equalTo("id", id).and().equalTo("isDirty", true).findFirst()
                                    // if found
                                    if (rows != null) {
                                        rows.isDirty = false // unmark as dirty
                                        transaction.insertOrUpdate(rows) // update in DB
                                    }
                                }
                            } finally {
                                newRealm.close()
                            }
                            // if last dirty booking => upload process done
                            if (isLastItem) {
                                // if the event with these bookings is deleted on the admin
                                // we need to force delete it + all bookings linked to it since they are save on phone only
                                if (isEventDeleted) {
                                    deleteBookings(context, realm, eventId, true, postResult, false)
                                } else if (postResult) {
                                    // if a selection event is currently available => continue the sync with this one
                                    if (FixrPref.selectedEventId != 0) {
                                        setBookingsDeleted(context, FixrPref.selectedEventId, null, 0, realm)
                                    } else {
                                        // if no current event =? tell user that sync is done though
                                        EventBus.getDefault().postSticky(BusStop.RefreshAnimationEvent(false))
                                        EventBus.getDefault().postSticky(BusStop.SyncFinishedEvent(true, isSyncAll, false))
                                    }
                                }
                            }
                            // if not successful and not 409
                        } else if (result.code() == 401 || result.code() == 403) {

                            if (isLastItem) {
                                deleteBookings(context, realm, eventId, true, postResult, true)
                            }
                        } else {
                            EventBus.getDefault().post(BusStop.RefreshAnimationEvent(false))
                            EventBus.getDefault().post(BusStop.SyncFinishedEvent(true, isSyncAll, false))
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        EventBus.getDefault().post(BusStop.RefreshAnimationEvent(false))
                        EventBus.getDefault().post(BusStop.SyncFinishedEvent(true, isSyncAll, false))
                    }

                }
            }
            // Runs after the uploads so the event stays dirty only if some booking failed to
            // upload.
            setEventDirtyFlag(eventId, realm)
            // With no dirty bookings the loop never reaches a last item, so the chain must be
            // continued here.
            if (results.size == 0) {
                if (isEventDeleted) {
                    deleteBookings(context, realm, eventId, true, postResult, false)
                } else if (postResult) {
                    if (FixrPref.selectedEventId != 0) {
                        setBookingsDeleted(context, FixrPref.selectedEventId, null, 0, realm)
                    } else {
                        // if no current event =? tell user that sync is done though
                        EventBus.getDefault().postSticky(BusStop.RefreshAnimationEvent(false))
                        EventBus.getDefault().postSticky(BusStop.SyncFinishedEvent(true, isSyncAll, false))
                    }
                }
            }
        } else {
            setEventDirtyFlag(eventId, realm)
        }
    }

    /**
     * Process to upload all dirty event and delete if needed
     *
     * @param context context
     * @param realm realm instance to use
     */
    private fun uploadDeletedDirtyEvent(context: Context, realm: Realm) {
        this.realm = realm

        val gson = BaseApplication.instance.gson
        val salesAccount = gson.fromJson(FixrPref.selectedSaleAccount, SaleAccount::class.java)
        // find all deleted or dirty events of the sales account
        val deletedOrDirtyEvents = this.realm!!.where(Event::class.java).equalTo("salesAccount", salesAccount.id).and().equalTo("isDeleted", true).or().equalTo("isDirty", true).findAll()
        if (FixrPref.selectedEventId != 0) {
            //Fetching TicketTypeInfo for updated events in the background
            getTicketType(context, FixrPref.selectedEventId)
        }
        var localRealm = this.realm
        if (localRealm!!.isClosed) {
            localRealm = Realm.getDefaultInstance()
            this.realm = localRealm
        }


        // Copies are detached, so the uploads below can close realm instances without making these
        // objects invalid.
        val eventsToPost = localRealm.copyFromRealm(deletedOrDirtyEvents)
        if (eventsToPost != null) {
            if (eventsToPost.size == 0) {
                if (FixrPref.selectedEventId != 0) {
                    setBookingsDeleted(context, FixrPref.selectedEventId, null, 0, this.realm!!)
                } else {
                    EventBus.getDefault().postSticky(BusStop.RefreshAnimationEvent(false))
                    EventBus.getDefault().postSticky(BusStop.SyncFinishedEvent(true, isSyncAll, false))
                }
            } else {
                for (i in eventsToPost.indices) {
                    if (eventsToPost[i] != null) {
                        // Only the last event posts the result, so the user is told once, after
                        // the final event is processed.
                        uploadBookings(context, this.realm!!, eventsToPost[i].id, eventsToPost[i].isDeleted, i == eventsToPost.size - 1)
                    }
                }
            }
        }
    }

    override fun onRunJob(params: Params): Result {

        // get params from request
        isSyncAll = params.extras.getBoolean("isSyncAll", false)
        val eventId = params.extras.getInt("eventId", 0)

        // get if it's a sync all or just check to know if need to be deleted from local DB
        val isDirtyCall = params.extras.getBoolean("isDirtyCall", false)

        val localRealm = Realm.getDefaultInstance()
        // The shared field is set so the chained steps reuse this instance. Each step re-opens it
        // if an earlier step closed it.
        realm = localRealm
        try {
            if (isDirtyCall) { // if it's a dirty call
                // set the event dirty if needed
                setEventDirtyFlag(eventId, localRealm)
            } else {
                // else whole sync
                syncAll(context!!, isSyncAll)
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            // Any exception in the chain is recorded and the job returns FAILURE, so the
            // scheduling library may run it again.
            return Result.FAILURE
        } finally {
            // Steps that end the chain early leave this instance open.
            localRealm.close()
        }

        Logger.i("sync-job", "Sync finish")
        return Result.SUCCESS
    }

    private fun deleteTicketType(eventId: Int, realm: Realm) {
        Logger.i("SyncAdapter", "delete Ticket type for event $eventId")
        // delete ticket type
        realm.executeTransaction { transactionRealm ->
            transactionRealm.where(TicketType::class.java).equalTo("eventId", eventId).findAll()?.deleteAllFromRealm()
        }
    }
}
