/*
 * Shows the username and password form and acts as the LoginContract view, passing input to the
 * presenter and showing its results. onCreateView inflates the binding and constructs
 * LoginPresenter(this). It then tints the progress bar and wires the listeners. loginPresenter is
 * only assigned through setPresenter, so the listeners' non-null assertions depend on that
 * constructor having called it. setLoading, displayError and screenOrientation handle touch
 * blocking, the spinner and orientation locking around a request. Navigation goes through
 * LoginActivity.showFragment with a bundle whose "tag" names the target fragment.
 */
package com.jaltetix.app.entry.login

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener
import com.jaltetix.app.entry.BaseApplication
import com.jaltetix.app.entry.BaseFragment
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.databinding.FragmentLoginBinding
import com.jaltetix.app.entry.utils.BusStop
import com.jaltetix.app.entry.utils.UIUtils
import com.jaltetix.app.entry.utils.Utils
import org.greenrobot.eventbus.EventBus

class LoginFragment : BaseFragment(), LoginContract.LoginView {
    private var _binding: FragmentLoginBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() =  _binding!!
    private var loginPresenter: LoginContract.LoginPresenter? = null
    private var mContext: Context? = null

    private fun init() {
        // Colors progress bar
        val color = UIUtils.getColor(resources, R.color.white, null)
        val mode = PorterDuff.Mode.SRC_IN
        val filter = PorterDuffColorFilter(color, mode)
        // SRC_IN keeps the spinner's shape but replaces its colour with white.
        binding.progressBarLoading.indeterminateDrawable.colorFilter = filter
    }

    private fun setButtonListeners() {
        binding.editPassword.setOnEditorActionListener(OnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                loginPresenter!!.validateCredentials(
                    binding.editUsername.text!!.toString(),
                    binding.editPassword.text!!.toString()
                )
                return@OnEditorActionListener true
            }
            false
        })
        binding.buttonLogin.setOnClickListener {
            // The keyboard is closed before validating so it does not cover the loading state or
            // the error that follows.
            Utils.closeSoftKeyboard(
                requireActivity(),
                binding.buttonLogin.windowToken
            )
            loginPresenter!!.validateCredentials(
                binding.editUsername.text!!.toString(),
                binding.editPassword.text!!.toString()
            )
        }
        binding.buttonForgottenPassword.setOnClickListener { setForgotPasswordClick() }
    }

    private fun setForgotPasswordClick() {
        val bundle = Bundle()
        // LoginActivity picks the fragment to show from the "tag" value.
        bundle.putString("tag", "password_fragment")
        (activity as LoginActivity).showFragment(bundle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentLoginBinding.inflate(inflater, container,false)
        val view = binding.root
        mContext = activity
        LoginPresenter(this)
        // Keeps this fragment instance across configuration changes.
        retainInstance = true
        init()
        setButtonListeners()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not held while the instance is
        // retained.
        _binding = null
    }

    /**
     * Lets callers skip UI updates once the fragment is detached.
     */
    override val isActive: Boolean
        get() = isAdded

    override fun appBuildCode(): String {
        return Utils.getAppBuildCode(activity)
    }

    override fun screenOrientation(lock: Boolean) {
        if (activity != null) {
            if (lock) {
                BaseApplication.instance.lockCurrentScreenOrientation(activity)
            } else {
                BaseApplication.instance.unlockScreenOrientation(requireActivity())
            }
        }
    }

    override fun setLoading(loading: Boolean) {
        if (loading) {
            // Blocks all touches on the window while a request runs. The else branch clears the
            // flag, so each setLoading(true) needs a matching setLoading(false), or the screen
            // stays untouchable.
            activity?.window?.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            binding.buttonLogin.visibility = View.GONE
            binding.progressLayoutLoading.visibility = View.VISIBLE
        } else {
            binding.buttonLogin.visibility = View.VISIBLE
            binding.progressLayoutLoading.visibility = View.GONE
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    override fun changeFragmentView(bundle: Bundle) {
        if (activity != null) {
            (activity as LoginActivity).showFragment(bundle)
        }
    }

    override fun displayError(message: Int) {
        if (activity != null) {
            // Unlocks orientation and ends loading before the error is shown. With no network, the
            // passed message is replaced by the no-internet string.
            BaseApplication.instance.unlockScreenOrientation(requireActivity())
            setLoading(false)
            if (Utils.isNetworkAvailable(activity)) {
                Utils.handleError(null, mContext, message)
            } else {
                Utils.handleError(null, mContext, R.string.message_no_internet)
            }
        }
    }

    override fun displayMessage(message: Int) {
        if (activity != null) {
            // Posted to EventBus, so the message only appears if a subscriber handles
            // DisplayMessageEvent.
            EventBus.getDefault()
                .post(BusStop.DisplayMessageEvent(requireActivity(), message))
        }
    }

    override fun setPresenter(presenter: LoginContract.LoginPresenter) {
        // Only the first presenter is kept, and later calls are ignored.
        if (loginPresenter == null) {
            loginPresenter = presenter
        }
    }
}
