/*
 * Shows the selected event's ticket types in a list with select-all and reset-all controls, and
 * serves as the activity's TicketTypeInterface. When the view is created, the fragment creates a
 * TicketTypePresenter whose constructor hands itself back through setPresenter. The list then
 * loads from that presenter into a TicketTypeAdapter. A Realm use count is raised before loading
 * and lowered in onDestroyView. Saving passes the adapter's edited list back to the presenter.
 */
package com.jaltetix.app.entry.tickettype

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jaltetix.app.entry.BaseFragment
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.adapter.TicketTypeAdapter
import com.jaltetix.app.entry.database.RealmManager

class TicketTypeFragment : BaseFragment(), TicketTypeActivity.TicketTypeInterface, TicketTypeContract.TicketTypeView {
    private lateinit var selectAll: TextView

    private var ticketTypePresenter: TicketTypeContract.TicketTypePresenter? = null

    private var recyclerView: RecyclerView? = null
    private var ticketTypeAdapter: TicketTypeAdapter? = null

    private fun init(rootView: ViewGroup) {
        (activity as TicketTypeActivity).setTicketTypeInterface(this)
        selectAll = rootView.findViewById(R.id.textView_select_all)
        recyclerView = rootView.findViewById(R.id.ticket_type_list)
        recyclerView!!.let {
            it.layoutManager = LinearLayoutManager(activity)
            it.setHasFixedSize(true)
        }
        selectAll.setOnClickListener {
            ticketTypeAdapter!!.let {
                // Every item in the adapter's list is changed in place, then the whole list is
                // redrawn.
                for (ticketType in it.ticketTypeList) {
                    ticketType.isSelected = true
                }
                it.notifyDataSetChanged()
            }
        }
        rootView.findViewById<TextView>(R.id.textView_reset_all).setOnClickListener {
            ticketTypeAdapter!!.let {
                for (ticketType in it.ticketTypeList) {
                    ticketType.isSelected = false
                }
                it.notifyDataSetChanged()
            }
        }
        // Needs recyclerView already found and the presenter already set, which onCreateView
        // guarantees by creating the presenter before calling init.
        setTicketTypeList()
    }

    private fun setTicketTypeList() {
        val ticketTypeList = ticketTypePresenter!!.getTicketTypeListFromRealm()
        ticketTypeAdapter = TicketTypeAdapter(ticketTypeList)
        recyclerView!!.adapter = ticketTypeAdapter
    }

    override fun isDataChanged(): Boolean {
        return ticketTypeAdapter!!.isDataChanged
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_tickettype, container, false) as ViewGroup

        // Keeps this fragment instance, with its presenter and adapter, across configuration
        // changes.
        retainInstance = true

        // Paired with decrementCount in onDestroyView, so each created view holds one count.
        RealmManager.incrementCount()
        // The constructor calls setPresenter(this), which stores the presenter in
        // ticketTypePresenter.
        TicketTypePresenter(this)

        init(rootView)

        return rootView
    }

    override fun onDestroyView() {
        RealmManager.decrementCount()
        super.onDestroyView()
    }

    override fun saveTicketType() {
        // The list carries the user's isSelected edits; the presenter writes it back as it is.
        ticketTypePresenter!!.updateTicketType(ticketTypeAdapter!!.ticketTypeList)
    }

    override fun setPresenter(presenter: TicketTypeContract.TicketTypePresenter) {
        // Only the first presenter is kept. Because the instance is retained, later onCreateView
        // calls create presenters that are ignored here.
        if (ticketTypePresenter == null) {
            ticketTypePresenter = presenter
        }
    }
}
