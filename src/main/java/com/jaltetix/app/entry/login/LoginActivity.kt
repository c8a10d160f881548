package com.jaltetix.app.entry.login

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.jaltetix.app.entry.BaseActivity
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.utils.BusStop.DisplayMessageEvent
import com.jaltetix.app.entry.utils.UIUtils
import com.google.android.material.snackbar.Snackbar

import org.greenrobot.eventbus.Subscribe

/**
 * Hosts the sign-in screens in one fragment holder, each chosen by the "tag" value; the caller
 * gets RESULT_OK once the user is signed in.
 */
class LoginActivity : BaseActivity() {

    /**
     * Set in onCreate; showFragment uses it, so it must not run before setContentView.
     */
    private var fragmentHolder: FrameLayout? = null

    /**
     * An instance the manager already holds under the tag is reused, and only a missing one is
     * built. An unknown tag gives null.
     */
    private fun getFragmentByTag(tag: String): Fragment? {
        var fragment = supportFragmentManager.findFragmentByTag(tag)
        if (fragment == null) {
            val fragmentFactory = supportFragmentManager.fragmentFactory
            when (tag) {
                "login_fragment" -> fragment =
                    fragmentFactory.instantiate(classLoader, LoginFragment::class.java.name)
                "password_fragment" -> fragment =
                    fragmentFactory.instantiate(classLoader, ForgotPasswordFragment::class.java.name)
                "login_mode_fragment", "login_single_mode_fragment", "login_mode_token_fragment" -> {
                    fragment =
                        fragmentFactory.instantiate(classLoader, LoginModeFragment::class.java.name)
                    // Only the several-accounts sign-in keeps the default "login_fragment" type,
                    // which goes on to the sale account list; the single-account and token types
                    // end the sign-in after the mode is chosen.
                    val arguments = Bundle()
                    // For example "login_single_mode_fragment" passes itself as the type, while
                    // "login_mode_fragment" passes "login_fragment".
                    arguments.putString("type", if (tag == "login_mode_fragment") "login_fragment" else tag)
                    fragment.arguments = arguments
                }
                "sale_account_fragment" -> fragment =
                    fragmentFactory.instantiate(classLoader, SaleAccountFragment::class.java.name)
            }
        }
        return fragment
    }

    /**
     * Shows the fragment for the bundle's "tag"; an unknown or missing tag closes the activity.
     */
    fun showFragment(bundle: Bundle?) {
        // A null bundle or a missing tag becomes "", which matches no fragment, so the activity
        // finishes.
        val tag = bundle?.getString("tag", "") ?: ""

        getFragmentByTag(tag)?.let {
            // The tag given to replace is what getFragmentByTag looks up on the next call.
            val fragmentTransaction = supportFragmentManager
                .beginTransaction()
                .replace(fragmentHolder!!.id, it, tag)
            // Back from the forgotten password screen returns to the sign-in form.
            if (tag == "password_fragment") {
                fragmentTransaction.addToBackStack(tag)
            }
            fragmentTransaction.commit()
        } ?: finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        fragmentHolder = findViewById(R.id.fragment_holder)

        // On recreation the fragment manager restores the fragment shown before.
        if (savedInstanceState == null) {
            showFragment(intent.extras)
        }
    }

    /**
     * Shows the messages posted by the sign-in screens as a long snackbar in the snackbar colours.
     */
    @Subscribe
    fun onEvent(displayMessageEvent: DisplayMessageEvent) {
        // Anchored to the content root, so it shows over whichever fragment is in the holder.
        val snackbar = Snackbar.make(findViewById(android.R.id.content), displayMessageEvent.message, Snackbar.LENGTH_LONG)
        val sbView = snackbar.view
        sbView.setBackgroundColor(UIUtils.getColor(resources, R.color.snackbar_background_color, null))
        val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
        textView.setTextColor(UIUtils.getColor(resources, R.color.snackbar_text_color, null))
        snackbar.show()
    }
}
