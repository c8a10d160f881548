package com.jaltetix.app.entry.booking

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.jaltetix.app.entry.BaseFragment
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.adapter.BookingFragmentPagerAdapter
import com.jaltetix.app.entry.adapter.BookingItemAdapter
import com.jaltetix.app.entry.adapter.TicketTypeItemAdapter
import com.jaltetix.app.entry.database.Booking
import com.jaltetix.app.entry.database.RealmManager
import com.jaltetix.app.entry.database.TicketType
import com.jaltetix.app.entry.databinding.FragmentBookingBinding
import com.jaltetix.app.entry.tickettype.TicketTypeActivity
import com.jaltetix.app.entry.utils.BusStop
import com.jaltetix.app.entry.utils.FixrPref
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The bookings page: search bar, remaining and entered tabs, ticket-type panel and admitted
 * figures; it gives BookingActivity the scan button, the selected ticket types and the search focus.
 */
class BookingsFragment : BaseFragment(), BookingContract.BookingsView, BookingActivity.MainActivityInterface {

    private var _binding: FragmentBookingBinding? = null
    /**
     * Valid from onCreateView on; reading it before the view is inflated throws.
     */
    private val binding get() = _binding!!

    private var bookingsPresenter: BookingContract.BookingsPresenter? = null
    private var bookingFragmentPagerAdapter: BookingFragmentPagerAdapter? = null

    /**
     * Null until the view is inflated, so BookingActivity can ask for it at any time.
     */
    override val scanButton: LinearLayout?
        get() = _binding?.layoutScanButton

    override val currentTicketType: List<TicketType>?
        get() = bookingsPresenter?.currentSelectedTicketTypeList

    /**
     * Only the SearchHideBarEvent handler changes it.
     */
    override var isSearchFocus = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter calls setPresenter back from its constructor.
        BookingsPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentBookingBinding.inflate(inflater, container, false)
        val root = binding.root

        init()

