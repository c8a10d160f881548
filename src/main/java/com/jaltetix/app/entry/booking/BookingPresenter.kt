/*
 * Resolves a booking reference to a Booking and records admissions against it. Lookups try the
 * local Realm store for the selected event first, then the server. Admits take one of two paths.
 * The online path sends the admit count and stores the server's answer. The offline path updates
 * the local row, marks it and its Event dirty, then pushes it. Unsuccessful admit responses go to
 * handleFailure, which updates the local row on HTTP 409, deletes it on 404, and otherwise reports
 * a network-dependent code. Results reach the view as numeric codes, list changes go out as
 * EventBus events, and the isUpdating flag blocks a second online admit while one is in flight.
 */
package com.jaltetix.app.entry.booking

import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.jaltetix.app.entry.BaseApplication
import com.jaltetix.app.entry.database.Booking
import com.jaltetix.app.entry.database.Event
import com.jaltetix.app.entry.database.RealmManager
import com.jaltetix.app.entry.database.TicketType
import com.jaltetix.app.entry.model.FailedBooking
import com.jaltetix.app.entry.network.RestCallback
import com.jaltetix.app.entry.network.RestClient
import com.jaltetix.app.entry.utils.BusStop
import com.jaltetix.app.entry.utils.FixrPref
import com.jaltetix.app.entry.utils.Utils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.realm.Realm
import java.util.Calendar
import java.util.HashMap
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Response
import com.jaltetix.app.entry.model.Booking as ModelBooking

/**
 * Bound to one view for its lifetime. The view receives this presenter during construction so it
 * can call back into it.
 */
