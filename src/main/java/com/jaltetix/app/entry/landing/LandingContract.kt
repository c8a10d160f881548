/*
 * Pairs the landing view with its presenter: the presenter receives a token, and the view handles
 * build code, loading state, messages and navigation.
 */
package com.jaltetix.app.entry.landing

import com.jaltetix.app.entry.BaseView

interface LandingContract {
    interface LandingView : BaseView<LandingPresenter> {
        fun appBuildCode(): String
        fun setLoading(value: Boolean)
        fun displayMessage(messageId: Int)
        fun displayErrorMessage()
        fun startLoginActivity()
    }

    interface LandingPresenter {
        fun loginToken(accessToken: String)
    }
}