        return root
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Sticky events posted while this page was paused are delivered here when it registers
        // again.
        EventBus.getDefault().register(this)
    }

    override fun onStart() {
        // Opens the shared Realm on the first start; each start is matched by the decrement in
        // onStop.
        RealmManager.incrementCount()
        super.onStart()
    }

    override fun onStop() {
        RealmManager.decrementCount()
        super.onStop()
    }

    /**
     * RESULT_OK from the ticket-type screen means the selection changed, so the ticket types and
     * both lists are loaded again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == TICKET_TYPE_REQUEST && resultCode == Activity.RESULT_OK) {
            bookingsPresenter!!.setTicketTypeList(true)
        }
    }

    override fun setPresenter(presenter: BookingContract.BookingsPresenter) {
        this.bookingsPresenter = presenter
    }

    override fun isActive(): Boolean {
        return isAdded
    }

    override fun setSearchAdapter(bookingList: List<Booking>) {
        binding.bookingList.adapter = BookingItemAdapter(bookingList as MutableList<Booking>, requireActivity(), true)
    }

    // The last-entry countdown keeps ticking after the page is gone, so its texts are only set
    // while the fragment is added.
    override fun setLastEntryText(resId: Int, value: String) {
        if (isActive()) {
            binding.textViewLastEntryTime?.text = getString(resId, value)
        }
    }

    override fun setLastEntryText(resId: Int) {
        if (isActive()) {
            binding.textViewLastEntryTime?.setText(resId)
        }
    }

    override fun setLastEntryText(str: String) {
        if (isActive()) {
            binding.textViewLastEntryTime?.text = str
        }
    }

    override fun setLastEntryHeaderVisibility(visibility: Int) {
        if (isActive()) {
            binding.textViewLastEntryHeader?.visibility = visibility
        }
    }

    override fun setNoContentTextView(display: Boolean, emptyPastEvent: Boolean) {
        if (display) {
            binding.noContent.visibility = View.VISIBLE
            // emptyPastEvent picks the no-bookings message; otherwise the no-tickets one is shown.
            binding.textViewNoContent.setText(if (emptyPastEvent) R.string.message_no_booking else R.string.message_no_tickets)
        } else {
            binding.noContent.visibility = View.GONE
        }
    }

    override fun setTabLayout() {
        // Tab 0 is the remaining list and tab 1 the entered list; tab 1 is also updated from
        // ProcessedTicketsFragment through UpdateTabTitlesEvent.
        updateTabTitle(0, getString(R.string.text_remaining), bookingsPresenter!!.totalRemaining)
        updateTabTitle(1, getString(R.string.text_entered), bookingsPresenter!!.totalProcessed)
    }

    override fun setSearchLoadingPanel(visibility: Int) {
        binding.loadingContent.visibility = visibility
    }

    /**
     * A search text shows the search results in place of the tabs and runs the search again;
     * an empty one brings the tabs back.
     */
    override fun displaySearch() {
        // Null and an empty text both mean no search.
        val isSearching = !bookingsPresenter!!.currentSearchText.isNullOrEmpty()
        binding.mainContent.visibility = if (isSearching) View.GONE else View.VISIBLE
        binding.bookingList.visibility = if (isSearching) View.VISIBLE else View.GONE
        if (!isSearching) {
            binding.loadingContent.visibility = View.GONE
        }
        bookingsPresenter!!.searchDisplayQuery()
    }

    override fun setTicketPercentageAdmitted() {
        val processed = bookingsPresenter!!.totalProcessed
        // The total covers both tabs; integer division rounds down, so 1 in out of 3 gives 33%.
        val total = processed + bookingsPresenter!!.totalRemaining
        // Example: 30 people in and 90 still to come give 25%.
        val percentage = if (total == 0) 0 else processed * 100 / total
        // These views exist only in some layout variants, so their binding fields are nullable and
        // the calls are skipped where the views are missing.
        binding.progressBarAdmitted?.progress = percentage
        binding.textViewAdmitted?.text = "$percentage%"
    }

    override fun setNumberTicketTypeTextView(text: String) {
        binding.textNumberTicketsType.text = text
    }

    /**
     * These are model ticket types, a different class from the database TicketType returned by
     * currentTicketType.
     */
    override fun setTicketTypeAdapter(ticketTypeList: List<com.jaltetix.app.entry.model.TicketType>) {
        binding.recyclerViewTicketType?.adapter = TicketTypeItemAdapter(ticketTypeList)
    }

    override fun setTicketTypeAdapterPeopleIn(ticketTypeId: String, peopleIn: Int) {
        (binding.recyclerViewTicketType?.adapter as TicketTypeItemAdapter?)?.setTicketTypePeopleIn(ticketTypeId, peopleIn)
    }

    /**
     * Sets this page as BookingActivity's interface first, so the activity can reach the scan
     * button and search state; the presenter loads run last, once the views and adapters are in
     * place.
     */
    private fun init() {
        (activity as BookingActivity).setMainActivityInterface(this)

        // The tab pages are children of this fragment, so they use its child fragment manager.
        bookingFragmentPagerAdapter = BookingFragmentPagerAdapter(childFragmentManager, requireContext())
        binding.viewPager.adapter = bookingFragmentPagerAdapter
        // Runs after the adapter is set, so the tabs are created from its pages.
        binding.slidingTabs.setupWithViewPager(binding.viewPager)

        binding.bookingList.layoutManager = LinearLayoutManager(activity)
        // The search results, loading and empty panels start hidden; displaySearch and the
        // presenter show them.
        binding.bookingList.visibility = View.GONE
        binding.loadingContent.visibility = View.GONE
        binding.noContent.visibility = View.GONE
        binding.recyclerViewTicketType?.layoutManager = LinearLayoutManager(activity)

        binding.layoutScanButton.setOnClickListener {
            (activity as BookingActivity).setScanner()
        }

        // The ticket-type screen stores the selection; its result reloads the ticket types.
        binding.ticketTypeLayout.setOnClickListener {
            val intent = Intent(activity, TicketTypeActivity::class.java)
            intent.putExtra("tag", "ticket_type_fragment")
            startActivityForResult(intent, TICKET_TYPE_REQUEST)
        }

        bookingsPresenter!!.setTicketTypeList(true)
        // An empty ticket type id is passed here and after a sync, where an admission passes its
        // own type.
        bookingsPresenter!!.updateTotalBookings(FixrPref.selectedEventId, "")
    }

    /**
     * The count is written into the title, so "Remaining" with 12 shows as "Remaining (12)".
     */
    private fun updateTabTitle(position: Int, title: String, number: Int) {
        bookingFragmentPagerAdapter!!.updateTitle(position, "$title ($number)", number)
    }

    @Subscribe
    fun onEvent(searchDisplayEvent: BusStop.SearchDisplayEvent) {
        // Stored first, as displaySearch reads it from the presenter.
        bookingsPresenter!!.currentSearchText = searchDisplayEvent.searchText
        displaySearch()
    }

    /**
     * While the search field has focus the scan button is hidden; the search counts as open while
     * it has focus or text.
     */
    @Subscribe
    fun onEvent(searchHideBarEvent: BusStop.SearchHideBarEvent) {
        // Focus alone decides the scan button; the search stays open with text even after focus is
        // lost.
        isSearchFocus = searchHideBarEvent.hasFocus
        (activity as BookingActivity).setSearchOpen(searchHideBarEvent.hasFocus || searchHideBarEvent.searchText.isNotEmpty())
        binding.layoutScanButton.visibility = if (isSearchFocus) View.GONE else View.VISIBLE
    }

    /**
     * Closing goes through the search bar's own close button, which clears the text and focus.
     */
    @Subscribe
    fun onEvent(closeSearchEvent: BusStop.CloseSearchEvent) {
        binding.searchBar.findViewById<ImageButton>(R.id.searchClose).performClick()
    }

    @Subscribe
    fun onEvent(refreshSearchEvent: BusStop.RefreshSearchEvent) {
        bookingsPresenter!!.searchDisplayQuery()
    }

    @Subscribe
    fun onEvent(updateTabTitlesEvent: BusStop.UpdateTabTitlesEvent) {
        updateTabTitle(updateTabTitlesEvent.position, updateTabTitlesEvent.title, updateTabTitlesEvent.number)
    }

    /**
     * An admission changed the counts of one ticket type.
     */
    @Subscribe
    fun onEvent(updateListEvent: BusStop.UpdateListEvent) {
        // EventBus delivers on the posting thread by default, which need not be the main thread.
        requireActivity().runOnUiThread {
            bookingsPresenter!!.updateTotalBookings(updateListEvent.eventId, updateListEvent.ticketTypeId)
        }
    }

    /**
     * Sticky, so a sync that finished while this page was paused is handled on resume; this
     * handler leaves the sticky event in place.
     */
    @Subscribe(sticky = true)
    fun onEvent(syncFinishedEvent: BusStop.SyncFinishedEvent) {
        // Without an event nothing is reloaded.
        if (syncFinishedEvent.hasEvent) {
            requireActivity().runOnUiThread {
                bookingsPresenter!!.setTicketTypeList(true)
                bookingsPresenter!!.updateTotalBookings(FixrPref.selectedEventId, "")
            }
        }
    }

    /**
     * Posted after the settings change the order; loading the ticket types again makes both lists
     * reload their data.
     */
    @Subscribe(sticky = true)
    fun onEvent(loadPreviousTicketDataEvent: BusStop.LoadPreviousTicketDataEvent) {
        bookingsPresenter!!.setTicketTypeList(false)
        // Removed once handled, so the next registration does not run the reload again.
        EventBus.getDefault().removeStickyEvent(loadPreviousTicketDataEvent)
    }

    companion object {
        private const val TICKET_TYPE_REQUEST = 1
    }
}
