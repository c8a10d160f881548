package com.jaltetix.app.entry.booking

import android.content.res.Resources
import android.view.View
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import com.evernote.android.job.JobManager
import com.jaltetix.app.entry.BaseActivity
import com.jaltetix.app.entry.BaseApplication
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.database.TicketType
import com.jaltetix.app.entry.databinding.ActivityMainBinding
import com.jaltetix.app.entry.utils.BusStop
import com.jaltetix.app.entry.utils.FixrPref
import com.jaltetix.app.entry.utils.LogoutDialogFragment
import com.jaltetix.app.entry.utils.UIUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BookingActivity : BaseActivity(), BookingContract.BookingView {

    lateinit var binding: ActivityMainBinding

    private var isCurrentlySyncing = false
    private var isScanner = false
    var mResources: Resources? = null
    var mainActivityInterface: MainActivityInterface? = null
    private var numberPanel: LinearLayout? = null

    /**
     * Sticky, so a progress event posted before this activity registered is still delivered on
     * subscribe.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(updateProgressEvent: BusStop.UpdateProgressEvent) {

        // The maximum is taken only from the first event after it is zero, so later totals never
        // rescale the bar.
        if (binding.progressBar3.max == 0)
            binding.progressBar3.max = updateProgressEvent.total

        // The bar is pushed 5000 ahead of the reported progress, so it fills once progress comes
        // within 5000 of the total. For example, with total 20000 and current 15000 it shows 20000
        // and closes the loading panel.
        if (updateProgressEvent.currentProgress + 5000 >= updateProgressEvent.total) {

            binding.progressBar3.progress = updateProgressEvent.total

            if (binding.loadingPanel.visibility == View.VISIBLE)
                // The panel is only loaded while it is still visible, so repeated final events
                // don't reload it.
                CoroutineScope(Dispatchers.Main).launch { withContext(Dispatchers.Main) { loadLoadingPanel(this@BookingActivity) } }
        }
        else
            binding.progressBar3.progress = updateProgressEvent.currentProgress + 5000
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(refreshAnimationEvent: BusStop.RefreshAnimationEvent) {
        if (refreshAnimationEvent.isRefresh) {
            runRefresh()
            // The flag follows the event, so it stays true until a non-refresh event arrives.
            isCurrentlySyncing = true
        } else {
            isCurrentlySyncing = false
            stopRefresh()
        }
    }

    /**
     * A visible view slides down by its own height and is hidden when the slide ends; any other
     * view is made visible and slides up from that offset.
     */
    internal fun translate(view: View?, isError: Boolean, isOtherPanelWillOpen: Boolean) {

        if (view != null) {
            if (view.visibility == View.VISIBLE) {
                val animate = TranslateAnimation(
                    0F,                 // fromXDelta
                    0F,                 // toXDelta
                    0F,                 // fromYDelta
                    view.height.toFloat())              // toYDelta
                animate.interpolator = DecelerateInterpolator()
                animate.duration = 300
                animate.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {

                    }

                    // Cleanup runs only after the slide finishes, so the panel is still visible
                    // while it moves.
                    override fun onAnimationEnd(animation: Animation) {

                        if (!isScanner()) {

                            setTicketPanelOpen(false)

                            with(binding) {
                                ticketPanel.visibility = View.INVISIBLE
                                imageViewCantAdmit.visibility = View.GONE
                                buttonGoBack.visibility = View.GONE

                                // Outside scanner mode the scan button is slid back in only on a
                                // non-error close, when search isn't focused and the button isn't
                                // already visible.
                                if (!isError && !mainActivityInterface!!.isSearchFocus && mainActivityInterface!!.scanButton!!.visibility != View.VISIBLE)
                                    translateScanner(mainActivityInterface!!.scanButton)

                                if (!isError) {
                                    buttonAdmitRight.setBackgroundResource(R.drawable.btn_ripple_default_rounded)
                                    buttonAdmitRight.isEnabled = true
                                }
                            }
                        } else {

                            setTicketPanelOpen(false)


                            with(binding) {
                                ticketPanel.visibility = View.INVISIBLE
                                imageViewCantAdmit.visibility = View.GONE
                                buttonGoBack.visibility = View.GONE

                                if (!isError) {
                                    buttonAdmitRight.setBackgroundResource(R.drawable.btn_ripple_default_rounded)
                                    buttonAdmitRight.isEnabled = true
                                }

                                // Scanning restarts and orientation unlocks only when no other
                                // panel opens next, which keeps orientation locked across the
                                // switch.
                                if (!isOtherPanelWillOpen) {
                                    restartScanning()
                                    BaseApplication.instance.unlockScreenOrientation(this@BookingActivity)
                                }
                            }
                        }

                        // The ticket panel is reset to a -185 bottom margin on every close;
                        // mResources must be set before this runs.
                        UIUtils.setBottomMargin(binding.ticketPanel, -185, mResources!!)

                        numberPanel?.visibility = View.INVISIBLE
                        // The error panel is shown only after the ticket panel is hidden.
                        if (isError)
                            displayErrorPanel()

                        view.visibility = View.INVISIBLE
                    }

                    override fun onAnimationRepeat(animation: Animation) {

                    }
                })
                view.startAnimation(animate)
            } else {
                view.visibility = View.VISIBLE
                val animate = TranslateAnimation(
                    0F,                 // fromXDelta
                    0F,                 // toXDelta
                    view.height.toFloat(),
                    0F)              // toYDelta
                animate.interpolator = DecelerateInterpolator()
                animate.duration = 200
                view.startAnimation(animate)
            }
        }
    }

    /**
     * Update the toolbar texts by event bus
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(updateToolbarTitlesEvent: BusStop.UpdateToolbarTitlesEvent) {
        setCurrentEvent()
        setHeaders(updateToolbarTitlesEvent.title, updateToolbarTitlesEvent.subTitle)
    }

    /**
     * With no thread mode this runs on the posting thread, yet it shows a dialog, so it must be
     * posted from the main thread.
     */
    @Subscribe
    fun onEvent(logoutMessageEvent: BusStop.LogoutMessageEvent) {
        // The stored session is cleared before the dialog shows, so anything reading these
        // preferences afterwards sees a logged-out state.
        FixrPref.selectedEventId = 0
        FixrPref.userJson = ""
        FixrPref.authToken = ""
        FixrPref.saleAccountsJson = ""
        FixrPref.selectedSaleAccount = ""
        FixrPref.isLoggedIn = false
        FixrPref.ticketSold = 0

        LogoutDialogFragment().show(supportFragmentManager, "logout_dialog_fragment")

        JobManager.instance().allJobs
        // Every job scheduled through JobManager is cancelled, not just sync jobs.
        val allJobRequests = JobManager.instance().allJobs
        for (jobRequest in allJobRequests)
            jobRequest.cancel()
    }

    interface MainActivityInterface {
        val isSearchFocus: Boolean
        val scanButton: LinearLayout?
        val currentTicketType: MutableList<TicketType>
    }

    companion object {

    }
}
