/*
 * Hosts the ticket type fragment in a frame, chooses it from the "tag" extra of the launching
 * intent, and tells the caller through the activity result whether anything changed. The fragment
 * registers itself with setTicketTypeInterface, and the activity then uses that interface in three
 * places: up navigation, back press and the save menu item. Each of these sets RESULT_OK or
 * RESULT_CANCELED before finishing, and save writes the data first. Messages arriving as
 * DisplayMessageEvent are shown in a recoloured snackbar.
 */
package com.jaltetix.app.entry.tickettype

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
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

class TicketTypeActivity : BaseActivity() {
    private var toolbar: Toolbar? = null

    /**
     * Implemented by the hosted fragment, so the activity can ask whether anything changed and can
     * trigger a save without knowing the fragment's type.
     */
    interface TicketTypeInterface {
        fun isDataChanged(): Boolean

        fun saveTicketType()
    }

    /**
     * Stays null until the fragment registers itself; while null, leaving gives RESULT_CANCELED
     * and the save item does nothing except consume the click.
     */
    private var mTicketTypeInterface: TicketTypeInterface? = null

    private var fragmentHolder: FrameLayout? = null
    /**
     * Written out in onSaveInstanceState and read back in onCreate when the activity is recreated.
     */
    private var currentFragmentTag: String? = null

    private fun getFragmentByTag(tag: String): Fragment? {
        // Reuse an existing fragment, otherwise create the ticket type fragment.
        var fragment = supportFragmentManager.findFragmentByTag(tag)
        // Only "ticket_type_fragment" creates a new fragment; any other tag with no existing
        // fragment returns null, and showFragment then finishes the activity.
        if ((tag == "ticket_type_fragment") && fragment == null) {
            val fragmentFactory = supportFragmentManager.fragmentFactory
            fragment =
                fragmentFactory.instantiate(classLoader, TicketTypeFragment::class.java.name)
        }

        return fragment
    }

    private fun init() {
        fragmentHolder = findViewById(R.id.fragment_holder)
        val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinatorLayout)
        coordinatorLayout.setStatusBarBackgroundColor(UIUtils.getColor(resources, android.R.color.transparent, null))
        toolbar = findViewById(R.id.toolbar_actionbar)
        setSupportActionBar(toolbar)
        toolbar!!.setNavigationIcon(R.drawable.ic_up_white)
        // Up navigation sets the result before finishing, just as a back press does.
        toolbar!!.setNavigationOnClickListener {
            setActivityResult()
            finish()
        }
    }

    private fun setActivityResult() {
        mTicketTypeInterface?.let {
            // RESULT_OK only when the fragment reports a change, so the caller can skip reloading
            // otherwise.
            if (it.isDataChanged())
                setResult(RESULT_OK)
            else setResult(RESULT_CANCELED)
        } ?: setResult(RESULT_CANCELED)
    }

    private fun setToolbarTitle(title: String) {
        toolbar!!.findViewById<TextView>(R.id.text_title).text = title
    }

    @Subscribe
    fun onEvent(displayMessageEvent: DisplayMessageEvent) {
        val text = displayMessageEvent.message
        // The snackbar is anchored to the content root and shown for the long duration.
        val snackbar = Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG)
        val sbView = snackbar.view
        sbView.setBackgroundColor(UIUtils.getColor(resources, R.color.snackbar_background_color, null))
        val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
        textView.setTextColor(UIUtils.getColor(resources, R.color.snackbar_text_color, null))
        snackbar.show()
    }

    private fun showFragment(bundle: Bundle?) {
        // Missing extras and a missing "tag" key both give "", which matches no fragment and so
        // finishes the activity.
        val tag = bundle?.getString("tag", "") ?: ""

        currentFragmentTag = tag

        getFragmentByTag(tag)?.let {
            supportFragmentManager
                .beginTransaction()
                .replace(fragmentHolder!!.id, it, tag)
                .commit()
        } ?: finish()
    }

    override fun onBackPressed() {
        setActivityResult()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tickettype)
        init()

        // On recreation the fragment manager restores the shown fragment itself, so only the tag
        // is read back and no new transaction is made.
        if (savedInstanceState != null) {
            currentFragmentTag = savedInstanceState.getString("currentFragmentTag", "")
        } else {
            showFragment(intent.extras)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_ticket, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.action_save) {
            // The save is written before the result is computed and the activity finishes.
            mTicketTypeInterface?.let {
                it.saveTicketType()
                setActivityResult()
                finish()
            }
            // The click counts as handled even when no fragment has registered.
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume, so the title is applied again after the activity returns to the
        // foreground.
        setToolbarTitle(getString(R.string.header_ticket_type))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("currentFragmentTag", currentFragmentTag)
    }

    fun setTicketTypeInterface(ticketTypeInterface: TicketTypeInterface) {
        mTicketTypeInterface = ticketTypeInterface
    }
}
