/*
 * Shows the signed-in user's sales accounts in a RecyclerView under a greeting, rebuilding both
 * from the user and accounts JSON that the login flow stores in FixrPref.
 */
package com.jaltetix.app.entry.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaltetix.app.entry.BaseApplication
import com.jaltetix.app.entry.BaseFragment
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.adapter.SaleAccountsAdapter
import com.jaltetix.app.entry.model.Accounts
import com.jaltetix.app.entry.model.User
import com.jaltetix.app.entry.utils.FixrPref
import java.util.Locale

/**
 * Display a list of sales accounts
 */
class SaleAccountFragment : BaseFragment() {

    /**
     * Both values come from preferences rather than fragment arguments, so they must already hold
     * valid JSON; saleAccountList!! throws when the stored accounts have no data list.
     */
    private fun init(rootView: ViewGroup) {
        val accountsString: String
        val accounts: Accounts
        val saleAccountsAdapter: SaleAccountsAdapter
        val listView: RecyclerView
        val user: User

        accountsString = FixrPref.saleAccountsJson
        accounts = BaseApplication.instance.gson.fromJson(accountsString, Accounts::class.java)
        saleAccountsAdapter = SaleAccountsAdapter(accounts.saleAccountList!!, requireActivity())
        listView = rootView.findViewById(R.id.sales_list)
        listView.layoutManager = LinearLayoutManager(activity)
        listView.setHasFixedSize(true)
        listView.adapter = saleAccountsAdapter
        user = BaseApplication.instance.gson.fromJson(FixrPref.userJson, User::class.java)
        val textView = rootView.findViewById<TextView>(R.id.text_user)
        // Locale.ENGLISH fixes the formatting of the greeting no matter what the device locale is.
        textView.text = String.format(Locale.ENGLISH, getString(R.string.text_hello_user), user.firstName)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_sale_account, container, false) as ViewGroup
        // retainInstance is set on every view creation, before init fills the freshly inflated
        // view.
        retainInstance = true
        init(rootView)
        return rootView
    }
}
