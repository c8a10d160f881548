/*
 * Shows the event list screen and carries out the view side of a presenter contract: the presenter
 * loads events and calls back here to fill the list, toggle the empty and error layouts, set the
 * toolbar subtitle and show messages. The presenter is built in onCreateView, the views are wired
 * in init, and loading starts on every onResume. The list-related callbacks check isAdded and post
 * their view changes through a Main-dispatcher coroutine, so they may be called from background
 * threads. Messages go out as EventBus events rather than being shown by the fragment.
 */
package com.jaltetix.app.entry.event

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.jaltetix.app.entry.BaseFragment
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.adapter.EventListAdapter
import com.jaltetix.app.entry.booking.RefreshCallback
import com.jaltetix.app.entry.database.RealmManager
import com.jaltetix.app.entry.databinding.FragmentEventListBinding
import com.jaltetix.app.entry.utils.BusStop
import com.jaltetix.app.entry.utils.FixrPref
import com.jaltetix.app.entry.utils.LogoutDialogFragment
import com.jaltetix.app.entry.utils.Utils
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class EventListFragment : BaseFragment(), RefreshCallback, EventListContract.EventListView  {

    private var _binding: FragmentEventListBinding? = null
    /**
     * Assigned only through setPresenter, which keeps the first presenter it receives; init,
     * onResume and the refresh callbacks dereference it with !!, so it must be set before init
     * runs.
     */
    var eventListPresenter: EventListContract.EventListPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this fragment, and with it the presenter held in eventListPresenter, across
        // configuration changes.
        retainInstance = true

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        _binding = FragmentEventListBinding.inflate(inflater, container, false)
        // Created right before init so that init's !! calls on eventListPresenter have a presenter
        // to use.
        EventListPresenter(this)
        // Stored before init, because displayMessage and displayErrorView read mContext.
        mContext = requireActivity()
        init()
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        FixrPref.isOnEventPage = true
        eventListPresenter!!.loadData()
    }

    override fun onStart() {
        // Paired with decrementCount in onStop, so the count is raised only while the fragment is
        // started.
        RealmManager.incrementCount()
        super.onStart()
    }

    override fun onStop() {
        RealmManager.decrementCount()
        super.onStop()
    }
    // initialise fragment components
    private fun init() {

        // Pull-to-refresh and the try-again text both request fresh data from the presenter.
        binding.swipeContainer.setOnRefreshListener { eventListPresenter!!.getData() }

        binding.textViewTryAgain.setOnClickListener{ eventListPresenter!!.getData() }

        val linearLayoutManager = LinearLayoutManager(activity)
        binding.eventsList.layoutManager = linearLayoutManager
        binding.eventsList.setHasFixedSize(true)
        // Seeds an empty list so getEventList is not null before the first load finishes.
        eventListPresenter!!.setEventList(ArrayList())
    }

    override fun refreshCalled() { eventListPresenter!!.getData() }

    override fun appBuildCode(): String {
        return Utils.getAppBuildCode(activity)
    }

    override fun changeActivityProgressBarVisibility(visibility: Int) {
        // The cast requires the host to be EventListActivity.
        if(activity != null && isActive()) (activity as EventListActivity).changeProgressBarVisibility(visibility)
    }

    override fun displayErrorView() {
        try {
            // only handled while realm is open
            val realm = RealmManager.getRealm()
            // The error view is chosen only while an open Realm is available. An
            // IllegalStateException from the Realm or UI calls falls back to the generic server
            // error message.
            if (realm != null && !realm.isClosed) {
                // network error handling
                if (Utils.isNetworkAvailable(mContext)) {
                    // if there are no events in the list
                    if (eventListPresenter!!.getEventList() != null && eventListPresenter!!.getEventList()!!.isEmpty())
                        // Online with an empty list, this shows the no-events layout; with a null
                        // or non-empty list, a server-error message is posted instead.
                        setEmptyLayout(1)
                    else displayMessage(R.string.message_random_server_error)
                } else {
                    // if there are no events in the list
                    if (eventListPresenter!!.getEventList() != null && eventListPresenter!!.getEventList()!!.isEmpty())
                        // Offline with an empty list, this shows the no-internet layout; otherwise
                        // only the no-internet message is posted.
                        setEmptyLayout(2)
                    else displayMessage(R.string.message_no_internet)
                }
            }
        }
        catch (e : IllegalStateException){
            // The same server-error message is posted as the online, non-empty case.
            displayMessage(R.string.message_random_server_error)
        }
    }

    override fun displayLogoutDialog() {
        if(activity != null) LogoutDialogFragment().show(
            requireActivity().supportFragmentManager, "logout_dialog_fragment")
    }

    // display error message
    fun displayMessage(message: Int) {
        val bus = EventBus.getDefault()
        // Carries the context and string resource id; whichever subscriber handles
        // DisplayMessageEvent shows it.
        bus.post(BusStop.DisplayMessageEvent(mContext, message))
    }

    // change the subtitle text displayed on the activity toolbar
    fun changeActivityToolbarSubTitle(title: String?) {
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.Main) {
                // Like changeActivityProgressBarVisibility, this assumes the host activity is an
                // EventListActivity.
                if (getActivity() != null) (activity as EventListActivity).setToolbarSubTitle(title)
            }
        }
    }

    override fun isActive(): Boolean {
        return isAdded
    }

    // set the data in the adapter
    override fun setData() {
        // When the list is empty or its first item's type is not 0, title stays null and the
        // adapter is left unchanged, so only the subtitle is cleared.
        if (isActive()) CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.Main) {
                var title: String? = null
                if (eventListPresenter!!.getEventList()!!.isNotEmpty() && eventListPresenter!!.getEventList()!![0].type == 0) {
                    // With a standard login and 3 events, the plural string is formatted with "3";
                    // with 1 event, or with any count when not a standard login, the singular
                    // string is used.
                    title = if (FixrPref.isStandardLogin && eventListPresenter!!.getEventList()!!.size > 1)
                        // multiple events
                        String.format(Locale.ENGLISH, getString(R.string.text_number_events),
                            eventListPresenter!!.getEventList()!!.size.toString())
                    else String.format(
                        Locale.ENGLISH,
                        getString(R.string.text_number_event),
                        eventListPresenter!!.getEventList()!!.size.toString()
                    )

                    // instantiate event list adapter
                    val eventListAdapter =
                        EventListAdapter(eventListPresenter!!.getEventList()!!, requireActivity(), this@EventListFragment)
                    // A new adapter is set on every call, not an update to the old one.
                    binding.eventsList.adapter = eventListAdapter
                }
                // setting the subtitle to the toolbar
                changeActivityToolbarSubTitle(title)
            }
        }
    }

    // change layout if event list is empty
    // selection = 0 or 1 for an empty list, selection = 2 for no internet connection
    override fun setEmptyLayout(selection: Int) {
        if (isActive()) CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.Main) {
                // Hides the list first; a selection other than 0, 1 or 2 leaves only this change
                // and keeps the previous empty-layout content.
                setListVisibility(false)
                when (selection) {
                    1 -> {
                        // setting the subtitle to the toolbar
                        changeActivityToolbarSubTitle(getString(R.string.header_toolbar_no_events))
                        binding.imageViewEmpty.setImageDrawable(
                            ContextCompat.getDrawable(requireContext(), R.drawable.no_events_icon)
                        )
                        binding.textViewHeaderNoContent.setText(R.string.header_no_events)
                        binding.textViewDetailsNoContent.setText(R.string.message_no_events)
                        binding.textViewTryAgain.visibility = View.VISIBLE
                    }
                    2 -> {
                        // setting the subtitle to the toolbar
                        changeActivityToolbarSubTitle(getString(R.string.header_internet_required))
                        binding.imageViewEmpty.setImageDrawable(
                            ContextCompat.getDrawable(requireContext(), R.drawable.no_internet)
                        )
                        binding.textViewHeaderNoContent.setText(R.string.header_no_internet)
                        binding.textViewDetailsNoContent.setText(R.string.message_no_internet_details)
                        binding.textViewTryAgain.visibility = View.VISIBLE
                    }
                    // Shows the same no-events layout as selection 1 but does not make the
                    // try-again text visible.
                    0 -> {
                        // setting the subtitle to the toolbar
                        changeActivityToolbarSubTitle(getString(R.string.header_toolbar_no_events))
                        binding.imageViewEmpty.setImageDrawable(
                            ContextCompat.getDrawable(requireContext(), R.drawable.no_events_icon)
                        )
                        binding.textViewHeaderNoContent.setText(R.string.header_no_events)
                        binding.textViewDetailsNoContent.setText(R.string.message_no_events)
                    }
                }
            }
        }
    }

    // change visibility of views
    override fun setEmptyViewVisibility(visibility: Int) {
        // Unlike the other view callbacks, this one and setSwipeRefreshLayout touch views directly
        // with no isAdded check or coroutine, so callers must be on the main thread while the
        // binding exists.
        binding.textViewTryAgain.visibility = visibility
        binding.layoutEmpty.visibility = visibility
    }

    // change visibility between recycler view and no content layout
    override fun setListVisibility(isRecyclerViewVisible: Boolean) {
        if (isActive()) CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.Main) {
                if (isRecyclerViewVisible){
                    binding.eventsList.visibility = View.VISIBLE
                    // The list and the empty layout are always set to opposite visibility.
                    binding.layoutEmpty.visibility = View.GONE
                }
                else {
                    binding.eventsList.visibility = View.GONE
                    binding.layoutEmpty.visibility = View.VISIBLE
                }
            }
        }
    }

    // change visibility of progress bar for refresh
    override fun setSwipeRefreshLayout(isRefreshing: Boolean) {
        binding.swipeContainer.isRefreshing = isRefreshing
    }

    override fun setPresenter(presenter: EventListContract.EventListPresenter) {
        if(eventListPresenter == null) eventListPresenter = presenter
    }

    /**
     * Throws if read before onCreateView has inflated the layout.
     */
    val binding get() = _binding!!
    private lateinit var mContext: Context
}
