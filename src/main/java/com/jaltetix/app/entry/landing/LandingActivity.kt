/*
 * Runs the landing screen, where a user either submits an access token or opens the login screen.
 * The activity creates a LandingPresenter, which registers itself back through setPresenter, and
 * then sends the token input to it. The presenter reports back through the view methods to toggle
 * loading, show messages and open LoginActivity. Both the token path and the login link start
 * LoginActivity with request code 1. A RESULT_OK on that code opens the event list and closes this
 * screen.
 */
package com.jaltetix.app.entry.landing

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.jaltetix.app.entry.BaseActivity
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.databinding.ActivityLandingBinding
import com.jaltetix.app.entry.event.EventListActivity
import com.jaltetix.app.entry.login.LoginActivity
import com.jaltetix.app.entry.utils.BusStop.DisplayMessageEvent
import com.jaltetix.app.entry.utils.UIUtils
import com.jaltetix.app.entry.utils.Utils
import com.google.android.material.snackbar.Snackbar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class LandingActivity : BaseActivity(), LandingContract.LandingView {
    /**
     * Filled only by the presenter's constructor calling setPresenter. The listeners set up in
     * init() dereference it.
     */
    private var landingPresenter: LandingContract.LandingPresenter? = null
    private lateinit var binding: ActivityLandingBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLandingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The instance isn't kept here, because its constructor hands itself to setPresenter. This
        // has to run before init() so the listeners have a presenter.
        LandingPresenter(this)
        init()
    }

    private fun init() {
        binding.textViewToken.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                landingPresenter!!.loginToken(binding.textViewToken.text!!.toString())
                return@setOnEditorActionListener true
            }
            false
        }

        binding.textViewToken.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun afterTextChanged(editable: Editable) {
                // The button is enabled and drawn in white only while the field has text. Clearing
                // the field disables it again and tints its text with the background colour.
                if (editable.isEmpty()) {
                    binding.submitTokenButton.isEnabled = false
                    binding.submitTokenButton.setTextColor(UIUtils.getColor(resources, R.color.theme_background, null))
                } else {
                    binding.submitTokenButton.setTextColor(UIUtils.getColor(resources, R.color.white, null))
                    binding.submitTokenButton.isEnabled = true
                }
            }
        })
        binding.submitTokenButton.setOnClickListener {
            // The keyboard is hidden before the request so it doesn't cover the loading indicator.
            Utils.closeSoftKeyboard(this@LandingActivity, binding.submitTokenButton.windowToken)
            landingPresenter!!.loginToken(binding.textViewToken.text!!.toString())
        }

        binding.loginLayout.setOnClickListener {
            val intent = Intent(baseContext, LoginActivity::class.java)
            intent.putExtra("tag", "login_fragment")
            // Request code 1 sends this result to the same onActivityResult branch as the token
            // flow.
            startActivityForResult(intent, 1)
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
        }

        val color = UIUtils.getColor(resources, R.color.white, null)
        val filter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        // SRC_IN recolours the spinner's opaque pixels white while keeping its shape.
        binding.progressBarLoading.indeterminateDrawable.setColorFilter(filter)
    }

    override fun setPresenter(presenter: LandingContract.LandingPresenter) {
        // Only the first presenter passed in is kept, and later calls are ignored.
        if (landingPresenter == null) {
            landingPresenter = presenter
        }
    }

    override fun appBuildCode(): String {
        return Utils.getAppBuildCode(this)
    }

    /**
     * EventBus's default bus delivers this only while this instance is registered as a subscriber.
     * The handler builds a long Snackbar on the content view, using custom background and text
     * colours.
     */
    @Subscribe
    fun onEvent(displayMessageEvent: DisplayMessageEvent) {
        val snackbar = Snackbar.make(
            findViewById(android.R.id.content),
            displayMessageEvent.message,
            Snackbar.LENGTH_LONG
        )
        val sbView: View = snackbar.view
        sbView.setBackgroundColor(UIUtils.getColor(resources, R.color.snackbar_background_color, null))
        val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
        textView.setTextColor(UIUtils.getColor(resources, R.color.snackbar_text_color, null))
        snackbar.show()
    }

    override fun displayMessage(messageId: Int) {
        // The message is posted to the bus instead of being shown directly, so onEvent (and any
        // other registered subscriber) displays it.
        EventBus.getDefault().post(DisplayMessageEvent(this, messageId))
    }

    override fun displayErrorMessage() {
        // A failed request shows the no-internet message when there is no connection, and the
        // generic error otherwise.
        if (Utils.isNetworkAvailable(this)) {
            displayMessage(R.string.message_generic_error)
        } else {
            displayMessage(R.string.message_no_internet)
        }
    }

    override fun setLoading(value: Boolean) {
        if (value) {
            val window: Window? = window
            // FLAG_NOT_TOUCHABLE makes the window ignore all touches while a request is in flight,
            // and the false branch clears it again.
            window?.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            binding.submitTokenButton.visibility = View.GONE
            binding.progressLayoutLoading.visibility = View.VISIBLE
        } else {
            binding.submitTokenButton.visibility = View.VISIBLE
            binding.progressLayoutLoading.visibility = View.GONE
            val window: Window? = window
            window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    override fun startLoginActivity() {
        // The network callback can arrive after the activity has started finishing, and this check
        // skips navigation in that case.
        if (!isFinishing) {
            val main = Intent(this, LoginActivity::class.java)
            main.putExtra("tag", "login_mode_token_fragment")
            startActivityForResult(main, 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only a RESULT_OK for request 1 continues. The activity then finishes so Back doesn't
        // return to the landing screen.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            val main = Intent(this, EventListActivity::class.java)
            main.putExtra("tag", "event_list_fragment")
            startActivity(main)
            finish()
        }
    }

}
