/*
 * Shows a list of ticket types that the user can tick, in a RecyclerView, with one row per
 * TicketType holding its name, a checkbox and an optional category label. Ticking the checkbox or
 * tapping the row writes the new selection into that list element inside a Realm transaction and
 * sets isDataChanged. Callers can read the flag, but only the adapter can set it.
 */
package com.jaltetix.app.entry.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.database.RealmManager
import com.jaltetix.app.entry.database.TicketType

class TicketTypeAdapter(val ticketTypeList: List<TicketType>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Becomes true on the first selection change, and nothing here sets it back to false.
     */
    var isDataChanged = false
        private set


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view : View = LayoutInflater.from(parent.context).inflate(R.layout.ticket_type_item, parent, false)
        return ViewHolderTicketType(view)
    }

    override fun getItemCount(): Int {
        return ticketTypeList.size
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolderTicketType).ticketTypeName.text = ticketTypeList[holder.adapterPosition].ticketTypeName
        // Detach the listener of a recycled holder so restoring the state is not taken as a user change
        holder.ticketTypeCheck.setOnCheckedChangeListener(null)
        // The stored isSelected value is applied while no listener is attached, so showing the row
        // does not count as a change.
        holder.ticketTypeCheck.isChecked = ticketTypeList[holder.adapterPosition].isSelected
        holder.ticketTypeCheck.setOnCheckedChangeListener { buttonView, isChecked ->
            val realm = RealmManager.getRealm()
            realm!!.executeTransaction {
                // adapterPosition is read when the click happens, not when the row is bound, so
                // the write goes to the item the row shows now.
                ticketTypeList[holder.adapterPosition].isSelected = isChecked
            }
            isDataChanged = true
        }
        // A tap anywhere on the row flips the checkbox, which fires the listener above, so row
        // taps take the same save path.
        holder.ticketTypeRow.setOnClickListener{
            holder.ticketTypeCheck.isChecked = !holder.ticketTypeCheck.isChecked
        }
        // The label's visibility is set in both branches because a recycled holder keeps its
        // earlier state; a null category hides it.
        if (ticketTypeList[holder.adapterPosition].categoryName != null) {
            holder.ticketTypeCategory.visibility = View.VISIBLE
            holder.ticketTypeCategory.text = ticketTypeList[holder.adapterPosition].categoryName
        }else{
            holder.ticketTypeCategory.visibility = View.GONE
        }
    }


    private class ViewHolderTicketType(itemView: View) : RecyclerView.ViewHolder(itemView){
        val ticketTypeName: TextView = itemView.findViewById(R.id.ticket_type_name)
        val ticketTypeCheck: CheckBox = itemView.findViewById(R.id.ticket_type_checkbox)
        val ticketTypeRow: LinearLayout = itemView.findViewById(R.id.ticket_type_row)
        val ticketTypeCategory: TextView = itemView.findViewById(R.id.ticket_type_category)
    }
}