class BookingPresenter(private val mBookingView: BookingContract.BookingView) :
    BookingContract.BookingPresenter {
    /**
     * True while an online admit request is outstanding. updateCurrentBooking ignores calls while
     * it is set, and both online callbacks clear it before doing anything else.
     */
    private var isUpdating = false

    init {
        mBookingView.setPresenter(this)
    }

    /**
     * Synchronous lookup on the shared Realm from RealmManager, matching both the reference as id
     * and the selected event id. A reference that belongs to another event therefore yields null.
     */
    fun checkBookingLocally(reference: String): Booking? {
        val realm = RealmManager.realm!!
        return realm.where(Booking::class.java)
            .equalTo("eventId", FixrPref.selectedEventId).and().equalTo("id", reference)
            .findFirst()
    }

    /**
     * Server lookup used when the reference is not stored locally. The view is put into loading
     * state first, and every branch below clears it before reporting. A found booking is copied
     * into a local row and returned with -1. No booking, or an HTTP 404 while online, also gives
     * -1 but with null. Other failures report 6 with network and 5 without.
     */
    fun checkOnlineTicket(reference: String) {
        mBookingView.setLoading(true)
        RestClient.getRestClient().getBooking(
            mBookingView.appBuildCode(),
            (if (FixrPref.isStandardLogin) "Token " else "EventToken ") + FixrPref.authToken,
            FixrPref.selectedEventId,
            reference
        ).enqueue(object : RestCallback<FailedBooking>(reference) {
            // Transport failure: the reported code depends only on whether the view sees network
            // availability, not on the throwable.
            public override fun onFailure(
                call: Call<FailedBooking>, t: Throwable
            ) {
                mBookingView.setLoading(false)
                if (mBookingView.isNetworkAvailable()) {
                    mBookingView.onGetBookingReferenceDone(null, 6)
                } else {
                    mBookingView.onGetBookingReferenceDone(
                        null,
                        5
                    )
                }
            }

            public override fun onResponse(
                call: Call<FailedBooking>, response: Response<FailedBooking>
            ) {
                if (response.isSuccessful) {
                    val failedBooking = response.body()
                    // A successful response without an inner booking is reported the same way as a
                    // reference that was not found.
                    if (failedBooking?.booking != null) {
                        var realm: Realm? = null
                        try {
                            // A default Realm instance is opened just for this write and is closed
                            // in finally, even if the transaction throws.
                            realm = Realm.getDefaultInstance()
                            realm.executeTransaction { transactionRealm: Realm ->
                                val local = Booking()
                                // The id is the server's referenceId, which is the value
                                // checkBookingLocally later matches against the reference.
                                local.id = failedBooking.booking!!.referenceId
                                local.ticketCount = failedBooking.booking!!.ticketCount
                                local.price = failedBooking.booking!!.price
                                local.ticketCurrency = failedBooking.booking!!.currency
                                local.firstName = failedBooking.booking!!.firstName
                                local.lastName = failedBooking.booking!!.lastName
                                local.entryStatus = failedBooking.booking!!.entryStatus
                                local.ticketState = failedBooking.booking!!.state
                                local.peopleIn = failedBooking.booking!!.peopleIn
                                local.entryTime = failedBooking.booking!!.timeIn
                                local.ticketName = failedBooking.booking!!.ticketName
                                local.ticketTypeCategoryName =
                                    failedBooking.booking!!.ticketTypeCategoryName
                                local.lastEntryTime = failedBooking.booking!!.lastEntry
                                local.dob = failedBooking.booking!!.dob
                                local.ticketDescription = ""
                                // Marked clean because the row was just read from the server. Only
                                // the offline admit path in updateCurrentBooking sets isDirty to
                                // true.
                                local.isDirty = false
                                local.eventId = failedBooking.booking!!.eventId
                                local.ticketTypeId = failedBooking.booking!!.ticketTypeId
                                local.ticketTypeTypeId = failedBooking.booking!!.ticketTypeTypeId
                                local.bookingFee = failedBooking.booking!!.bookingFee
                                local.ticketMinSpend = failedBooking.booking!!.minimumSpend
                                // Fully used when the admitted count equals the ticket count. For
                                // example, peopleIn 2 with ticketCount 2 gives true, and 1 of 2
                                // gives false.
                                local.isFullyUsed =
                                    (local.peopleIn == failedBooking.booking!!.ticketCount)
                                transactionRealm.insertOrUpdate(local)
                                // The view is notified inside the transaction, after the row is
                                // written but before the commit.
                                mBookingView.setLoading(false)
                                mBookingView.onGetBookingReferenceDone(local, -1)
                            }
                        } finally {
                            realm?.close()
                        }
                    } else {
                        mBookingView.setLoading(false)
                        mBookingView.onGetBookingReferenceDone(null, -1)
                    }
                } else {
                    // Error status: with network, 404 means the reference is unknown and gives
                    // null with -1, and any other status gives 6. Without network, the result is
                    // 5.
                    mBookingView.setLoading(false)
                    if (mBookingView.isNetworkAvailable()) {
                        if (response.code() == 404) {
                            mBookingView.onGetBookingReferenceDone(null, -1)
                        } else {
                            mBookingView.onGetBookingReferenceDone(null, 6)
                        }
                    } else {
                        mBookingView.onGetBookingReferenceDone(
                            null,
                            5
                        )
                    }
                }
            }
        })
    }

    /**
     * Null or empty input returns null with -1 at once. Online mode reports a local hit directly
     * and calls the server only on a miss. Offline mode reports whatever the local store holds,
     * possibly null, always with -1.
     */
    public override fun getBookingReference(entry: String?) {
        if (entry == null || entry == "") {
            mBookingView.onGetBookingReferenceDone(null, -1)
        } else if (FixrPref.isOnline) {
            val local = checkBookingLocally(entry)
            if (local == null) {
                checkOnlineTicket(entry)
            } else {
                mBookingView.onGetBookingReferenceDone(local, -1)
            }
        } else {
            mBookingView.onGetBookingReferenceDone(checkBookingLocally(entry), -1)
        }
    }

    /**
     * Handles an unsuccessful admit response. For 409, the error body is parsed as FailedBooking
     * and the local row for reference takes the server's entry state. For 404, the view gets 4
     * and, if a booking was supplied, its row is deleted and its removal is broadcast. Any other
     * status reports 6 with network, or 5 without, and only the latter passes the booking back.
     */
    fun handleFailure(error: Response<*>, currentBooking: Booking?, reference: String?) {
        if (error.code() == 409) {
            // Parsed with the app's shared Gson. If the result or its booking is null, nothing is
            // changed and the view is not notified.
            val errorJson = Utils.getJsonObjectFromResponse(error)
            val failedBooking = BaseApplication.instance.gson.fromJson(
                errorJson,
                FailedBooking::class.java
            )
            if (failedBooking?.booking != null) {
                var realm: Realm? = null
                try {
                    realm = Realm.getDefaultInstance()
                    realm.executeTransaction { transactionRealm: Realm ->
                        val local =
                            transactionRealm.where(Booking::class.java).equalTo("id", reference).findFirst()
                        // If no row matches, no view callback fires, yet the sync job and list
                        // event below still go out.
                        if (local != null) {
                            local.isDirty = false
                            local.ticketState = failedBooking.booking!!.state
                            local.peopleIn = failedBooking.booking!!.peopleIn
                            local.entryTime = failedBooking.booking!!.timeIn
                            local.lastEntryTime = failedBooking.booking!!.lastEntry
                            local.entryStatus = failedBooking.booking!!.entryStatus
                            local.isFullyUsed =
                                (local.peopleIn == failedBooking.booking!!.ticketCount)
                            transactionRealm.insertOrUpdate(local)

                            // Checked in order: the body's code field is tested before the booking
                            // state. A body code of 502 therefore gives 1 even when the state is
                            // 9.
                            if (failedBooking.code == 502) {
                                mBookingView.onProcessedFinish(
                                    1,
                                    local
                                )
                            } else if (failedBooking.booking!!.state == 9) {
                                mBookingView.onProcessedFinish(
                                    3,
                                    local
                                )
                            } else {
                                mBookingView.onProcessedFinish(
                                    2,
                                    local
                                )
                            }
                        }
                    }
                    // Runs after the transaction commits. currentBooking must be non-null here, as
                    // the !! requires. The job receives isDirtyCall and the booking's event id as
                    // extras.
                    val extras = PersistableBundleCompat()
                    extras.putBoolean("isDirtyCall", true)
                    extras.putInt("eventId", currentBooking!!.eventId)
                    JobRequest.Builder("sync-job").startNow().setExtras(extras).build()
                        .schedule()
                    // The list event carries the server's values, not the local row's, so its
                    // content does not depend on whether a local row matched.
                    EventBus.getDefault().post(
                        BusStop.UpdateListEvent(
                            failedBooking.booking!!.referenceId!!,
                            failedBooking.booking!!.state,
                            failedBooking.booking!!.peopleIn,
                            failedBooking.booking!!.ticketCount,
                            failedBooking.booking!!.lastEntry.toLong(),
                            failedBooking.booking!!.eventId,
                            failedBooking.booking!!.ticketTypeId
                        )
                    )
                } finally {
                    realm?.close()
                }
            }
        } else if (error.code() == 404) {
            // The view is told first, with no booking, before any local deletion.
            mBookingView.onProcessedFinish(4, null)
            if (currentBooking != null) {
                var realm: Realm? = null
                try {
                    realm = Realm.getDefaultInstance()
                    val extras = PersistableBundleCompat()
                    extras.putBoolean("isDirtyCall", true)
                    extras.putInt("eventId", currentBooking.eventId)
                    // Built from currentBooking, whose values are read before the row is
                    // deleted. The extra true flag marks the list entry as removed.
                    val updateListEvent =
                        BusStop.UpdateListEvent(
                            currentBooking.id!!,
                            currentBooking.entryStatus,
                            currentBooking.peopleIn,
                            currentBooking.ticketCount,
                            currentBooking.entryTime!!,
                            currentBooking.eventId,
                            true,
                            currentBooking.ticketTypeId
                        )
                    // Deletion matches reference. Both callers in this class pass
                    // currentBooking.id, so it targets the same row the event above describes.
                    realm.executeTransaction { transactionRealm: Realm ->
                        val bookings = transactionRealm.where(Booking::class.java).equalTo("id", reference)
                            .findFirst()
                        bookings?.deleteFromRealm()
                    }
                    // Scheduled after the delete has committed, and before the removal event is
                    // posted.
                    JobRequest.Builder("sync-job").startNow().setExtras(extras).build()
                        .schedule()
                    EventBus.getDefault().post(updateListEvent)
                } finally {
                    realm?.close()
                }
            }
        } else {
            // Statuses other than 409 and 404 end here. Only the no-network branch hands the
            // booking back to the view.
            if (mBookingView.isNetworkAvailable()) {
                mBookingView.onProcessedFinish(6, null)
            } else {
                mBookingView.onProcessedFinish(5, currentBooking)
            }
        }
    }


    /**
     * Linear scan that returns true on the first entry matching the id or on a wildcard entry. An
     * empty list returns false.
     */
    public override fun isPartOfTicketType(
        currentTicketTypes: List<TicketType>,
        bookingTicketTypeId: String
    ): Boolean {
        // A ticket type id of "0" accepts every booking
        for (i in 0..<currentTicketTypes.size) {
            if ((currentTicketTypes[i].ticketTypeId == bookingTicketTypeId) || currentTicketTypes[i].ticketTypeId == "0") {
                return true
            }
        }
        return false
    }

    /**
     * The only writer of isUpdating, called both before an online admit and from its callbacks.
     */
    fun setUpdating(updating: Boolean) {
        isUpdating = updating
    }

    /**
     * Builds a display label. Null types give an empty string, and a single type gives its name,
     * which must be non-null. An empty list gives fixed text, and several types give a
     * comma-separated list: names A, B and C give "A, B, C". A null name among several is appended
     * as the text null.
     */
    public override fun ticketTypesName(types: List<TicketType>?): String {
        var typesName = ""
        if (types != null) {
            if (types.size == 1) {
                typesName = types[0].ticketTypeName!!
            } else if (types.isEmpty()) {
                typesName = "no ticket type"
            } else {
                for (j in 0..<types.size) {
                    typesName += if ((j == 0)) types[j].ticketTypeName else ", " + types[j].ticketTypeName
                }
            }
        }
        return typesName
    }

    /**
     * Admits admitCount people on currentBooking. If the booking is null or an online admit is
     * pending, it only logs. Entry status and time are set first, then the request params are
     * built from them.
     */
    override fun updateCurrentBooking(
        currentBooking: Booking?,
        admitCount: Int,
        admitOffline: Boolean
    ) {
        if (currentBooking != null && !isUpdating) {
            var realm: Realm? = RealmManager.realm
            // Realm transactions cannot be nested. When the shared Realm is already in a
            // transaction, the fields are set directly within it.
            if (!realm!!.isInTransaction) {
                realm!!.executeTransaction { transactionRealm: Realm? ->
                    val cal = Calendar.getInstance()
                    currentBooking.entryStatus = 1
                    // Stored as epoch seconds: 1,700,000,123,456 ms becomes 1,700,000,123.
                    currentBooking.entryTime = cal.timeInMillis / 1000
                }
            } else {
                val cal = Calendar.getInstance()
                currentBooking.entryStatus = 1
                currentBooking.entryTime = cal.timeInMillis / 1000
            }
            // Shared by both paths. people_in and online are added per path, and device_id
            // identifies this device to the server.
            val params = HashMap<String, Any?>()
            params["time_in"] = currentBooking.entryTime!!
            params["entry_status"] = currentBooking.entryStatus
            params["device_id"] = FixrPref.uniqueId
            // This is the server-authoritative path, taken when the app is in online mode and the
            // caller does not ask to admit offline. It sends the admit count and adopts the
            // server's people_in. Otherwise the count is applied locally first and pushed
            // afterwards.
            if (FixrPref.isOnline && !admitOffline) {
                // Set before the request so that a repeated call is ignored until a callback
                // clears it.
                setUpdating(true)
                // Here people_in is the number to admit now. The offline path instead sends the
                // new running total.
                params["people_in"] = admitCount
                params["online"] = true
                mBookingView.onChangeAdmitLayout(true)
                val call: Call<ModelBooking> = RestClient.getRestClient().updateBookings(
                    mBookingView.appBuildCode(),
                    (if (FixrPref.isStandardLogin) "Token " else "EventToken ") + FixrPref.authToken,
                    currentBooking.eventId,
                    currentBooking.id!!,
                    params
                )
                call.enqueue(object : RestCallback<ModelBooking>(currentBooking.id!!) {
                    public override fun onResponse(
                        bookingCall: Call<ModelBooking>,
                        response: Response<ModelBooking>
                    ) {
                        // Cleared first so that every outcome below, including failures, unblocks
                        // the next admit.
                        setUpdating(false)
                        if (response.isSuccessful) {
                            val booking = response.body()
                            if (booking != null) {
                                realm = null
                                try {
                                    realm = Realm.getDefaultInstance()
                                    // The server's peopleIn, status and time overwrite the local
                                    // values. isFullyUsed compares the server's count with the
                                    // local ticketCount.
                                    realm!!.executeTransaction { transactionRealm: Realm ->
                                        currentBooking.peopleIn = booking.peopleIn
                                        currentBooking.entryStatus = booking.entryStatus
                                        currentBooking.entryTime = booking.timeIn
                                        currentBooking.isFullyUsed =
                                            (booking.peopleIn == currentBooking.ticketCount)
                                        transactionRealm.insertOrUpdate(currentBooking)
                                    }
                                } finally {
                                    realm?.close()
                                }
                                mBookingView.onChangeAdmitLayout(false)
                                mBookingView.onProcessedFinish(0, currentBooking)
                                // Posted sticky so that a subscriber registering later still gets
                                // the latest list update. RefreshSearchEvent follows as a plain
                                // post.
                                EventBus.getDefault().postSticky(
                                    BusStop.UpdateListEvent(
                                        currentBooking.id!!,
                                        currentBooking.entryStatus,
                                        currentBooking.peopleIn,
                                        currentBooking.ticketCount,
                                        currentBooking.entryTime!!,
                                        currentBooking.eventId,
                                        currentBooking.ticketTypeId
                                    )
                                )
                                EventBus.getDefault().post(BusStop.RefreshSearchEvent())
                            } else {
                                mBookingView.onChangeAdmitLayout(false)
                                // A successful status with an empty body also goes to
                                // handleFailure. Since its code is neither 409 nor 404, it ends in
                                // the 6 or 5 branch there.
                                handleFailure(response, currentBooking, currentBooking.id)
                            }
                        } else {
                            mBookingView.onChangeAdmitLayout(false)
                            handleFailure(response, currentBooking, currentBooking.id)
                        }
                    }

                    // With rapid scanning, the admit layout is left as it is and 8 or 7 is
                    // reported for network or none. Otherwise the layout is reset and 6 or 5 is
                    // reported. The booking is passed in all four cases.
                    public override fun onFailure(bookingCall: Call<ModelBooking>, t: Throwable) {
                        setUpdating(false)
                        if (mBookingView.isNetworkAvailable()) {
                            if (FixrPref.isRapidScanning) {
                                mBookingView.onProcessedFinish(
                                    8,
                                    currentBooking
                                )
                            } else {
                                mBookingView.onChangeAdmitLayout(false)
                                mBookingView.onProcessedFinish(
                                    6,
                                    currentBooking
                                )
                            }
                        } else {
                            if (FixrPref.isRapidScanning) {
                                mBookingView.onProcessedFinish(
                                    7,
                                    currentBooking
                                )
                            } else {
                                mBookingView.onChangeAdmitLayout(false)
                                mBookingView.onProcessedFinish(
                                    5,
                                    currentBooking
                                )
                            }
                        }
                    }
                })
            } else {
                // Local-first path: the store is updated and the view notified without waiting for
                // the server.
                realm = RealmManager.realm
                // isFullyUsed is computed from the old peopleIn plus admitCount before peopleIn
                // changes. With 1 already in, admitting 1 on a ticket of 2 gives true and peopleIn
                // 2. The row stays dirty until the server accepts it.
                realm!!.executeTransaction { transactionRealm: Realm? ->
                    currentBooking.isFullyUsed =
                        ((currentBooking.peopleIn + admitCount) == currentBooking.ticketCount)
                    currentBooking.peopleIn = currentBooking.peopleIn + admitCount
                    currentBooking.isDirty = true
                }
                // Sends the new total, read after the transaction has updated it.
                params["people_in"] = currentBooking.peopleIn
                params["online"] = false
                params["device_id"] = FixrPref.uniqueId
                realm = RealmManager.realm
                // The booking write and the parent Event's dirty flag are committed in the same
                // transaction.
                realm!!.executeTransaction { transactionRealm: Realm ->
                    transactionRealm.insertOrUpdate(currentBooking)
                    val event = transactionRealm.where(Event::class.java)
                        .equalTo("id", currentBooking.eventId).findFirst()
                    if (event != null) {
                        event.isDirty = true
                        transactionRealm.insertOrUpdate(event)
                    }
                }
                // Asynchronous push: the view is notified below whatever the outcome. A failed
                // call leaves the row dirty, because onFailure does nothing.
                RestClient.getRestClient().updateBookings(
                    mBookingView.appBuildCode(),
                    (if (FixrPref.isStandardLogin) "Token " else "EventToken ") + FixrPref.authToken,
                    currentBooking.eventId,
                    currentBooking.id!!,
                    params
                )
                    .enqueue(object : RestCallback<ModelBooking>(currentBooking.id!!) {
                        public override fun onResponse(
                            call: Call<ModelBooking>,
                            response: Response<ModelBooking>
                        ) {
                            // On success, the row is looked up again by id in a new Realm instance
                            // and marked clean, then a sync job is scheduled. Any exception is
                            // only printed.
                            if (response.isSuccessful) {
                                try {
                                    var realm: Realm? = null
                                    try {
                                        realm = Realm.getDefaultInstance()
                                        realm.executeTransaction { inRealm: Realm ->
                                            val local = inRealm.where(Booking::class.java)
                                                .equalTo("id", bookingId).findFirst()
                                            if (local != null) {
                                                local.isDirty = false
                                                inRealm.insertOrUpdate(local)
                                            }
                                        }
                                        val extras = PersistableBundleCompat()
                                        extras.putBoolean("isDirtyCall", true)
                                        extras.putInt("eventId", currentBooking.eventId)
                                        JobRequest.Builder("sync-job").startNow().setExtras(extras)
                                            .build().schedule()
                                    } finally {
                                        realm?.close()
                                    }
                                } catch (exception: Exception) {
                                    exception.printStackTrace()
                                }
                            }
                        }

                        public override fun onFailure(call: Call<ModelBooking>, t: Throwable) {}
                    })
                // Reported as 0, the same code as an online success, right after the push is
                // enqueued.
                mBookingView.onProcessedFinish(0, currentBooking)
                EventBus.getDefault().postSticky(
                    BusStop.UpdateListEvent(
                        currentBooking.id!!,
                        currentBooking.entryStatus,
                        currentBooking.peopleIn,
                        currentBooking.ticketCount,
                        currentBooking.entryTime!!,
                        currentBooking.eventId,
                        currentBooking.ticketTypeId
                    )
                )
                EventBus.getDefault().post(BusStop.RefreshSearchEvent())
            }
        } else {
            // Reached when the booking is null or an online admit is still pending. Only a log
            // line is written.
            FirebaseCrashlytics.getInstance().log("Booking empty, Panel open")
        }
    }
}
