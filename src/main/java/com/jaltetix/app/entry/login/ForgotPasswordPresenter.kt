/*
 * Runs the forgotten-password request for the view it is built with, and that view is its only
 * state. An empty email is turned away with a message. Otherwise the email is posted as the
 * "email" field to forgetPassword, along with the view's build code. The view then shows a loading
 * state, followed by a confirmation dialog, the error body or a generic message. The presenter
 * registers itself in init, so the view must be able to accept setPresenter while the presenter is
 * still being built.
 */
package com.jaltetix.app.entry.login

import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.network.RestClient
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Registers itself with the view on construction, like LoginPresenter.
 */
class ForgotPasswordPresenter(private val mForgotPasswordView: LoginContract.ForgotPasswordView) :
    LoginContract.ForgotPasswordPresenter {

    init {
        mForgotPasswordView.setPresenter(this)
    }

    override fun validateCredentials(email: String) {
        // An empty email is rejected locally with no request.
        if (email == "") {
            mForgotPasswordView.displayMessage(R.string.message_no_username)
        } else {
            // The keyboard closes and loading starts before the request. Both callbacks switch
            // loading off first, so the spinner does not outlive the call whichever way it ends.
            mForgotPasswordView.closeKeyboard()
            mForgotPasswordView.setLoading(true)
            val params = HashMap<String, String>()
            params["email"] = email
            // enqueue sends the call asynchronously, so this method returns before any callback
            // runs and the result reaches the view only through the callbacks.
            RestClient.getRestClient().forgetPassword(mForgotPasswordView.appBuildCode(), params).enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    mForgotPasswordView.setLoading(false)
                    if (response.isSuccessful) {
                        mForgotPasswordView.displayValidationDialog()
                    } else {
                        // An unknown email comes back as an error body, whose message is shown.
                        mForgotPasswordView.displayError(response)
                    }
                }

                // Retrofit reports a call that got no HTTP response here, unlike the error codes
                // seen in onResponse, so there is no body to show and a generic message is used.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    mForgotPasswordView.setLoading(false)
                    mForgotPasswordView.displayMessage(R.string.message_generic_error)
                }
            })
        }
    }
}
