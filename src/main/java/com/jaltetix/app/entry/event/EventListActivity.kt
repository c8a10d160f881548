/*
 * Hosts one fragment in a frame holder, chosen by the "tag" extra of the launching intent, under a
 * toolbar whose title is the selected sale account's name. Only the "event_list_fragment" tag is
 * created when not yet attached; any other unknown tag closes the activity. The options menu
 * either logs out, which cancels jobs, clears stored session data and returns to the landing
 * screen, or shows the licences dialog. Messages posted on the event bus are shown as snackbars,
 * and the current fragment tag survives recreation through the saved state.
 */
package com.jaltetix.app.entry.event

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment

import com.evernote.android.job.JobManager
import com.jaltetix.app.entry.BaseActivity
import com.jaltetix.app.entry.BaseApplication
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.landing.LandingActivity
import com.jaltetix.app.entry.model.SaleAccount
import com.jaltetix.app.entry.utils.BusStop
import com.jaltetix.app.entry.utils.FixrPref
import com.jaltetix.app.entry.utils.LicencesDialogFragment
import com.jaltetix.app.entry.utils.UIUtils
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics

import org.greenrobot.eventbus.Subscribe

class EventListActivity : BaseActivity() {

    private var toolbar: Toolbar? = null
    private var progressBar: ProgressBar? = null
    private var fragmentHolder: FrameLayout? = null
    /**
     * Set by showFragment on a fresh start and restored from the saved state on recreation;
     * written back in onSaveInstanceState.
     */
    private var currentFragmentTag: String? = null

    /**
     * Parses the stored selected sale account JSON and uses its name; an empty preference, or JSON
     * that parses to null, leaves the title as "".
     */
    private val mainTitle: String
        get() {
            var title: String? = ""
            val mSelectedSaleAccount = FixrPref.selectedSaleAccount
            if (mSelectedSaleAccount != "") {
                val mSaleAccount = BaseApplication.instance.gson.fromJson<SaleAccount>(mSelectedSaleAccount, SaleAccount::class.java)
                if (mSaleAccount != null) {
                    title = mSaleAccount.name
                }
            }
            return title!!
        }

    /**
     * Must run after setContentView, since every view here comes from findViewById;
     * setToolbarTitle and setToolbarSubTitle use toolbar with !! and need it set first.
     */
    private fun init() {
        fragmentHolder = findViewById(R.id.fragment_holder)
        progressBar = findViewById(R.id.progressBar_event)
        val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinatorLayout)
        coordinatorLayout.setStatusBarBackgroundColor(UIUtils.getColor(resources, android.R.color.transparent, null))
        toolbar = findViewById(R.id.toolbar_actionbar)
        // Making the toolbar the support action bar is what lets onCreateOptionsMenu inflate
        // menu_event into it.
        setSupportActionBar(toolbar)
    }

    /**
     * Logout and clean data
     */
    private fun logout() {
        // Cancels the scheduled requests (the periodic sync) as well as the jobs in memory.
        JobManager.instance().cancelAll()
        // cancel all scheduled jobs
        for (job in JobManager.instance().allJobs) {
            job.cancel()
        }

        // Resets the session preferences: no event selected, user, token and sale account data
        // emptied, logged-in flag off and the sold ticket count back to 0.
        FixrPref.apply {
            // clear data from preferences
            selectedEventId = 0
            userJson = ""
            authToken = ""
            saleAccountsJson = ""
            selectedSaleAccount = ""
            isLoggedIn = false
            setTicketSold(0)
        }
        // Clears the user id attached to crash reports so later reports are not tied to the
        // logged-out user.
        FirebaseCrashlytics.getInstance().setUserId("")
        startActivity(Intent(this@EventListActivity, LandingActivity::class.java))
        // Finishing removes this screen from the back stack, so Back from the landing screen does
        // not return to the event list.
        finish()
    }

    private fun setToolbarTitle(title: String, subTitle: String) {
        toolbar!!.findViewById<TextView>(R.id.text_title).text = title
        toolbar!!.findViewById<TextView>(R.id.text_subTitle).text = subTitle
    }

    /**
     * Returns the attached fragment for the tag; the event list fragment is created when missing
     */
    private fun getFragmentByTag(tag: String): Fragment? {
        var fragment: Fragment?
        fragment = supportFragmentManager.findFragmentByTag(tag)
        // Any other tag with no attached fragment returns null, which makes showFragment finish
        // the activity.
        if (tag == "event_list_fragment" && fragment == null) {
            fragment = Fragment.instantiate(this, EventListFragment::class.java.name)
        }
        return fragment
    }

    private fun showFragment(bundle: Bundle?) {
        // Missing extras or a missing "tag" key both give "", which is not the list tag, so unless
        // a fragment tagged "" is attached the activity finishes.
        val tag: String = if (bundle != null) bundle.getString("tag", "") else ""
        currentFragmentTag = tag
        setToolbarTitle(mainTitle, "")
        val fragment = getFragmentByTag(tag)
        if (fragment != null) {
            supportFragmentManager
                    .beginTransaction()
                    .replace(fragmentHolder!!.id, fragment, tag)
                    .commit()
        } else {
            finish()
        }
    }

    /**
     * Takes a View visibility constant; the null check makes calls before init() do nothing.
     */
    fun changeProgressBarVisibility(visibility: Int) {
        if (progressBar != null) {
            progressBar!!.visibility = visibility
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event)
        init()
        // On recreation showFragment is not called, so no new transaction is made; only the tag
        // and the toolbar title are restored here.
        if (savedInstanceState != null) {
            currentFragmentTag = savedInstanceState.getString("currentFragmentTag", "")
            setToolbarTitle(mainTitle, "")
        } else {
            showFragment(intent.extras)
        }
        // When the preference is false the booking screen is opened on top, with this activity
        // kept beneath it.
        if (!FixrPref.isOnEventPage) {
            startActivity(Intent(this@EventListActivity, com.jaltetix.app.entry.booking.BookingActivity::class.java))
        }
    }

    /**
     * Inflate menu for toolbar
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_event, menu)
        return true
    }

    /**
     * Runs when a DisplayMessageEvent is posted on the bus while this activity is registered with
     * it.
     */
    @Subscribe
    fun onEvent(displayMessageEvent: BusStop.DisplayMessageEvent) {
        // show message received from bus
        val snackbar = Snackbar.make(findViewById(android.R.id.content), displayMessageEvent.message, Snackbar.LENGTH_LONG)
        val snackbarView = snackbar.view
        snackbarView.setBackgroundColor(UIUtils.getColor(resources, R.color.snackbar_background_color, null))
        // Recolours the snackbar's own message view to match the app's snackbar colours.
        val textView = snackbarView.findViewById<TextView>(R.id.snackbar_text)
        textView.setTextColor(UIUtils.getColor(resources, R.color.snackbar_text_color, null))
        snackbar.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Both handled items return true to consume the click; other items go to the default
        // handling.
        return when (id) {
            R.id.action_logout -> {
                logout()
                true
            }
            R.id.action_licences -> {
                LicencesDialogFragment.displayLicences(supportFragmentManager)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("currentFragmentTag", currentFragmentTag)
    }

    /**
     * A null subtitle clears the text instead of leaving the previous one.
     */
    fun setToolbarSubTitle(title: String?) {
        val textView = toolbar!!.findViewById<TextView>(R.id.text_subTitle)
        if (title != null) {
            textView.text = title
        } else {
            textView.text = ""
        }
    }
}
