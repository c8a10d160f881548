package com.jaltetix.app.entry.booking

import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import com.jaltetix.app.entry.BaseActivity
import com.jaltetix.app.entry.BaseApplication
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.databinding.ActivityMainBinding
import com.jaltetix.app.entry.settings.SettingsActivity
import com.jaltetix.app.entry.utils.BusStop.DisplayMessageEvent
import com.jaltetix.app.entry.utils.FixrPref
import com.jaltetix.app.entry.utils.Logger
import org.greenrobot.eventbus.EventBus

class BookingActivity : BaseActivity(), BookingContract.BookingView {

    lateinit var binding: ActivityMainBinding

    private var isCurrentlyLoading: Boolean = false

    private var refreshAction: MenuItem? = null

    private var settingsAction: MenuItem? = null

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_refresh -> {
                // Without a network connection no refresh starts, and only a message event is
                // posted on the EventBus.
                if (BaseApplication.instance.isNetworkAvailable()) {
                    runRefresh()
                    onRefreshButtonClick()
                } else {
                    EventBus.getDefault().post(DisplayMessageEvent(getString(R.string.message_no_internet)))
                }
                return true
            }

            R.id.action_settings -> {
                val intent = Intent(this, SettingsActivity::class.java)
                intent.putExtra("tag", "settings_fragment")
                // Request code 2 identifies results returned from the settings screen.
                startActivityForResult(intent, 2)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Stops the refresh view while the screen is paused; this is skipped when no menu has been
        // prepared yet.
        if (refreshAction != null) {
            try {
                refreshAction!!.actionView.clearAnimation()
                refreshAction!!.actionView = null
            } catch (e: NullPointerException) {
                Logger.e("UiThread", "stopRefresh error pause")
            }

        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        val currentPage = binding.viewPager.currentItem

        // The previous refresh item's action view is cleared before the item is replaced, so no
        // old spinning view is left attached.
        if (refreshAction != null) {
            try {
                refreshAction!!.actionView.clearAnimation()
                refreshAction!!.actionView = null
            } catch (e: NullPointerException) {
                // If clearing fails, the action view is still set to null so the item falls back
                // to its plain icon.
                refreshAction!!.actionView = null
                Logger.e("UiThread", "stopRefresh error onprepare")
            }

        }
        // Menu items are looked up again on every prepare, so these references always point at the
        // menu currently shown.
        refreshAction = menu.findItem(R.id.action_refresh)
        settingsAction = menu.findItem(R.id.action_settings)

        if (settingsAction != null) {
            // The settings icon shows a tick while FixrPref.isSettings() is true, and the plain
            // icon otherwise.
            if (FixrPref.isSettings()) {
                settingsAction!!.setIcon(R.drawable.ic_settings_tick_white_24dp)
            } else {
                settingsAction!!.setIcon(R.drawable.ic_settings_white_24dp)
            }
        }
        // Re-applies the refresh state each time the menu is rebuilt, because the item was just
        // looked up again and any earlier action view has been cleared.
        if (isCurrentlyLoading) {
            runRefresh()
        }

        // Menu actions are shown only on the first page
        when (currentPage) {
            0 -> {
                menu.findItem(R.id.action_refresh).isVisible = true
                menu.findItem(R.id.action_settings).isVisible = true
            }
            1 -> {
                menu.findItem(R.id.action_refresh).isVisible = false
                menu.findItem(R.id.action_settings).isVisible = false
            }
            else -> {
            }
        }
        return true
    }

}
