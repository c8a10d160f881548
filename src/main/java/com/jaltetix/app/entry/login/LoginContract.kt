/*
 * Defines the view and presenter contracts for the login and forgot-password screens, with each
 * view typed to its presenter through BaseView. The presenters take raw form input through
 * validateCredentials, and the views expose loading, message and error hooks for reporting
 * results.
 */
package com.jaltetix.app.entry.login

import android.os.Bundle
import com.jaltetix.app.entry.BaseView
import com.google.gson.JsonObject
import retrofit2.Response

interface LoginContract {
    interface LoginView : BaseView<LoginPresenter> {
        val isActive: Boolean

        fun appBuildCode(): String

        fun screenOrientation(lock: Boolean)

        fun setLoading(loading: Boolean)

        fun changeFragmentView(bundle: Bundle)

        fun displayError(message: Int)

        fun displayMessage(message: Int)
    }

    interface LoginPresenter {
        fun validateCredentials(
            username: String,
            password: String
        )
    }

    interface ForgotPasswordView : BaseView<ForgotPasswordPresenter> {
        fun appBuildCode(): String

        fun setLoading(loading: Boolean)

        fun closeKeyboard()

        /**
         * Takes the whole Retrofit response rather than a string resource, unlike
         * LoginView.displayError.
         */
        fun displayError(response: Response<JsonObject>)

        fun displayMessage(message: Int)

        fun displayValidationDialog()
    }

    interface ForgotPasswordPresenter {
        fun validateCredentials(email: String)
    }
}
