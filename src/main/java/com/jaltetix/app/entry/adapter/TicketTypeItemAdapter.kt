/*
 * Shows, for each ticket type, its name, its total count and the number of people in, and the
 * first row uses its own layout. getItemViewType picks the view type from the position,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills either holder kind
 * with the same fields. setTicketTypePeopleIn changes one item's peopleIn in the list and redraws
 * only that row.
 */
package com.jaltetix.app.entry.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.model.TicketType

class TicketTypeItemAdapter(private val ticketTypeList: List<TicketType>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {




    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): RecyclerView.ViewHolder {

        val viewHolder: RecyclerView.ViewHolder
        // View type 0 inflates row_top_ticket_type, and any other type inflates
        // row_other_ticket_type.
        if (viewType == TOP_TICKET_TYPE) {
            val view : View = LayoutInflater.from(parent.context).inflate(R.layout.row_top_ticket_type, parent, false)
            viewHolder = ViewHolderTopTicketType(view)
        }else {
            val view : View = LayoutInflater.from(parent.context).inflate(R.layout.row_other_ticket_type, parent, false)
            viewHolder = ViewHolderOtherTicketType(view)
        }

        return viewHolder
    }

    override fun getItemCount(): Int {
        return ticketTypeList.size
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Both branches set the same three fields; the two holders differ only in the layout they
        // were inflated from.
        if (holder is ViewHolderTopTicketType) {
            holder.ticketTypeName.text = ticketTypeList[holder.adapterPosition].name
            holder.ticketTypeNumberTotal.text = ticketTypeList[holder.adapterPosition].count.toString()
            holder.ticketTypeNumberIn.text = ticketTypeList[holder.adapterPosition].peopleIn.toString()
        }else if(holder is ViewHolderOtherTicketType){
            holder.ticketTypeName.text = ticketTypeList[holder.adapterPosition].name
            holder.ticketTypeNumberTotal.text = ticketTypeList[holder.adapterPosition].count.toString()
            holder.ticketTypeNumberIn.text = ticketTypeList[holder.adapterPosition].peopleIn.toString()
        }
    }

    /**
     * Only position 0 gets the top type; for a list of three items the types are 0, 1 and 1.
     */
    override fun getItemViewType(position: Int) = if (position == 0) TOP_TICKET_TYPE else OTHER_TICKET_TYPE


    /**
     * Finds the first item whose id equals the given id by scanning in order. If no item matches,
     * or the list is empty (the range 0..-1 has no values), nothing changes.
     */
    fun setTicketTypePeopleIn(id: String, peopleIn: Int){
        (0..(ticketTypeList.size - 1)).forEach { index ->
            if (id == ticketTypeList[index].id) {
                ticketTypeList[index].peopleIn = peopleIn
                // Redraws just the changed row instead of the whole list.
                notifyItemChanged(index)
                // Leaves setTicketTypePeopleIn itself, since forEach is inline, so any later items
                // with the same id keep their old value.
                return
            }
        }

    }


    private class ViewHolderTopTicketType(itemView: View) : RecyclerView.ViewHolder(itemView){
        val ticketTypeName: TextView = itemView.findViewById(R.id.text_ticket_type_name)
        val ticketTypeNumberIn: TextView = itemView.findViewById(R.id.textView_number_in)
        val ticketTypeNumberTotal: TextView = itemView.findViewById(R.id.textView_number_total)
    }

    private class ViewHolderOtherTicketType(itemView: View) : RecyclerView.ViewHolder(itemView){
        val ticketTypeName: TextView = itemView.findViewById(R.id.text_ticket_type_name)
        val ticketTypeNumberIn: TextView = itemView.findViewById(R.id.textView_number_in)
        val ticketTypeNumberTotal: TextView = itemView.findViewById(R.id.textView_number_total)
    }

    companion object {

        /**
         * View type for the first row; the value must differ from OTHER_TICKET_TYPE.
         */
        private const val TOP_TICKET_TYPE = 0
        private const val OTHER_TICKET_TYPE = 1
    }
}
