/*
 * Drives the login screen: validateCredentials checks that both fields are non-empty, posts them
 * to the login endpoint, then uses the returned auth token to fetch the user's sales accounts.
 * Only when both calls succeed are the user, token and accounts written to FixrPref and the view
 * told which fragment to show, so a failure at either step leaves those keys unwritten. Both
 * responses arrive asynchronously, so each callback checks the view's isActive before reporting
 * through LoginContract.LoginView.
 */
package com.jaltetix.app.entry.login

import android.os.Bundle
import com.jaltetix.app.entry.BaseApplication
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.model.Accounts
import com.jaltetix.app.entry.model.User
import com.jaltetix.app.entry.network.RestClient
import com.jaltetix.app.entry.utils.FixrPref
import com.google.firebase.crashlytics.FirebaseCrashlytics
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginPresenter(private val mLoginView: LoginContract.LoginView) : LoginContract.LoginPresenter {

    /**
     * Registering in init gives the view its presenter as soon as this object exists, with no
     * separate attach call.
     */
    init {
        mLoginView.setPresenter(this)
    }

    override fun validateCredentials(userName: String, password: String) {
        if (userName == "") {
            mLoginView.displayMessage(R.string.message_no_username)
        } else if (password == "") {
            mLoginView.displayMessage(R.string.message_no_password)
        } else {
            mLoginView.setLoading(true)
            // The login body is a plain map, and the username field is sent under the key email.
            val params = HashMap<String, String>()
            params["email"] = userName
            params["password"] = password
            mLoginView.screenOrientation(true)
            // appBuildCode() goes with both requests, and Retrofit's enqueue delivers each result
            // to the callback object instead of blocking the caller.
            RestClient.getRestClient().getLogin(mLoginView.appBuildCode(), params).enqueue(object : Callback<User> {
                override fun onResponse(call: Call<User>, response: Response<User>) {
                    if (response.isSuccessful) {
                        // A successful status with an empty body ends in the cant_login branch
                        // below, and the accounts request is never made.
                        val user: User? = response.body()
                        FixrPref.isStandardLogin = true
                        if (user != null) {
                            if (mLoginView.isActive) {
                                // The prefix follows FixrPref.isStandardLogin, which was just set
                                // to true, so this sends "Token " plus the auth token; authToken!!
                                // throws if the login body lacked auth_token.
                                RestClient.getRestClient().getSaleAccount(mLoginView.appBuildCode(), if (FixrPref.isStandardLogin) "Token " + user.authToken!! else "EventToken " + user.authToken!!).enqueue(object : Callback<Accounts> {
                                    override fun onResponse(call: Call<Accounts>, response: Response<Accounts>) {
                                        if (response.isSuccessful) {
                                            if (mLoginView.isActive) {
                                                mLoginView.screenOrientation(false)
                                                val accounts: Accounts? = response.body()
                                                // If the body or its data list is null, no branch
                                                // runs and only loading is turned off; otherwise the
                                                // list size picks the outcome: 0 shows a message, 1
                                                // stores and auto-selects that account, and 2 or
                                                // more store the list to choose from.
                                                accounts?.saleAccountList?.let { theSaleAccountList ->
                                                    when (theSaleAccountList.size) {
                                                        0 -> mLoginView.displayMessage(R.string.message_no_sale_account)
                                                        1 -> {
                                                            FixrPref.userJson = BaseApplication.instance.gson.toJson(user)       //save user
                                                            FixrPref.authToken = user.authToken!!                                            //save auth token
                                                            FixrPref.saleAccountsJson = BaseApplication.instance.gson.toJson(accounts)      //user has one account, save sales accounts
                                                            // Only the single-account branch writes
                                                            // selectedSaleAccount, taken as element 0 of the
                                                            // list.
                                                            FixrPref.selectedSaleAccount = BaseApplication.instance.gson.toJson(theSaleAccountList[0])     //user has one sales account, auto select the one
                                                            FixrPref.accessTokenEventId = 0                                                  //accessTokenId=0 for login user
                                                            FirebaseCrashlytics.getInstance().setUserId(user.id.toString())
                                                            val bundle = Bundle()
                                                            bundle.putString("tag", "login_single_mode_fragment")
                                                            // The bundle tag tells the view which fragment to
                                                            // open: login_single_mode_fragment here,
                                                            // login_mode_fragment when there are several
                                                            // accounts.
                                                            mLoginView.changeFragmentView(bundle)
                                                        }
                                                        else -> {
                                                            FixrPref.userJson = BaseApplication.instance.gson.toJson(user)       //save user
                                                            FixrPref.authToken = user.authToken!!                                              //save auth token
                                                            // This JSON is stored before the view changes, since
                                                            // SaleAccountFragment reads it back from FixrPref to
                                                            // build its list.
                                                            FixrPref.saleAccountsJson = BaseApplication.instance.gson.toJson(accounts)      //save sales accounts
                                                            FixrPref.accessTokenEventId = 0                                                    //accessTokenId=0 for login user
                                                            FirebaseCrashlytics.getInstance().setUserId(user.id.toString())
                                                            val bundle = Bundle()
                                                            bundle.putString("tag", "login_mode_fragment")
                                                            mLoginView.changeFragmentView(bundle)
                                                        }
                                                    }
                                                }
                                                mLoginView.setLoading(false)
                                            }
                                        } else {
                                            if (mLoginView.isActive) {
                                                // A failure of the accounts request, by status or by
                                                // transport, shows message_generic_error, while a
                                                // failure of the login request shows
                                                // message_cant_login.
                                                mLoginView.displayError(R.string.message_generic_error)
                                            }
                                        }
                                    }
                                    override fun onFailure(call: Call<Accounts>, t: Throwable) {
                                        if (mLoginView.isActive) {
                                            mLoginView.displayError(R.string.message_generic_error)
                                        }
                                    }
                                })
                            }
                        } else {
                            if (mLoginView.isActive) {
                                mLoginView.displayError(R.string.message_cant_login)
                            }
                        }
                    } else {
                        if (mLoginView.isActive) {
                            mLoginView.displayError(R.string.message_cant_login)
                        }
                    }
                }
                // Transport failures such as no network show the same cant_login message as a
                // rejected login.
                override fun onFailure(call: Call<User>, t: Throwable) {
                    if (mLoginView.isActive) {
                        mLoginView.displayError(R.string.message_cant_login)
                    }
                }
            })
        }
    }
}
