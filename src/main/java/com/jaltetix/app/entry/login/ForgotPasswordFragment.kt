/*
 * Runs the reset-password form: the email field's done key and the reset button both send the
 * typed text to the presenter's validateCredentials. The presenter then reports back through
 * setLoading, closeKeyboard, displayError, displayMessage and displayValidationDialog. Each of
 * these does nothing once the fragment has no activity.
 */
package com.jaltetix.app.entry.login

import android.app.AlertDialog
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import com.jaltetix.app.entry.BaseFragment
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.databinding.FragmentForgetPasswordBinding
import com.jaltetix.app.entry.utils.BusStop
import com.jaltetix.app.entry.utils.UIUtils
import com.jaltetix.app.entry.utils.Utils
import com.google.gson.JsonObject
import org.greenrobot.eventbus.EventBus
import retrofit2.Response

/**
 * Asks the server to send a password reset email to the address typed in.
 */
class ForgotPasswordFragment : BaseFragment(), LoginContract.ForgotPasswordView {
    private var _binding: FragmentForgetPasswordBinding? = null
    private val binding get() = _binding!!
    private var forgotPasswordPresenter: LoginContract.ForgotPasswordPresenter? = null
    /**
     * Taken from the activity in onCreateView and used as the context for error display.
     */
    private var mContext: Context? = null

    private fun init() {
        // Colors progress bar
        val color = UIUtils.getColor(resources, R.color.white, null)
        val filter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        binding.progressBarLoading.indeterminateDrawable.colorFilter = filter

        // Only IME_ACTION_DONE is consumed (returning true); any other action returns false and
        // gets default handling.
        binding.editEmail.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                forgotPasswordPresenter!!.validateCredentials(binding.editEmail.text!!.toString())
                return@setOnEditorActionListener true
            }
            false
        }
        binding.buttonReset.setOnClickListener {
            forgotPasswordPresenter!!.validateCredentials(binding.editEmail.text!!.toString())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentForgetPasswordBinding.inflate(inflater, container, false)
        val view = binding.root
        mContext = activity
        // A new presenter is built with each view, but setPresenter keeps only the first one, so a
        // recreated view goes on with the original presenter.
        ForgotPasswordPresenter(this)
        retainInstance = true
        init()
        return view
    }

    override fun appBuildCode(): String {
        return Utils.getAppBuildCode(activity)
    }

    /**
     * Touches stay blocked until setLoading(false) clears the flag, so every setLoading(true)
     * needs a matching false, including on failure.
     */
    override fun setLoading(loading: Boolean) {
        if (activity != null) {
            if (loading) {
                // No touch reaches the window while the request runs.
                activity?.window?.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
                binding.buttonReset.visibility = View.GONE
                binding.progressLayoutLoading.visibility = View.VISIBLE
            } else {
                binding.buttonReset.visibility = View.VISIBLE
                binding.progressLayoutLoading.visibility = View.GONE
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        }
    }

    override fun closeKeyboard() {
        if (activity != null) {
            Utils.closeSoftKeyboard(requireActivity(), binding.buttonReset.windowToken)
        }
    }

    override fun displayError(response: Response<JsonObject>) {
        if (activity != null) {
            // The server's message for its error code is shown; a body without one gets the
            // generic message.
            Utils.handleError(Utils.getJsonObjectFromResponse(response), mContext, R.string.message_generic_error)
        }
    }

    override fun displayMessage(message: Int) {
        if (activity != null) {
            // Posted as an event carrying the activity, so whichever subscriber handles
            // DisplayMessageEvent shows the message.
            EventBus.getDefault()
                .post(BusStop.DisplayMessageEvent(requireActivity(), message))
        }
    }

    /**
     * Confirms that the email was sent; OK goes back to the sign-in form.
     */
    override fun displayValidationDialog() {
        if (activity != null) {
            AlertDialog.Builder(requireActivity())
                .setTitle(R.string.header_reset_password)
                .setMessage(R.string.message_reset_password_sent)
                .setPositiveButton(R.string.button_ok) { dialog, _ ->
                    dialog.dismiss()
                    activity?.onBackPressed()
                }
                .show()
        }
    }

    override fun setPresenter(presenter: LoginContract.ForgotPasswordPresenter) {
        // Later presenters are ignored, so the one from the first onCreateView keeps its state for
        // the life of the retained fragment.
        if (forgotPasswordPresenter == null) {
            forgotPasswordPresenter = presenter
        }
    }
}
