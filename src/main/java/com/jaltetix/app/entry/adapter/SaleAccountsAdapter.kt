/*
 * Lists sale accounts by name and lets the user pick one. A tap while the device is online stores
 * the chosen account as JSON in FixrPref, marks the user as logged in, and finishes the host
 * Activity with RESULT_OK. While offline, the tap posts a DisplayMessageEvent with the no-internet
 * message on the default EventBus and changes no stored state.
 */
package com.jaltetix.app.entry.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jaltetix.app.entry.BaseApplication
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.model.SaleAccount
import com.jaltetix.app.entry.utils.BusStop
import com.jaltetix.app.entry.utils.FixrPref
import com.jaltetix.app.entry.utils.Utils

import org.greenrobot.eventbus.EventBus

class SaleAccountsAdapter(private val saleAccountList: List<SaleAccount>, private val context: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolderSales).accountView.text = saleAccountList[holder.adapterPosition].name
        holder.accountLayout.setOnClickListener {
            if (Utils.isNetworkAvailable(context)) {
                // The account is serialised with the application's shared Gson before the
                // logged-in flag is set, so the stored account is in place before the result is
                // returned.
                FixrPref.selectedSaleAccount = BaseApplication.instance.gson.toJson(saleAccountList[holder.adapterPosition])
                FixrPref.isLoggedIn = true
                context.setResult(Activity.RESULT_OK)
                context.finish()
            } else {
                EventBus.getDefault().post(BusStop.DisplayMessageEvent(context, R.string.message_no_internet))
            }
        }
    }

    override fun getItemCount(): Int {
        return saleAccountList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolderSales(LayoutInflater.from(parent.context).inflate(R.layout.sale_account_item, parent, false))
    }

    private class ViewHolderSales internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val accountLayout = itemView.findViewById(R.id.sale_view) as LinearLayout
        val accountView = itemView.findViewById(R.id.account_name) as TextView
    }
}
