/*
 * Checks an access token against the sale-account endpoint and turns the result into stored
 * preferences or view messages. The constructor attaches the presenter to its view, so creating it
 * is enough. loginToken turns on loading, queues an asynchronous request and, in every callback
 * branch, turns loading off first. A non-empty account list is saved to FixrPref before the view
 * is asked to open LoginActivity.
 */
package com.jaltetix.app.entry.landing

import com.jaltetix.app.entry.BaseApplication
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.model.Accounts
import com.jaltetix.app.entry.network.RestClient
import com.jaltetix.app.entry.utils.FixrPref
import com.google.firebase.crashlytics.FirebaseCrashlytics
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LandingPresenter(private val mLandingView: LandingContract.LandingView) :
    LandingContract.LandingPresenter {
    init {
        mLandingView.setPresenter(this)
    }

    override fun loginToken(accessToken: String) {
        // Only an exact empty string is rejected, so a token of spaces is still sent.
        if (accessToken == "") {
            mLandingView.displayMessage(R.string.message_no_token)
            return
        }
        mLandingView.setLoading(true)

        val call = RestClient.getRestClient()
            .getSaleAccount(mLandingView.appBuildCode(), "EventToken $accessToken")
        call.enqueue(object : Callback<Accounts?> {
            override fun onResponse(call: Call<Accounts?>, response: Response<Accounts?>) {
                mLandingView.setLoading(false)
                if (response.isSuccessful) {
                    // This flag is cleared on any successful response, including one whose account
                    // list is empty.
                    FixrPref.isStandardLogin = false
                    val accounts = response.body()
                    // A successful response with no or an empty account list stores nothing and
                    // shows no message.
                    if (!accounts?.saleAccountList.isNullOrEmpty()) {
                        // userJson and saleAccountsJson receive the same serialized accounts
                        // object.
                        FixrPref.userJson = BaseApplication.instance.gson.toJson(accounts)
                        FixrPref.authToken = accessToken

                        FixrPref.saleAccountsJson = BaseApplication.instance.gson.toJson(accounts)
                        // The first sale account becomes the selected one.
                        FixrPref.selectedSaleAccount = (
                            BaseApplication.instance.gson.toJson(
                                accounts.saleAccountList!![0]
                            )
                        )

                        // Resets any stored event id to 0 for the new token session.
                        FixrPref.accessTokenEventId = 0

                        //Crashlytics
                        val name = if (accounts.saleAccountList!![0].name != null) {
                            accounts.saleAccountList!![0].name!!
                        } else {
                            "Not Available"
                        }

                        // The Crashlytics user id has the form "name (uniqueId)", using "Not
                        // Available" when the first account has no name.
                        FirebaseCrashlytics.getInstance()
                            .setUserId(name + " (" + FixrPref.uniqueId + ")")

                        mLandingView.startLoginActivity()
                    }
                } else {
                    // A 401 or 404 is treated as a bad token, and any other code, such as 500,
                    // gets the generic error.
                    if ((response.code() == 401) || (response.code() == 404)) {
                        mLandingView.displayMessage(R.string.message_invalid_token)
                    } else {
                        mLandingView.displayMessage(R.string.message_generic_error)
                    }
                }
            }

            override fun onFailure(call: Call<Accounts?>, t: Throwable) {
                mLandingView.setLoading(false)
                // A transport failure is passed to the view, which picks the message based on
                // connectivity.
                mLandingView.displayErrorMessage()
            }

        })
    }
}
