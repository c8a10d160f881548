/*
 * Hosts a settings screen as a single fragment chosen by the "tag" string in the launch extras,
 * and turns that fragment's state into a result code for the caller. The fragment registers itself
 * through setSettingsActivityInterface. On back or on the toolbar's up arrow, setActivityResult
 * asks it to save and then reads its two flags to pick the result. DisplayMessageEvent posts on
 * the event bus appear here as styled snackbars.
 */
package com.jaltetix.app.entry.settings

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import com.jaltetix.app.entry.BaseActivity
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.utils.BusStop.DisplayMessageEvent
import com.jaltetix.app.entry.utils.UIUtils
import com.google.android.material.snackbar.Snackbar
import org.greenrobot.eventbus.Subscribe

class SettingsActivity : BaseActivity() {

    private var currentFragmentTag: String? = null
    /**
     * Stays null until the hosted fragment registers itself; while null, leaving the screen
     * reports RESULT_CANCELED.
     */
    private var settingsActivityInterface: SettingsActivityInterface? = null

    private lateinit var fragmentHolder: FrameLayout
    private lateinit var toolbar: Toolbar

    /**
     * saveSettings has to be called before the two queries, because in SettingsFragment saving is
     * the step that sets the final order-changed and settings-on values.
     */
    interface SettingsActivityInterface {
        fun isSettingsOn(): Boolean
        fun isOrderChanged(): Boolean
        fun saveSettings()
    }

    //region Private Methods
    private fun getFragmentByTag(tag: String?): Fragment? {
        var fragment = supportFragmentManager.findFragmentByTag(tag)
        // Only the settings tag can create a new fragment. Any other tag gets only what the
        // manager already holds, possibly null, and showFragment then finishes the activity.
        if (tag == "settings_fragment" && fragment == null) {
            fragment = supportFragmentManager.fragmentFactory
                .instantiate(classLoader, SettingsFragment::class.java.name)
        }

        return fragment
    }

    private fun init() {
        fragmentHolder = findViewById(R.id.fragment_holder)
        val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinatorLayout)
        coordinatorLayout.setStatusBarBackgroundColor(UIUtils.getColor(resources, android.R.color.transparent, null))

        toolbar = findViewById(R.id.toolbar_actionbar)
        setSupportActionBar(toolbar)
        toolbar.apply {
            setNavigationIcon(R.drawable.ic_up_white)
            // The up arrow sets the result the same way as onBackPressed before finishing, so the
            // caller sees the same code from either exit.
            toolbar.setNavigationOnClickListener {
                setActivityResult()
                finish()
            }
        }
    }

    /**
     * Saves first, then maps the flags to a code. Example: on and changed gives 1001; on and
     * unchanged gives 1000; off and changed gives 1003; off and unchanged gives 1002.
     */
    private fun setActivityResult() {
        if (settingsActivityInterface != null) {
            settingsActivityInterface!!.saveSettings()
            if (settingsActivityInterface!!.isSettingsOn()) {
                if (settingsActivityInterface!!.isOrderChanged()) {
                    setResult(1001)
                } else {
                    setResult(1000)
                }
            } else {
                if (settingsActivityInterface!!.isOrderChanged()) {
                    setResult(1003)
                } else {
                    setResult(1002)
                }
            }
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
    }

    private fun setToolbarTitle(toolbarTitle: String) {
        val textViewHeader = toolbar.findViewById<TextView>(R.id.text_title)
        textViewHeader.text = toolbarTitle
    }

    private fun showFragment(extras: Bundle?) {
        var tagFragment = ""

        if (extras != null) {
            // With no extras or no "tag" key the tag stays empty, which normally finds no fragment
            // and closes the activity at once.
            tagFragment = extras.getString("tag", "")
        }

        currentFragmentTag = tagFragment

        val fragment = getFragmentByTag(tagFragment)
        if (fragment != null) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(
                fragmentHolder.id,
                fragment,
                tagFragment
            ).commit()
        } else {
            finish()
        }
    }
    //endregion

    //region Activity Lifecycle Methods
    override fun onBackPressed() {
        setActivityResult()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        init()

        // After recreation the fragment manager restores the fragment itself, so only the tag is
        // read back; calling showFragment here would run a second replace transaction.
        if (savedInstanceState != null) {
            currentFragmentTag = savedInstanceState.getString("currentFragmentTag", "")
        } else {
            showFragment(intent.extras)
        }
    }

    @Subscribe
    fun onEvent(event: DisplayMessageEvent) {
        // Shows bus messages, such as the fragment's "Settings Reset", as a long snackbar
        // recoloured with app colours.
        val snackbar = Snackbar.make(findViewById(android.R.id.content),
            event.message, Snackbar.LENGTH_LONG)
        val snackbarView = snackbar.view
        snackbarView.setBackgroundColor(UIUtils.getColor(resources, R.color.snackbar_background_color, null))
        val textView = snackbarView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        textView.setTextColor(UIUtils.getColor(resources, R.color.snackbar_text_color, null))

        snackbar.show()
    }

    override fun onResume() {
        super.onResume()
        setToolbarTitle("Settings")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("currentFragmentTag", currentFragmentTag)
    }

    fun setSettingsActivityInterface(settingsActivityInterface: SettingsActivityInterface) {
        this.settingsActivityInterface = settingsActivityInterface
    }
    //endregion
}
