/*
 * Loads the events of the selected sale account in two steps: getCachedData reads the local Realm
 * store, then getData fetches from the network and setDataFromAPI writes the answer back into
 * Realm. Both replace eventList, which the view reads through getEventList after setData. An
 * event's type is 0 for the highlighted entry and 1 for the rest. Preferences choose the
 * behaviour: isStandardLogin picks the auth token prefix and the cache query, and selectedEventId
 * is kept pointing at an event that is present in the results.
 */
package com.jaltetix.app.entry.event

import android.view.View

import com.jaltetix.app.entry.BaseApplication
import com.jaltetix.app.entry.database.Event
import com.jaltetix.app.entry.database.RealmManager
import com.jaltetix.app.entry.model.Events
import com.jaltetix.app.entry.model.SaleAccount
import com.jaltetix.app.entry.network.RestClient
import com.jaltetix.app.entry.utils.FixrPref

import io.realm.Sort

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EventListPresenter(private val mEventListView: EventListContract.EventListView) : EventListContract.EventListPresenter {

    /**
     * Null until the first load; each load swaps in a whole new list instead of editing the old
     * one.
     */
    private var eventList: MutableList<Event>? = null

    init {
        // Registering at construction means the view holds its presenter as soon as this object
        // exists.
        mEventListView.setPresenter(this)
    }

    /**
     * With accessTokenEventId 0 the query selects every non-deleted event of the sale account,
     * otherwise only the event with that id; for example 0 with account id 7 gives account 7's
     * events sorted by opening time, earliest first.
     */
    fun getCachedData(accessTokenEventId: Int) {
        val mSaleAccount = BaseApplication.instance.gson.fromJson(
                FixrPref.selectedSaleAccount, SaleAccount::class.java)
        // Without a parsable sale account nothing is loaded and the view is asked to show the
        // logout dialog.
        if (mSaleAccount == null) {
            mEventListView.displayLogoutDialog()
            return
        }

        val events = RealmManager.realm!!
                .where(Event::class.java)
                .equalTo("isDeleted", false)
                .equalTo(if (accessTokenEventId == 0) "salesAccount" else "id", if (accessTokenEventId == 0) mSaleAccount.id else accessTokenEventId)
                .sort("openingTimestamp", Sort.ASCENDING)
                .findAll()
        if (events != null) {
            // Detached copies, so the type marks and the reordering below change no stored row.
            setEventList(RealmManager.realm!!.copyFromRealm(events))
            // If an event is selected: for a non-standard login the selected event is moved to the
            // front and marked type 0, so ids [3, 5, 9] with 9 selected become [9, 3, 5]; a
            // selected id not in the list leaves order and types unchanged. For a standard login
            // the first entry is marked.
            if (FixrPref.selectedEventId != 0) {
                if (!FixrPref.isStandardLogin) {
                    for (i in eventList!!.indices) {
                        if (eventList!![i].id == FixrPref.selectedEventId) {
                            eventList!![i].type = 0
                            val event = eventList!![i]
                            eventList!!.removeAt(i)
                            eventList!!.add(0, event)
                            break
                        }
                    }
                } else {
                    if (eventList!!.size != 0) {
                        eventList!![0].type = 0
                    }
                }
                mEventListView.setData()

            } else if (FixrPref.isStandardLogin) {
                mEventListView.setData()
            }
        }
    }

    override fun getData() {
        // Hides the empty view before the request so an earlier empty state does not remain while
        // loading.
        mEventListView.setEmptyViewVisibility(View.GONE)
        val mSaleAccount = BaseApplication.instance.gson.fromJson(FixrPref.selectedSaleAccount, SaleAccount::class.java)
        if (mSaleAccount == null) {
            mEventListView.displayLogoutDialog()
            return
        }
        mEventListView.changeActivityProgressBarVisibility(View.VISIBLE)
        val restService = RestClient.getRestClient()
        // The header prefix depends on the login kind: a standard login with token "abc" sends
        // "Token abc", otherwise "EventToken abc".
        val call = restService.getEvents(mEventListView.appBuildCode(), (if (FixrPref.isStandardLogin) "Token " else "EventToken ") + FixrPref.authToken, mSaleAccount.id)
        call.enqueue(object : Callback<Events> {
            override fun onResponse(call: Call<Events>, response: Response<Events>) {
                if (response.isSuccessful) {
                    // A successful answer that arrives once the view is inactive is dropped
                    // entirely, so nothing is written to Realm.
                    if (mEventListView.isActive()) {
                        val mEvents = response.body()
                        if (mEvents != null) {
                            setDataFromAPI(mEvents, mSaleAccount.id)
                        }
                        mEventListView.setSwipeRefreshLayout(false)
                    }
                } else if (mEventListView.isActive()) {
                    mEventListView.changeActivityProgressBarVisibility(View.INVISIBLE)
                    mEventListView.displayErrorView()
                    mEventListView.setSwipeRefreshLayout(false)
                }
            }

            // Network or conversion failures end the same way as an unsuccessful answer: progress
            // hidden, error view shown, refresh stopped.
            override fun onFailure(call: Call<Events>, t: Throwable) {
                if (mEventListView.isActive()) {
                    mEventListView.changeActivityProgressBarVisibility(View.INVISIBLE)
                    mEventListView.displayErrorView()
                    mEventListView.setSwipeRefreshLayout(false)
                }
            }
        })
    }

    /**
     * The cache is read first so stored events show while the request runs; a non-standard login
     * with no access token event id skips the cache.
     */
    override fun loadData() {
        if (FixrPref.isStandardLogin) {
            getCachedData(0)
        } else {
            if (FixrPref.accessTokenEventId != 0) {
                getCachedData(FixrPref.accessTokenEventId)
            }
        }
        getData()
    }

    /**
     * All reads and writes run in one Realm transaction.
     */
    fun setDataFromAPI(mEvents: Events, saleAccountId: Int) {
        // If no Realm instance is open, incrementCount is called and the instance is read again;
        // the !! below requires it to be non-null by then.
        var realm = RealmManager.realm
        if (realm == null) {
            RealmManager.incrementCount()
            realm = RealmManager.realm
        }
        realm!!.executeTransaction { transactionRealm ->
            if (mEvents.results != null && !mEvents.results!!.isEmpty()) {
                if (FixrPref.isStandardLogin) {
                    // For a standard login the first result's id is stored as the access token
                    // event id.
                    FixrPref.accessTokenEventId = mEvents.results!![0].id
                }
                this@EventListPresenter.setEventList(ArrayList<Event>())
                mEventListView.changeActivityProgressBarVisibility(View.INVISIBLE)
                mEventListView.setListVisibility(true)
                var containsSelectedEvent = false
                for (i in mEvents.results!!.indices) {
                    val mEvent = Event()
                    mEvent.id = mEvents.results!![i].id
                    mEvent.name = mEvents.results!![i].name
                    mEvent.openingTimestamp = mEvents.results!![i].openTime.toInt()
                    mEvent.timeZone = mEvents.results!![i].timezone
                    if (mEvents.results!![i].venue != null) {
                        mEvent.venueId = mEvents.results!![i].venue!!.id
                        mEvent.venueName = mEvents.results!![i].venue!!.name
                    }
                    mEvent.ticketsSold = mEvents.results!![i].totalTickets
                    mEvent.salesAccount = saleAccountId
                    mEvent.isDeleted = false
                    // Only the first result is marked type 0; all others get type 1.
                    mEvent.type = if (i == 0) 0 else 1
                    eventList!!.add(mEvent)

                    // Copies isDirty from the stored row so overwriting it keeps that flag; events
                    // not stored before start with false.
                    val event = transactionRealm.where(Event::class.java).equalTo("id", mEvents.results!![i].id).findFirst()
                    if (event != null) {
                        mEvent.isDirty = event.isDirty
                    } else {
                        mEvent.isDirty = false
                    }
                    transactionRealm.insertOrUpdate(mEvent)
                    if (FixrPref.selectedEventId == mEvents.results!![i].id) {
                        containsSelectedEvent = true
                    }
                }
                // If the selected event is not among the results, the first result becomes
                // selected, e.g. selected id 4 with results [10, 12] selects 10.
                if (!containsSelectedEvent) {
                    FixrPref.selectedEventId = mEvents.results!![0].id
                }
                mEventListView.setData()

                // mark stored events opening before the first retrieved event as deleted
                val olderEvents = transactionRealm.where(Event::class.java)
                        .equalTo("salesAccount", saleAccountId)
                        .and()
                        .lessThan("openingTimestamp", mEvents.results!![0].openTime.toInt())
                        .findAll()
                // The cut-off is the first result's opening time: with 1000 there, stored rows of
                // this account opening at 999 are marked deleted and those at 1000 are not.
                if (olderEvents != null) {
                    for (event in olderEvents) {
                        event.isDeleted = true
                    }
                    transactionRealm.insertOrUpdate(olderEvents)
                }
            } else {
                // With no results the sold ticket count and the selection are reset, every stored
                // event of the account is marked deleted and the empty layout is shown; eventList
                // keeps its previous contents.
                mEventListView.changeActivityProgressBarVisibility(View.INVISIBLE)
                FixrPref.setTicketSold(0)
                FixrPref.selectedEventId = 0
                val allEvents = transactionRealm.where(Event::class.java).equalTo("salesAccount", saleAccountId).findAll()
                if (allEvents != null) {
                    for (event in allEvents) {
                        event.isDeleted = true
                    }
                    transactionRealm.insertOrUpdate(allEvents)
                }
                mEventListView.setEmptyLayout(0)
            }
        }
    }

    override fun setEventList(eventList: MutableList<Event>?) {
        this.eventList = eventList
    }

    override fun getEventList(): MutableList<Event>? {
        return eventList
    }
}
