/*
 * Shows the bookings already admitted (the entered tab) and keeps that list in step with the
 * presenter. The ProcessedTicketsPresenter made in onCreate holds the event id, the selected
 * ticket types and the booking list, and drives this view through the setters and adapter methods
 * below. onCreateView first prepares the list, then fills it from whatever list the presenter
 * already holds. From onResume to onPause, bus events feed the presenter: a finished sync or a new
 * ticket-type selection reloads everything through getData, and an admission updates a single
 * booking.
 */
package com.jaltetix.app.entry.booking

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaltetix.app.entry.BaseFragment
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.adapter.BookingItemAdapter
import com.jaltetix.app.entry.database.Booking
import com.jaltetix.app.entry.database.RealmManager
import com.jaltetix.app.entry.databinding.FragmentProcessedTicketsBinding
import com.jaltetix.app.entry.utils.BusStop
import com.jaltetix.app.entry.utils.FixrPref
import com.jaltetix.app.entry.utils.Logger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ProcessedTicketsFragment : BaseFragment(), BookingContract.ProcessedTicketsView {

    /**
     * binding throws until onCreateView has set _binding, so view access is only valid from then
     * on.
     */
    private var _binding: FragmentProcessedTicketsBinding? = null
    private val binding get() = _binding!!

    private var processedTicketsPresenter: BookingContract.ProcessedTicketsPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance keeps this fragment, and with it the presenter and its booking list,
        // across configuration changes, so initRecycler can reuse data that was already loaded.
        retainInstance = true
        // The presenter is expected to call setPresenter back from its constructor; every later
        // processedTicketsPresenter!! depends on that having happened here, before onCreateView
        // runs.
        ProcessedTicketsPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentProcessedTicketsBinding.inflate(inflater, container, false)
        val root = binding.root

        init()
        // On recreation the ticket-type selection stored under "currentTicketTypeId" goes to the
        // presenter before the list is built; getStringArrayList gives null when that key is
        // missing.
        if (savedInstanceState != null) {
            processedTicketsPresenter!!.currentSelectedTicketTypes = savedInstanceState.getStringArrayList("currentTicketTypeId")
            initRecycler()
        }
        else {
            initRecycler()
        }

        return root
    }

    /**
     * The subscription lasts only while the page is resumed; sticky events posted while it is
     * paused are delivered on the next register in onResume.
     */
    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }

    /**
     * Keeps the shared Realm open from onStart to onStop by adding one to RealmManager's count
     * before super, and taking it off again in onStop.
     */
    override fun onStart() {
        RealmManager.incrementCount()
        super.onStart()
    }

    override fun onStop() {
        RealmManager.decrementCount()
        super.onStop()
    }

    override fun setPresenter(presenter: BookingContract.ProcessedTicketsPresenter) {
        this.processedTicketsPresenter = presenter
    }

    override fun isActive(): Boolean {
        return isAdded
    }

    /**
     * Each presenter callback is dropped when the fragment is detached, and otherwise runs on the
     * UI thread, whichever thread it came from.
     */
    override fun setNoContentPanelVisibility(visibility: Int) {
        if (activity != null && isActive()) {
            requireActivity().runOnUiThread { binding.noContent.visibility = visibility }
        }
    }

    override fun setNoContentText(textResId: Int) {
        if (activity != null && isActive()) {
            requireActivity().runOnUiThread { binding.textViewNoContent.setText(textResId) }
        }
    }

    /**
     * Replaces the adapter with a new one over the loaded list and hides the first-load
     * placeholder.
     */
    override fun setBookingItemAdapterFromDb(bookingList: List<Booking>, totalTickets: Int) {
        if (activity != null && isActive()) {
            requireActivity().runOnUiThread {
                binding.noDataYet.visibility = View.GONE
                val bookingItemAdapter = BookingItemAdapter(bookingList as MutableList<Booking>, requireActivity(), false)
                binding.bookingList.adapter = bookingItemAdapter
                Logger.i("Data", "Processed Data Loaded to adapter")
                // Tab index 1 is given the people-in count so the tab title matches the total
                // passed in, not the adapter size.
                EventBus.getDefault().post(BusStop.UpdateTabTitlesEvent(1, getString(R.string.text_entered), totalTickets))
            }
        }
    }

    /**
     * These adapter methods cast to BookingItemAdapter, which initRecycler and
     * setBookingItemAdapterFromDb always set, so they hold only after onCreateView.
     */
    override fun getBookingListFromAdapter(): List<Booking> {
        val adapter = binding.bookingList.adapter as BookingItemAdapter
        return adapter.bookingList
    }

    override fun removeBookingItemToAdapter(bookingId: String) {
        val adapter = binding.bookingList.adapter as BookingItemAdapter
        adapter.removeItem(bookingId)
    }

    override fun updatePeopleInAdapter(bookingId: String, peopleIn: Int) {
        val adapter = binding.bookingList.adapter as BookingItemAdapter
        adapter.updatePeopleIn(bookingId, peopleIn)
    }

    override fun getBookingItemFromAdapter(bookingId: String): Booking? {
        val adapter = binding.bookingList.adapter as BookingItemAdapter
        return adapter.getItem(bookingId)
    }

    override fun addBookingItemToAdapter(booking: Booking) {
        val adapter = binding.bookingList.adapter as BookingItemAdapter
        adapter.addItem(booking)
    }

    private fun init() {
        // Every new view reads the event id from preferences and clears the previous-data flag
        // that the sync and ticket-type handlers later pass to getData.
        processedTicketsPresenter!!.eventId = FixrPref.selectedEventId
        processedTicketsPresenter!!.setHasPreviousData(false)
        binding.noContent.visibility = View.GONE
        binding.bookingList.layoutManager =LinearLayoutManager(activity)
        binding.bookingList.setHasFixedSize(true)

        // Shows the fast scroller only when the list doesn't fit on screen
        val bookingListLayoutManager: RecyclerView.LayoutManager = object : LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false) {
            // Runs after each layout pass. At the top of the list, for example, rows 0 to 7
            // visible give a count of 8, so 20 items show the scroller and 5 hide it. With -1,
            // nothing is laid out. At any other first position the visibility is left as it was.
            override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
                super.onLayoutChildren(recycler, state)
                val firstVisibleItemPosition = findFirstVisibleItemPosition()
                if (firstVisibleItemPosition == 0) {
                    val visibleItemCount = findLastVisibleItemPosition() - findFirstVisibleItemPosition() + 1
                    binding.fastScroller.visibility = if (binding.bookingList.adapter!!.itemCount > visibleItemCount) View.VISIBLE else View.GONE
                } else if (firstVisibleItemPosition == -1) {
                    binding.fastScroller.visibility = View.GONE
                }
            }
        }
        binding.bookingList.layoutManager = bookingListLayoutManager
        binding.fastScroller.setRecyclerView(binding.bookingList)
        binding.fastScroller.setViewsToUse(R.layout.recycler_view_fast_scroller, R.id.fastscroller_bubble, R.id.fastscroller_handle)
    }

    private fun initRecycler() {
        // A null list means nothing has been loaded yet, so an empty list and the "no data yet"
        // panel stand in. A non-null empty list means the load found no bookings, so the
        // no-content message shows instead.
        if (processedTicketsPresenter!!.bookingList == null) {
            processedTicketsPresenter!!.bookingList = ArrayList()
            binding.noDataYet.visibility = View.VISIBLE
        }
        else {
            if (processedTicketsPresenter!!.bookingList!!.size == 0) {
                binding.noContent.visibility = View.VISIBLE
                binding.textViewNoContent.setText(R.string.message_no_booking)
            }
        }
        binding.bookingList
            .adapter =
            BookingItemAdapter(processedTicketsPresenter!!.bookingList!! as MutableList<Booking>, requireActivity(), false)
    }

    /**
     * Sticky, so a sync that finished before this page resumed is still handled. With an event it
     * reloads the list; without one it only adjusts the no-content panel and picks its text, where
     * an event id of 0 means no current event.
     */
    @Subscribe(sticky = true)
    fun onEvent(syncFinishedEvent: BusStop.SyncFinishedEvent) {
        if (activity != null && isActive()) {
            requireActivity().runOnUiThread {
                processedTicketsPresenter!!.eventId = FixrPref.selectedEventId
                if (syncFinishedEvent.hasEvent) {
                    Logger.i("Event", "SyncFinishedEvent 1")
                    processedTicketsPresenter!!.getData(processedTicketsPresenter!!.hasPreviousData())
                } else {
                    Logger.i("Event", "SyncFinishedEvent 2")
                    if (processedTicketsPresenter!!.hasPreviousData()) {
                        if (binding.bookingList.adapter!!.itemCount == 0) {
                            binding.noContent.visibility = View.VISIBLE
                        } else {
                            binding.noContent.visibility = View.GONE
                        }
                    }
                    if (processedTicketsPresenter!!.eventId == 0) {
                        binding.textViewNoContent.setText(R.string.message_no_current_event)
                    } else {
                        binding.textViewNoContent.setText(R.string.message_no_booking)
                    }
                }
            }
        }
        // The sticky event is removed even when the fragment was not active, so it is handled at
        // most once.
        EventBus.getDefault().removeStickyEvent(syncFinishedEvent)
    }

    /**
     * Not sticky: admissions posted while this page is paused never reach it.
     */
    @Subscribe
    fun onEvent(updateListEvent: BusStop.UpdateListEvent) {
        if (activity != null && isActive()) {
            requireActivity().runOnUiThread {
                processedTicketsPresenter!!.updateBooking(
                    updateListEvent.bookingId,
                    updateListEvent.peopleIn
                )
            }
        }
    }

    /**
     * Carries the ticket types the user chose; storing them before getData makes the reload filter
     * by that selection.
     */
    @Subscribe(sticky = true)
    fun onEvent(loadTicketTypeListProcessedEvent: BusStop.LoadTicketTypeListProcessedEvent) {
        Logger.i("Data", "LoadTicketTypeListProcessedEvent")
        if (activity != null && isActive()) {
            requireActivity().runOnUiThread {
                processedTicketsPresenter!!.currentSelectedTicketTypes = loadTicketTypeListProcessedEvent.ticketTypes
                processedTicketsPresenter!!.getData(processedTicketsPresenter!!.hasPreviousData())
            }
        }
        // Removed in every case, so a later resume does not reload again with the same selection.
        EventBus.getDefault().removeStickyEvent(loadTicketTypeListProcessedEvent)
    }
}
