/*
 * Shows one event's bookings on a two-page pager, with a ticket list on page 0 and a camera
 * scanner on page 1, and opens a bottom ticket panel for each looked-up booking so staff can admit
 * some or all of its remaining tickets. A reference goes to the presenter through
 * getBookingReference. onGetBookingReferenceDone then styles any error or warning and calls
 * ticketPanelPressed, which fills the panel with setPanelData and slides it in with translate. An
 * admission goes out through updateCurrentBooking, and onProcessedFinish receives an integer
 * result that picks tick or cross feedback, a snackbar, or an offline-admit retry. The steps share
 * currentBooking, numberTicket, isWarning, isError, isTicketPanelOpen and isAdmitOfflineAllowed,
 * so each step relies on the fields the previous one set. Sync jobs go through JobManager, and
 * EventBus events drive the progress bar, the refresh spinner, the toolbar and logout.
 */
package com.jaltetix.app.entry.booking

import android.Manifest
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.TransitionDrawable
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.text.Html
import android.text.Spanned
import android.text.format.DateFormat
import android.transition.Slide
import android.transition.TransitionManager
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.ViewPager
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.jaltetix.app.entry.BaseActivity
import com.jaltetix.app.entry.BaseApplication
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.adapter.EventFragmentPagerAdapter
import com.jaltetix.app.entry.database.Booking
import com.jaltetix.app.entry.database.Event
import com.jaltetix.app.entry.database.RealmManager
import com.jaltetix.app.entry.database.TicketType
import com.jaltetix.app.entry.databinding.ActivityMainBinding
import com.jaltetix.app.entry.settings.SettingsActivity
import com.jaltetix.app.entry.utils.BusStop
import com.jaltetix.app.entry.utils.BusStop.DisplayMessageEvent
import com.jaltetix.app.entry.utils.FixrPref
import com.jaltetix.app.entry.utils.Logger
import com.jaltetix.app.entry.utils.LogoutDialogFragment
import com.jaltetix.app.entry.utils.UIUtils
import com.jaltetix.app.entry.utils.Utils
import com.google.android.material.snackbar.Snackbar
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Main Activity of the application.
 */
class BookingActivity : BaseActivity(), BookingContract.BookingView {

    /*
    INIT
    */
    var mResources: Resources? = null

    /**
     * Inflated first thing in onCreate, and every view access in this class goes through it.
     * Calling any panel or animation method before onCreate has run throws, because a lateinit
     * property is read before it is set.
     */
    lateinit var binding: ActivityMainBinding
    /**
     * Gives access to the scan button, search focus and current ticket types
     */
    internal var mainActivityInterface: MainActivityInterface? = null
    /**
     * Filled through setPresenter, which keeps the first presenter it receives and ignores later
     * ones. Lookups and admissions dereference it with !!.
     */
    private var bookingPresenter: BookingContract.BookingPresenter? = null

    /**
     * Only saved and restored under the "menuPosition" key of the instance state.
     */
    private var currentPositionMenu = 0
    var connectionLayout: LinearLayout? = null
    /**
     * The booking the ticket panel currently describes. setPanelData and onProcessedFinish set it.
     * Closing the panel, a rapid-scan reset or a tap on the tick overlay sets it back to null.
     * Number stepping and offline admission read it.
     */
    var currentBooking: Booking? = null
    private var isDrawerOpen = false
    /**
     * True while the yellow warning style from displayWarningPanelStyle is applied. Each path that
     * clears it also reverses the shadow TransitionDrawable, so the background and the flag stay
     * in step.
     */
    var isWarning = false
    /**
     * Set when a lookup or an admission fails. translate reads it to decide whether the error
     * panel follows a close. Back and close skip the rapid-scan shortcut while it is true.
     */
    private var isError = false
    private var isSearchOpen = false
    //Set back to false when a scan is complete so that it can be done again
    internal var isScannerProcessing = false
    /**
     * Tells onPrepareOptionsMenu to put the spinning refresh view back after the menu is rebuilt.
     * runRefresh and startRefresh set it, stopRefresh clears it, and it is saved under "refresh".
     */
    private var isCurrentlyLoading = false
    /**
     * Saved under "sync". While false, onCreate schedules the periodic sync and one immediate
     * sync, then sets it to true so a recreated activity does not schedule them again.
     */
    private var isAlreadySync = false
    /**
     * Changes buttonGoBack from a plain go-back into an offline admit. Results 5 to 8 in
     * onProcessedFinish set it. A success or a submitted offline admit clears it.
     */
    private var isAdmitOfflineAllowed = false
    private var isCurrentlySyncing = false
    /**
     * Filled by setCurrentEvent from the stored Event and carried across recreation under
     * "eventId".
     */
    private var eventId: Long = 0
    /**
     * search num ticket when Warning + offline
     **/
    private var numberTicket: Int = 0
    /**
     * Mirrors the scanner torch. setTorch flips it only when the scanner fragment is found, and it
     * is saved under "isTorch".
     */
    private var isTorch = false
    /**
     * True from onChangeAdmitLayout(true) until onChangeAdmitLayout(false) or result 7 or 8
     * arrives. While it is set, back does not close the panel, so an admission in flight keeps its
     * panel.
     */
    private var isProcessing = false
    /**
     * Looked up inside the inflated ticket panel by setPanelData. Its visibility decides whether
     * the right admit button submits a count or first slides the number picker in.
     */
    private var numberPanel: LinearLayout? = null
    /**
     * Both stepper buttons are found once in setTicketPanel. Their enabled state is kept in line
     * with numberTicket by setPanelData and setNumberDisplay.
     */
    private var minusButton: ImageButton? = null
    private var plusButton: ImageButton? = null
    /**
     * Bound in the normal branch of setPanelData and rewritten on each plus or minus step.
     */
    private var enteredNumber: TextView? = null
    /**
     * Outside code can read this but not assign it directly; setTicketPanelOpen and
     * setTicketPanelState change it. translate clears it when a close animation ends. It is saved
     * under "isTicketPanelOpen".
     */
    var isTicketPanelOpen = false
        private set
    private var toolbar: Toolbar? = null
    private var title: String? = ""
    private var subTitle = ""
    private var refreshAction: MenuItem? = null
    private var settingsAction: MenuItem? = null
    /**
     * Tracks whether the pager shows page 1. The rapid-scan shortcuts and the restart of scanning
     * after a close apply only while it is true.
     */
    var isScanner = false
        private set
    /**
     * Stays -1 until scheduleAdvancedJob stores the id of the periodic sync request. It is saved
     * under "jobId" so a recreated activity checks and cancels the same job.
     */
    private var jobId = -1

    private fun cancelJob(jobId: Int) {
        JobManager.instance().cancel(jobId)
    }

    /**
     * Plays the validation feedback: it runs the shadow TransitionDrawable forward and fades
     * validationLayout. With isValid and isError it leaves the ticket panel open with admit
     * disabled. With isValid alone it shows a tick that stays until tapped. Without isValid it
     * flashes and fades straight back. Callers set the image and shadow background beforehand, and
     * this method assumes that background is a TransitionDrawable.
     */
    private fun completeAnimation(isError: Boolean, isValid: Boolean) {
        if (isValid) {
            if (isError) {
                val background = binding.layoutShadow.background as TransitionDrawable
                background.startTransition(300)

                UIUtils.fadeView(binding.validationLayout)

                // Launched on the main dispatcher, so the reverse transition and the second fade
                // run after this method returns, which undoes the flash started above.
                CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.Main) {
                        background.reverseTransition(300)
                        UIUtils.fadeView(binding.validationLayout)
                    }
                }

                // Marks the panel open and hides mainTicketPanel and the number picker, so only
                // the error content of ticketPanel shows. The right admit button is disabled so a
                // failed ticket cannot be submitted from here.
                isTicketPanelOpen = true

                binding.mainTicketPanel.visibility = View.INVISIBLE
                binding.ticketPanel.visibility = View.VISIBLE
                numberPanel!!.visibility = View.INVISIBLE

                binding.buttonAdmitRight.setBackgroundResource(R.drawable.admit_layout)
                binding.buttonAdmitRight.isEnabled = false
                binding.buttonAdmitRight.visibility = View.VISIBLE
                binding.buttonAdmit.visibility = View.VISIBLE
            } else {
                // Success with a pending tap: the tick stays on screen until the validation layout
                // is touched.
                binding.validationImage.setImageResource(R.drawable.big_tick)

                val background = binding.layoutShadow.background as TransitionDrawable
                background.startTransition(300)

                UIUtils.fadeView(binding.validationLayout)

                CoroutineScope(Dispatchers.Main).launch {
                    background.reverseTransition(300)
                }

                // Orientation stays locked while the tick waits for a tap and is unlocked inside
                // the click handler below.
                BaseApplication.instance.lockCurrentScreenOrientation(this@BookingActivity)

                // A tap on the validation layout dismisses it and resets the panel
                binding.validationLayout.setOnClickListener {
                    binding.validationImage.setImageResource(R.drawable.big_tick)
                    binding.layoutShadow.setBackgroundResource(R.drawable.shadow_transition)

                    // Resets the offline state and the booking before calling back in with (false,
                    // false), which flashes the shadow once more and fades the overlay away.
                    isAdmitOfflineAllowed = false

                    currentBooking = null

                    completeAnimation(false, false)

                    // The listener is removed so a second tap on the fading overlay does nothing.
                    binding.validationLayout.setOnClickListener(null)
                    BaseApplication.instance.unlockScreenOrientation(this@BookingActivity)
                }
            }
        } else {
            // Plain flash with no panel change. Inside the coroutine below, isError refers to this
            // method's parameter, so the overlay is faded a second time only for a non-error call.
            val background = binding.layoutShadow.background as TransitionDrawable
            background.startTransition(300)

            UIUtils.fadeView(binding.validationLayout)

            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.Main) {
                    background.reverseTransition(300)
                    if (!isError) {
                        UIUtils.fadeView(binding.validationLayout)
                    }
                }
            }
        }

        // Copies the parameter into the field once the queued work above has run. translate and
        // the close paths read the field.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.Main) {
                this@BookingActivity.isError = isError
            }
        }
    }

    /**
     * Called from the end of translate when isError is true, which turns a close into a switch to
     * the error view. The scan button slides away if it is showing. The admit buttons and
     * ticketPanel are made visible before translate runs, so that call starts from a visible
     * panel.
     */
    private fun displayErrorPanel() {
        binding.mainTicketPanel.visibility = View.INVISIBLE

        if (mainActivityInterface!!.scanButton!!.visibility == View.VISIBLE) {
            translateScanner(mainActivityInterface!!.scanButton)
        }

        binding.buttonAdmitRight.visibility = View.VISIBLE
        binding.buttonAdmit.visibility = View.VISIBLE
        binding.ticketPanel.visibility = View.VISIBLE

        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.Main) {
                translate(binding.ticketPanel, true, false)
            }
        }
    }

    /**
     * Shows the loading overlay unless it is already visible. onCreate calls it when the selected
     * event has no stored bookings yet.
     */
    private fun displayProgress() {
        if (binding.loadingPanel.visibility != View.VISIBLE) {
            binding.loadingPanel.visibility = View.VISIBLE
        }
    }

    /**
     * Implemented by the hosting fragment or page so this activity can read search focus, the scan
     * button and the ticket types in view.
     * Supplies the scan button, search focus and current ticket types that this activity reads
     * from its host.
     */
    interface MainActivityInterface {
        /**
         * Nullable, but displayErrorPanel, ticketPanelPressed, translate and result 7 or 8
         * dereference it with !! and need a non-null value.
         */
        val scanButton: LinearLayout?
        val currentTicketType: List<TicketType>?
        val isSearchFocus: Boolean
    }

    /**
     * Toggles a view with an alpha animation. A visible view fades out over 300 ms and becomes
     * GONE at the end. Any other view is set VISIBLE first, fades in over 100 ms, and when done
     * dims the shadow and slides ticketPanel with the given isError.
     */
    fun fade(view: View?, isError: Boolean) {
        if (view != null) {
            if (view.visibility == View.VISIBLE) {
                val fadeOut = AlphaAnimation(1f, 0f)
                fadeOut.interpolator = AccelerateInterpolator()
                fadeOut.duration = 300

                val animation = AnimationSet(false)
                animation.addAnimation(fadeOut)

                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}

                    override fun onAnimationEnd(animation: Animation) {
                        // The view becomes GONE only once the animation ends. Setting it earlier
                        // would cut the fade off.
                        view.visibility = View.GONE
                    }
                })
                view.startAnimation(animation)
            } else {
                // Visibility has to be set before the fade-in starts, because an animation on a
                // hidden view draws nothing.
                view.visibility = View.VISIBLE
                val fadeIn = AlphaAnimation(0f, 1f)
                fadeIn.interpolator = AccelerateInterpolator()
                fadeIn.duration = 100

                val animation = AnimationSet(false)
                animation.addAnimation(fadeIn)

                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}

                    override fun onAnimationEnd(animation: Animation) {
                        UIUtils.alpha(binding.layoutShadow)

                        translate(binding.ticketPanel, isError, false)
                    }
                })
                view.startAnimation(animation)
            }
        }
    }

    /**
     * Handles the first match in this order: an open search is closed; with no pager, or on page
     * 0, the event page flag is set and the activity finishes; otherwise, on the scanner page, the
     * pager returns to the list and the scan button is shown again.
     */
    private fun onCreateSearchClick(view: View) {

        if (isSearchOpen == true) {
            EventBus.getDefault().post(BusStop.CloseSearchEvent())
            setSearchOpen(false)
        } else if (binding.viewPager == null) {
            FixrPref.isOnEventPage = true
            finish()
        } else if (binding.viewPager!!.currentItem == 0) {
            FixrPref.isOnEventPage = true
            finish()
        } else {
            setList()
            mainActivityInterface?.let {
                it.scanButton?.let {
                    it.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Closes the panel. A single-ticket booking on the scanner page in rapid mode, with no
     * warning, no error and a network, gets resetAfterRapidTicket instead, so scanning carries on
     * without the full close. Any other case clears error and warning, hides the connection notice
     * and the admit buttons, slides the panel down and drops the booking.
     */
    private fun onCreateCloseClick(view: View) {
        /**
         * IF Rapid Scan Mode
         * Close Panel which is just main panel
         */
        if (currentBooking != null && FixrPref.isRapidScanning) {
            currentBooking!!.let {
                if (it.ticketCount == 1) {
                    if (isWarning == false) {
                        if (isScanner) {

                            if (!isError) {
                                if (Utils.isNetworkAvailable(this)) {
                                    resetAfterRapidTicket()
                                    return
                                }
                            }
                        }
                    }
                }
            }
        }

        isError = false
        if (isWarning) {
            val transition = binding.layoutShadow.background as TransitionDrawable
            // reverseTransition(0) snaps the yellow background back at once, so the next booking
            // does not start with it still tinted.
            transition.reverseTransition(0)
            isWarning = false
        }
        if (connectionLayout != null) {
            connectionLayout!!.visibility = View.INVISIBLE
        }
        translate(binding.mainTicketPanel, false, false)
        binding.buttonAdmitRight.visibility = View.GONE
        binding.buttonAdmit.visibility = View.GONE
        UIUtils.alpha(binding.layoutShadow)
        setTicketPanelOpen(false)
        currentBooking = null

    }

    /**
     * Bound to buttonGoBack in onCreate, and it has two roles. When an offline admit is allowed
     * and the number picker is showing, it submits numberTicket with the offline flag and restores
     * the go-back label. Otherwise it acts as go back: it clears any warning, slides the panel
     * down and re-enables the shadow.
     */
    private fun onCreateAdmitClick(view: View) {


        if (isAdmitOfflineAllowed) {
            /**
             * Warning + offline mode:
             * admit the chosen number of tickets
             */
            if (numberPanel!!.visibility == View.VISIBLE) {
                isAdmitOfflineAllowed = false
                // The third argument true marks this submission as offline. When the number picker
                // is hidden, a tap in offline mode does nothing.
                bookingPresenter!!.updateCurrentBooking(currentBooking!!, numberTicket, true)
                binding.buttonGoBack.visibility = View.GONE
                binding.textViewGoBack.setText(R.string.text_go_back)
            }
        } else {
            /**
             * Normal mode
             */
            if (isWarning) {
                val transition = binding.layoutShadow.background as TransitionDrawable
                transition.reverseTransition(0)
                isWarning = false
            }
            translate(binding.mainTicketPanel, false, false)
            binding.buttonAdmitRight.visibility = View.GONE
            binding.buttonAdmit.visibility = View.GONE
            binding.layoutShadow.isEnabled = true
            UIUtils.alpha(binding.layoutShadow)
            setTicketPanelOpen(false)
        }
    }

    /**
     * Bound to buttonAdmitRight. A warned booking clears the warning, reverses the yellow
     * background over 100 ms and queues onCreateMainPart and onCreateDelayedPart on the main
     * dispatcher. In any other case the first tap slides the number picker in and the second
     * submits the chosen count online.
     */
    private fun onCreateTicketClick(view: View) {

        if (isWarning) {
            isWarning = false
            val transition = binding.layoutShadow.background as TransitionDrawable
            transition.reverseTransition(100)
            CoroutineScope(Dispatchers.Main).launch {
                onCreateMainPart()
            }
            CoroutineScope(Dispatchers.Main).launch {
                onCreateDelayedPart()
            }
        } else {
            if (numberPanel!!.visibility == View.VISIBLE) {
                // Submits numberTicket with the offline flag false. The picker must be visible, so
                // this is the second tap.
                bookingPresenter!!.updateCurrentBooking(currentBooking, numberTicket, false)
            } else {
                translate(binding.ticketPanel, numberPanel)
            }
        }
    }

    /**
     * Clears the tick overlay the same way as the tap handler set up in completeAnimation: tick
     * image, green shadow drawable, no offline admit, no booking, then a closing flash. It leaves
     * the screen orientation alone.
     */
    private fun onProcessedFinishClick(view: View) {


        binding.validationImage.setImageResource(R.drawable.big_tick)
        binding.layoutShadow.setBackgroundResource(R.drawable.shadow_transition)
        isAdmitOfflineAllowed = false
        currentBooking = null
        completeAnimation(false, false)
        binding.validationLayout.setOnClickListener(null)

    }


    /**
     * Re-runs ticketPanelPressed with openTicketPanel false, so rapid scanning of a single ticket
     * submits at once. Other bookings open the panel in its normal style, and the go-back button
     * is hidden because the warning has been accepted.
     */
    fun openPanelAfterWarning(booking: Booking?) {
        ticketPanelPressed(booking, false)
        binding.buttonGoBack.visibility = View.GONE
    }

    /**
     * Finishes a rapid single-ticket admission without the close animation. It drops the booking,
     * fades the overlay, unlocks orientation, re-enables and restores the shadow, then restarts
     * frame analysis for the next scan.
     */
    private fun resetAfterRapidTicket() {
        currentBooking = null
        UIUtils.fadeView(binding.validationLayout)
        BaseApplication.instance.unlockScreenOrientation(this)
        binding.layoutShadow.isEnabled = true
        UIUtils.alpha(binding.layoutShadow)
        restartScanning()
    }

    /**
     * Clears isScannerProcessing before restarting analysis, so the first frame after the restart
     * is accepted rather than treated as part of the previous scan.
     */
    fun restartScanning() {
        isScannerProcessing = false
        scanningViewModel.start()
    }

    /**
     * Restarts the frame analysis of the scanner page (page 1), when that page exists.
     */
    private val scanningViewModel = object {
        fun start() {
            // Finds the page 1 fragment by a tag built from the pager id and position 1. When no
            // fragment has that tag the safe call skips startAnalysis.
            val scannerFragment = supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.view_pager + ":1") as ScannerFragment?
            scannerFragment?.startAnalysis()
        }
    }

    /**
     * A manual refresh asks for a full sync by putting isSyncAll true in the job extras.
     */
    private fun onRefreshButtonClick() {
        val extras = PersistableBundleCompat()
        extras.putBoolean("isSyncAll", true)
        runJobImmediately(extras)
    }

    /**
     * Starts a one-off "sync-job" right away unless the job stored in jobId exists and is still
     * running. The request is scheduled when that job is missing or has finished. A running job is
     * left alone and no second request is made.
     */
    private fun runJobImmediately(extras: PersistableBundleCompat) {

        val currentJob = JobManager.instance().getJob(jobId)
        currentJob?.let {
            if (it.isFinished) {
                JobRequest.Builder("sync-job")
                        .startNow()
                        .setExtras(extras)
                        .build()
                        .schedule()
            }
        } ?: run {
            JobRequest.Builder("sync-job")
                    .startNow()
                    .setExtras(extras)
                    .build()
                    .schedule()
        }
    }

    /**
     * Runs on the UI thread. It replaces the refresh menu item's action view with an ImageView
     * that rotates clockwise with an infinite repeat count, and posts
     * ChangeEmptyMessageEvent(true). Nothing happens before onPrepareOptionsMenu has found the
     * menu item.
     */
    private fun runRefresh() {
        runOnUiThread({

            if (refreshAction != null) {
                isCurrentlyLoading = true
                EventBus.getDefault().post(BusStop.ChangeEmptyMessageEvent(true))

                // Clears any earlier spinner first. When the item has no action view the call
                // throws a NullPointerException; the catch still sets it to null and logs.
                try {
                    refreshAction!!.actionView.clearAnimation()
                    refreshAction!!.actionView = null
                } catch (npe: NullPointerException) {
                    refreshAction!!.actionView = null
                    Logger.e("UiThread", "stopRefresh error runrefresh 1")
                }

                try {
                    val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val iv = inflater.inflate(R.layout.refresh_action_view, null) as ImageView
                    val rotation = AnimationUtils.loadAnimation(baseContext, R.anim.clockwise_refresh)
                    rotation.repeatCount = Animation.INFINITE
                    iv.startAnimation(rotation)
                    refreshAction!!.actionView = iv
                } catch (npe: NullPointerException) {
                    Logger.e("UiThread", "runRefresh error runrefresh 2")
                }
            }


        })
    }

    /**
     * Returns the pager to page 0. onPageSelected then switches off the torch and stops the
     * camera.
     */
    private fun setList() {
        if (binding.viewPager != null) {
            binding.viewPager!!.currentItem = 0
        }
    }

    /**
     * A null title falls back to the text_fixr string. The subtitle is applied as given, so a null
     * clears it. Without a toolbar nothing changes.
     */
    private fun setHeaders(title: String?, subTitle: String?) {

        if (toolbar != null) {
            val textViewTitle = toolbar!!.findViewById<TextView>(R.id.text_title)
            if (title != null) {
                textViewTitle.text = title
            } else {
                textViewTitle.text = getText(R.string.text_fixr)
            }

            toolbar!!.findViewById<TextView>(R.id.text_subTitle).text = subTitle
        }
    }

    /**
     * Replaces the periodic sync: any job stored in jobId is cancelled first, then a "sync-job" is
     * scheduled every 15 minutes with a 5 minute flex window. With setUpdateCurrent(true) the
     * library replaces a pending job that has the same tag. The new id is kept in jobId.
     */
    private fun scheduleAdvancedJob(persistableBundle: PersistableBundleCompat) {


        if (JobManager.instance().getJob(jobId) != null) {
            cancelJob(jobId)
        }

        jobId = JobRequest.Builder("sync-job")
                .setUpdateCurrent(true)
                .setExtras(persistableBundle)
                .setPeriodic(TimeUnit.MINUTES.toMillis(15), TimeUnit.MINUTES.toMillis(5))
                .build()
                .schedule()
    }

    /**
     * Moves numberTicket by number, +1 or -1, and ignores the step when the result would leave 1
     * to ticketCount minus peopleIn. Example with 3 left: from 3, minus gives 2 and enables plus;
     * minus again gives 1, disables minus and enables plus; one more minus would give 0 and is
     * ignored.
     */
    private fun setNumberDisplay(number: Int) {
        if (currentBooking != null) {
            currentBooking?.let {

                val ticketTotal = it.ticketCount - it.peopleIn
                if (1 <= (numberTicket + number) && (numberTicket + number) <= ticketTotal) {
                    numberTicket += number
                    enteredNumber!!.text = numberTicket.toString()

                    // The cases are checked in order, so with only one ticket left the 1 case
                    // applies. In that case every step is rejected by the range check anyway.
                    when (numberTicket) {
                        1 -> {
                            minusButton!!.isEnabled = false
                            UIUtils.setMinusAssets(minusButton, mResources!!, false)
                            if (!plusButton!!.isEnabled) {
                                plusButton!!.isEnabled = true
                                UIUtils.setPlusAssets(plusButton, mResources!!, true)
                            }
                        }
                        ticketTotal -> {
                            if (!minusButton!!.isEnabled) {
                                minusButton!!.isEnabled = true
                                UIUtils.setMinusAssets(minusButton, mResources!!, true)
                            }
                            plusButton!!.isEnabled = false
                            UIUtils.setPlusAssets(plusButton, mResources!!, false)
                        }
                        else -> {
                            if (!plusButton!!.isEnabled) {
                                plusButton!!.isEnabled = true
                                UIUtils.setPlusAssets(plusButton, mResources!!, true)
                            }
                            if (!minusButton!!.isEnabled) {
                                minusButton!!.isEnabled = true
                                UIUtils.setMinusAssets(minusButton, mResources!!, true)
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the ticket panel for booking and sets it as currentBooking. A null booking or ticket
     * state 9 shows the unknown-ticket error with admit disabled. While isWarning is set, the
     * error layout explains the warning and returns early. In any other case the full details are
     * shown. Only the normal branch binds enteredNumber, resets numberTicket and sets the stepper
     * buttons.
     */
    internal fun setPanelData(booking: Booking?, ticketTypes: List<TicketType>?)
    {
        currentBooking = booking
        numberPanel = binding.ticketPanel.findViewById(R.id.number_panel)
        val mainLayout = binding.ticketPanel.findViewById<LinearLayout>(R.id.main_layout)
        val layoutError = binding.ticketPanel.findViewById<LinearLayout>(R.id.error_layout)
        val textViewUserName =
            binding.ticketPanel.findViewById<TextView>(R.id.textView_user_name)
        val errorText = binding.ticketPanel.findViewById<TextView>(R.id.error_text)
        val textLastEntryTime = binding.ticketPanel.findViewById<TextView>(R.id.text_last_entry_time)
        connectionLayout = binding.ticketPanel.findViewById(R.id.connection_layout)
        val imageConnection = binding.ticketPanel.findViewById<ImageView>(R.id.connection_image)
        textLastEntryTime.visibility = View.GONE
        // mutate() gives this drawable its own state, so the orange tint stays off the copies of
        // the icon used elsewhere.
        val iconConnection = ResourcesCompat.getDrawable(mResources!!, R.drawable.ic_error_24dp, null)
        if (iconConnection != null)
        {
            iconConnection.mutate().colorFilter = PorterDuffColorFilter(
                UIUtils.getColor(mResources!!, R.color.warning_orange, null), PorterDuff.Mode.SRC_IN
            )
            imageConnection.background = iconConnection
        }
        
        if (booking == null)
        {
            layoutError.visibility = View.VISIBLE
            mainLayout.visibility = View.GONE
            textViewUserName.setText(R.string.header_unknown_ticket)
            textViewUserName.isAllCaps = true
            errorText.setText(R.string.message_unknown_ticket)
            binding.textViewAdmit.text = ""
            binding.imageViewCantAdmit.visibility = View.GONE
            binding.buttonAdmitRight.setBackgroundResource(R.color.theme_background)
            binding.buttonAdmitRight.isEnabled = false
        }
        else if (booking.ticketState == 9)
        {
            layoutError.visibility = View.VISIBLE
            mainLayout.visibility = View.GONE
            textViewUserName.setText(R.string.header_unknown_ticket)
            textViewUserName.isAllCaps = true
            errorText.setText(R.string.message_unknown_ticket)
            binding.textViewAdmit.text = ""
            binding.imageViewCantAdmit.visibility = View.GONE
            binding.buttonAdmitRight.setBackgroundResource(R.color.theme_background)
            binding.buttonAdmitRight.isEnabled = false
        }
        else
        {
            if (isWarning)
            {
                var firstNameOrLastName: String
                layoutError.visibility = View.VISIBLE
                mainLayout.visibility = View.GONE
                binding.imageViewCantAdmit.visibility = View.GONE
                // Takes this branch when the ticket type is outside the types the host has
                // selected and wrong-type warnings are enabled. It needs a non-null presenter.
                if (ticketTypes != null
                    && !bookingPresenter!!.isPartOfTicketType(ticketTypes,booking.ticketTypeId)
                    && FixrPref.isWarningScanning
                )
                {
                    // When the type mismatch comes with a late entry and delayed entry is enabled,
                    // both problems go into one message. The method returns here, and the
                    // remaining panel fields keep their previous values.
                    if (FixrPref.isDelayEntry && Utils.isEntryInPast(booking.lastEntryTime.toLong()))
                    {
                        @Suppress("DEPRECATION")
                        textViewUserName.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            Html.fromHtml(
                                "<font color='#D8750C'>" + getString(R.string.text_warning) + "</font> TWO ISSUES",
                                Html.FROM_HTML_MODE_LEGACY
                            )
                        }
                        else
                        {
                            Html.fromHtml("<font color='#D8750C'>" + getString(R.string.text_warning) + "</font> TWO ISSUES")
                        }
                        // The name order follows isOrderByFirstName, first name first when true
                        // and last name first when false.
                        firstNameOrLastName = if (FixrPref.isOrderByFirstName) booking.firstName + " " + booking.lastName
                        else booking.lastName + " " + booking.firstName
                        val ticketName = booking.ticketName.toString()
                        val ticketsSelected = bookingPresenter!!.ticketTypesName(ticketTypes)
                        val htmlMessage =
                            "This ticket type is <b>" + ticketName + "</b>, you have <b>" + ticketsSelected + "</b> selected.<br /><br />The last entry " + "time for <b>" + booking.ticketName + "</b> is in the past.<br /><br />Continue admitting $firstNameOrLastName? "
                        errorText.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            Html.fromHtml(htmlMessage, Html.FROM_HTML_MODE_LEGACY)
                        }
                        else
                        {
                            @Suppress("DEPRECATION") Html.fromHtml(htmlMessage)
                        }
                        return
                    }
                    else
                    {
                        @Suppress("DEPRECATION")
                        textViewUserName.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            Html.fromHtml(
                                "<font color='#D8750C'>" + getString(R.string.text_warning) + "</font> " + getString(R.string.header_right_event_wrong_ticket),
                                Html.FROM_HTML_MODE_LEGACY
                            )
                        }
                        else
                        {
                            Html.fromHtml("<font color='#D8750C'>" + getString(R.string.text_warning) + "</font> " + getString(R.string.header_right_event_wrong_ticket))
                        }
                        firstNameOrLastName = if (FixrPref.isOrderByFirstName) booking.firstName + " " + booking.lastName
                        else booking.lastName + " " + booking.firstName
                        val ticketsSelected = bookingPresenter!!.ticketTypesName(ticketTypes)
                        val htmlMessage =
                            "You currently have <b>" + ticketsSelected + "</b> selected for entry. This ticket " + "type is <b>" + booking.ticketName + "</b><br /><br />Continue admitting $firstNameOrLastName? "
                        errorText.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            Html.fromHtml(htmlMessage, Html.FROM_HTML_MODE_LEGACY)
                        }
                        else
                        {
                            @Suppress("DEPRECATION") Html.fromHtml(htmlMessage)
                        }
                        return
                    }
                }
                else if (FixrPref.isDelayEntry)
                {
                    //Last entry time in the past
                    @Suppress("DEPRECATION")
                    textViewUserName.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        Html.fromHtml(
                            "<font color='#D8750C'>" + getString(R.string.text_warning) + "</font> LATE ENTRY",
                            Html.FROM_HTML_MODE_LEGACY
                        )
                    }
                    else
                    {
                        Html.fromHtml("<font color='#D8750C'>" + getString(R.string.text_warning) + "</font> LATE ENTRY")
                    }
                    firstNameOrLastName = if (FixrPref.isOrderByFirstName) booking.firstName + " " + booking.lastName
                    else booking.lastName + " " + booking.firstName
                    val htmlMessage =
                        "The last entry time for <b>" + booking.ticketName + "</b> is in the past.<br /><br />Continue admitting $firstNameOrLastName? "
                    errorText.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        Html.fromHtml(htmlMessage, Html.FROM_HTML_MODE_LEGACY)
                    }
                    else
                    {
                        @Suppress("DEPRECATION") Html.fromHtml(htmlMessage)
                    }
                }
            }
            else
            {
                layoutError.visibility = View.GONE
                mainLayout.visibility = View.VISIBLE
                val admitHowTextView = binding.ticketPanel.findViewById<TextView>(R.id.admit_how_textView)
                admitHowTextView.visibility = View.VISIBLE
                val layoutMinSpend = binding.ticketPanel.findViewById<LinearLayout>(R.id.layout_min_spend)
                val ticketsRemaining = binding.ticketPanel.findViewById<LinearLayout>(R.id.layout_tickets_remaining)
                val usedTicket = binding.ticketPanel.findViewById<LinearLayout>(R.id.layout_tickets_used)
                val textUsed = binding.ticketPanel.findViewById<TextView>(R.id.text_used)
                val textNumberTickets = binding.ticketPanel.findViewById<TextView>(R.id.text_number_tickets)
                val imageViewTicket = binding.ticketPanel.findViewById<ImageView>(R.id.image_ticket)
                enteredNumber = binding.ticketPanel.findViewById(R.id.textView_number)
                
                // Handle Plus Impossible
                if (booking.ticketCount - booking.peopleIn == 1)
                {
                    minusButton!!.isEnabled = false
                    UIUtils.setMinusAssets(minusButton, mResources!!, false)
                    plusButton!!.isEnabled = false
                    UIUtils.setPlusAssets(plusButton, mResources!!, false)
                }
                else
                {
                    minusButton!!.isEnabled = true
                    UIUtils.setMinusAssets(minusButton, mResources!!, true)
                    UIUtils.setPlusAssets(plusButton, mResources!!, false)
                    plusButton!!.isEnabled = false
                }
                
                // Starts the picker at every ticket not yet used, for example 5 bought and 2 in
                // gives 3.
                numberTicket = booking.ticketCount - booking.peopleIn
                val ticketNameTextView = binding.ticketPanel.findViewById<TextView>(R.id.ticket_name)
                ticketNameTextView.text = booking.ticketName
                val ticketCategoryHeader =
                    binding.ticketPanel.findViewById<TextView>(R.id.ticket_type_category_header)
                val ticketCategoryName =
                    binding.ticketPanel.findViewById<TextView>(R.id.ticket_type_category_name)
                if (booking.ticketTypeCategoryName != null)
                {
                    ticketCategoryHeader.visibility = View.VISIBLE
                    ticketCategoryName.visibility = View.VISIBLE
                    ticketCategoryName.text = booking.ticketTypeCategoryName
                }
                else
                {
                    ticketCategoryHeader.visibility = View.GONE
                    ticketCategoryName.visibility = View.GONE
                }
                val ticketPriceTextView = binding.ticketPanel.findViewById<TextView>(R.id.ticket_price)
                // Formats in the device locale with at least two decimals, so 12.5 prints as 12.50
                // in an English locale. The currency symbol comes from the booking's currency
                // code.
                val priceFormatter = NumberFormat.getNumberInstance()
                priceFormatter.minimumFractionDigits = 2
                val currencyType = Utils.getCurrencySymbol(booking.ticketCurrency)
                // Ticket types with type id 5 show the minimum-spend row. A minimum spend of
                // exactly 0.0 shows text_no_min_spend instead of an amount.
                if (booking.ticketTypeTypeId == 5)
                {
                    layoutMinSpend.visibility = View.VISIBLE
                    val ticketMinSpendTextView = binding.ticketPanel.findViewById<TextView>(R.id.ticket_min_spend)
                    if (booking.ticketMinSpend == 0.0)
                    {
                        ticketMinSpendTextView.setText(R.string.text_no_min_spend)
                    }
                    else
                    {
                        ticketMinSpendTextView.text = String.format(
                            Locale.ENGLISH,
                            getString(R.string.text_price),
                            currencyType,
                            priceFormatter.format(booking.ticketMinSpend)
                        )
                    }
                }
                else
                {
                    layoutMinSpend.visibility = View.GONE
                }
                enteredNumber!!.text = (booking.ticketCount - booking.peopleIn).toString()
                // The price shown covers the whole booking, ticketCount times price, not only the
                // tickets left. Example: 3 tickets at 10.0 give 30.00.
                ticketPriceTextView.text = String.format(
                    Locale.ENGLISH,
                    getString(R.string.text_price),
                    currencyType,
                    priceFormatter.format(
                        booking.ticketCount * booking.price
                    )
                )
                // Both names are uppercased with Locale.ROOT, and the second is set in a different
                // colour after a comma. firstName and lastName are dereferenced with !!, so a
                // booking in this branch needs both.
                val userNameText: Spanned
                if (FixrPref.isOrderByFirstName)
                {
                    @Suppress("DEPRECATION")
                    userNameText =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
                            "<font color='#FFFFFF'>" + booking.firstName!!.uppercase(Locale.ROOT) + "</font><font color='#9B9B9B'>, " + booking.lastName!!.uppercase(
                                Locale.ROOT
                            ) + "</font>",
                            Html.FROM_HTML_MODE_LEGACY
                        )
                        else Html.fromHtml("<font color='#FFFFFF'>" + booking.firstName!!.uppercase(Locale.ROOT) + "</font><font color='#9B9B9B'>, " + booking.lastName!!.uppercase(
                            Locale.ROOT
                        ) + "</font>")
                }
                else
                {
                    @Suppress("DEPRECATION")
                    userNameText =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
                            "<font color='#FFFFFF'>" + booking.lastName!!.uppercase(Locale.ROOT) + "</font><font color='#9B9B9B'>, " + booking.firstName!!.uppercase(
                                Locale.ROOT
                            ) + "</font>",
                            Html.FROM_HTML_MODE_LEGACY
                        )
                        else Html.fromHtml("<font color='#FFFFFF'>" + booking.lastName!!.uppercase(Locale.ROOT) + "</font><font color='#9B9B9B'>, " + booking.firstName!!.uppercase(
                            Locale.ROOT
                        ) + "</font>")
                }
                textViewUserName.text = userNameText
                
                // The admit button label reads the first name whatever the name order preference.
                binding.textViewAdmit.text = String.format(
                    Locale.ENGLISH,
                    getString(R.string.text_admit_first_name),
                    booking.firstName
                )
                // With nobody admitted yet the panel shows the number sold, singular for exactly 1
                // and plural otherwise, and hides the used row.
                if (booking.peopleIn == 0)
                {
                    UIUtils.setImage(imageViewTicket, booking.ticketCount)
                    textNumberTickets.text = String.format(
                        Locale.ENGLISH,
                        getString(R.string.text_number_tickets_sold),
                        booking.ticketCount.toString(),
                        if (booking.ticketCount == 1) getString(R.string.text_ticket)
                        else getString(R.string.text_tickets)
                    )
                    ticketsRemaining.visibility = View.VISIBLE
                    usedTicket.visibility = View.GONE
                }
                else
                {
                    // Show the last entry time, with the elapsed time when it is under ten minutes
                    run {
                        // A null or zero entry time leaves the last-entry line hidden, as set at
                        // the top of this method.
                        if (booking.entryTime == null || booking.entryTime == 0L)
                        {
                            return@run
                        }
                        textLastEntryTime.visibility = View.VISIBLE
                        // The stored entry time is in seconds and is multiplied by 1000 for
                        // Calendar.
                        val time = booking.entryTime!! * 1000
                        val entryTime = Calendar.getInstance()
                        entryTime.timeInMillis = time
                        val entryTimeString = DateFormat.format("HH:mm:ss", entryTime).toString()
                        val diff = (Calendar.getInstance().timeInMillis
                                - entryTime.timeInMillis)
                        var diffString = ""
                        // The elapsed part appears only for recent entries. 45 000 ms formats as
                        // "(45s ago)", 125 000 ms as "(02m 05s ago)", and anything over 600 000 ms
                        // leaves it empty, so only the clock time shows.
                        if (diff <= 60 * (1000.toLong()))
                        {
                            entryTime.timeInMillis = diff
                            val dateFormat = SimpleDateFormat("ss's'", Locale.ENGLISH)
                            diffString = "(" + dateFormat.format(entryTime.time) + " ago)"
                        }
                        else if (diff <= 600 * (1000.toLong()))
                        {
                            entryTime.timeInMillis = diff
                            val dateFormat = SimpleDateFormat("mm'm 'ss's'", Locale.ENGLISH)
                            diffString = "(" + dateFormat.format(entryTime.time) + " ago)"
                        }
                        textLastEntryTime.text = String.format(
                            Locale.ENGLISH,
                            getString(R.string.text_last_entry),
                            entryTimeString,
                            diffString
                        )
                    }
                    val ticketLeft = booking.ticketCount - booking.peopleIn
                    // Every ticket already used: the remaining row is hidden, the used message and
                    // cannot-admit icon are shown, and the right admit button is disabled.
                    if (ticketLeft == 0)
                    {
                        textUsed.setText(R.string.text_tickets_already_used)
                        ticketsRemaining.visibility = View.GONE
                        usedTicket.visibility = View.VISIBLE
                        admitHowTextView.visibility = View.INVISIBLE
                        binding.textViewAdmit.setText(R.string.text_tickets_already_used)
                        binding.imageViewCantAdmit.visibility = View.VISIBLE
                        binding.buttonAdmitRight.setBackgroundResource(R.drawable.admit_layout)
                        binding.buttonAdmitRight.isEnabled = false
                    }
                    else
                    {
                        // Some tickets remain: both rows are shown, with counts and singular or
                        // plural words. Example: 4 bought with 1 in shows 3 tickets left and 1
                        // ticket used.
                        UIUtils.setImage(imageViewTicket, ticketLeft)
                        textNumberTickets.text = String.format(
                            Locale.ENGLISH,
                            getString(R.string.text_number_left),
                            ticketLeft.toString(),
                            if (ticketLeft == 1) getString(R.string.text_ticket)
                            else getString(R.string.text_tickets)
                        )
                        textUsed.text = String.format(
                            Locale.ENGLISH,
                            getString(R.string.text_number_used_ticket),
                            booking.peopleIn.toString(),
                            if (booking.peopleIn == 1) getString(R.string.text_ticket)
                            else getString(R.string.text_tickets)
                        )
                        ticketsRemaining.visibility = View.VISIBLE
                        usedTicket.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Toggles the ticket panel
     *
     * @return true if the panel is now open
     */
    fun changeTicketPanelState(): Boolean {
        // Closing goes through closePanel so the warning background, error flag and admit buttons
        // reset too. Opening only slides mainTicketPanel up and does not fill any data.
        isTicketPanelOpen =  if (isTicketPanelOpen) {
            closePanel(false)
            false
        } else {
            translate(binding.mainTicketPanel, false, false)
            true
        }
        return isTicketPanelOpen
    }

    /**
     * Toggles only when the requested state differs, so repeated calls with the same value do
     * nothing.
     */
    fun setTicketPanelState(open: Boolean) {
        if (isTicketPanelOpen != open) {
            changeTicketPanelState()
        }
    }

    /**
     * Inflates ticket_panel into binding.ticketPanel and replaces anything already there. onCreate
     * calls it before any booking is shown, because the stepper buttons that setPanelData and
     * setNumberDisplay use are found here. It needs mResources to be set already.
     */
    private fun setTicketPanel() {
        val inflater = layoutInflater
        val ticketLayout = inflater.inflate(R.layout.ticket_panel, binding.ticketPanel, false)


        binding.ticketPanel.removeAllViews()
        binding.ticketPanel.addView(ticketLayout)


        val tick = ticketLayout.findViewById<ImageView>(R.id.image_ticket_tick)
        val tickDrawable = ResourcesCompat.getDrawable(mResources!!, R.drawable.ic_done_black, null)

        if (tickDrawable != null) {
            // mutate() returns the same drawable object, so the tinted tick set as the background
            // is the one filtered here.
            val modifiedTickDrawable = tickDrawable.mutate()
            modifiedTickDrawable.setColorFilter(PorterDuffColorFilter(UIUtils.getColor(mResources!!, R.color.blue_used, null), PorterDuff.Mode.SRC_IN))
            tick.background = tickDrawable
        }
        plusButton = ticketLayout.findViewById(R.id.button_plus)
        // Each tap moves the count by one through setNumberDisplay, which enforces the range and
        // button states.
        plusButton!!.setOnClickListener { setNumberDisplay(1) }
        minusButton = ticketLayout.findViewById(R.id.button_minus)
        minusButton!!.setOnClickListener { setNumberDisplay(-1) }
    }

    //-----------------------LOADING-----------------------\\

    fun startRefresh() {


        runOnUiThread {
            EventBus.getDefault().post(BusStop.ChangeEmptyMessageEvent(true))
            if (refreshAction != null) {

                isCurrentlyLoading = true
                EventBus.getDefault().post(BusStop.ChangeEmptyMessageEvent(true))

                setToolbarAlpha(false)
                refreshAction?.isEnabled = false
                refreshAction!!.actionView = LayoutInflater.from(this).inflate(R.layout.progress_spinner, null)
                val animation = AnimationUtils.loadAnimation(this@BookingActivity, R.anim.rotate)

                if (refreshAction?.actionView != null) {
                    refreshAction?.actionView?.clearAnimation()
                    refreshAction?.actionView?.startAnimation(animation)

                }
            }
        }
    }

    /**
     * Clears the loading flag, posts ChangeEmptyMessageEvent(false) and removes the spinner. A
     * missing action view is caught and logged as in runRefresh.
     */
    private fun stopRefresh() {

        runOnUiThread {
            if (refreshAction != null) {
                isCurrentlyLoading = false
                EventBus.getDefault().post(BusStop.ChangeEmptyMessageEvent(false))
                try {
                    refreshAction!!.actionView.clearAnimation()
                    refreshAction!!.setActionView(null)
                } catch (e: NullPointerException) {
                    refreshAction!!.setActionView(null)
                    Logger.e("UiThread", "stopRefresh error stoprefresh")

                }
            }
        }
    }


    /**
     * Translate animation when opening and closing the ticket panel
     *
     * @param panel the view that is animated
     * @param other the view whose visibility decides whether the panel slides out or in
     */
    private fun translate(panel: View?, other: View?) {

        if (panel != null && other != null) {
            if (other.visibility == View.VISIBLE) {

                // Visible means the panel is open, so this slides it down by its own height. The
                // panel is hidden in TranslateAnimationEndListener rather than here, because it
                // must stay visible until the animation ends.
                val slideDown = TranslateAnimation(0f, 0f, 0f, panel.height.toFloat())
                slideDown.interpolator = DecelerateInterpolator()
                slideDown.duration = 200

                slideDown.setAnimationListener(TranslateAnimationEndListener(panel, this, other))
                panel.startAnimation(slideDown)

            } else {
                // Opening: the admit label becomes the confirm text, and the picker is made
                // visible so its measured height is known for the slide.
                binding.textViewAdmit.setText(R.string.text_confirm)

                other.visibility = View.VISIBLE
                val scrollView = findViewById<ScrollView>(R.id.top_layout_ticket_panel)
                val slide: Animation
                if (scrollView != null) {
                    val tv = TypedValue()
                    var actionBarHeight = 0
                    // Resolves the theme's action bar height to pixels. When the attribute cannot
                    // be resolved the height stays 0.
                    if (theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                        actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
                    }
                    val totalHeight = panel.measuredHeight + actionBarHeight + binding.buttonAdmit.measuredHeight
                    // When the panel, the action bar and the admit button together are taller than
                    // mainTicketPanel, the slide is shortened by the bar height. Example: picker
                    // 200 px and bar 56 px give -144 instead of -200.
                    val top = if (totalHeight > binding.mainTicketPanel.measuredHeight) {
                        -other.measuredHeight + actionBarHeight
                    } else {
                        -other.measuredHeight
                    }
                    slide = TranslateAnimation(0f, 0f, 0f, top.toFloat())
                } else {
                    // Without the scroll view the panel moves up by the full height of the picker.
                    slide = TranslateAnimation(0f, 0f, 0f, (-other.measuredHeight).toFloat())
                }
                slide.interpolator = DecelerateInterpolator()
                slide.duration = 200
                slide.setAnimationListener(TranslateScrollListener(panel, this, scrollView))
                panel.startAnimation(slide)

            }
        }
    }

    /**
     * Slides the scan button down by its own height over 100 ms and hides it through the host's
     * reference when the animation ends. A hidden button is made visible and slides up over 200
     * ms. The end of that slide unlocks the screen orientation taken when a panel opened.
     */
    private fun translateScanner(scanner: View?) {
        if (scanner != null) {
            if (scanner.visibility == View.VISIBLE) {
                val slideDown = TranslateAnimation(0f, 0f, 0f, scanner.height.toFloat())
                slideDown.interpolator = DecelerateInterpolator()
                slideDown.duration = 100

                slideDown.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {

                    }

                    override fun onAnimationEnd(animation: Animation) {

                        if (mainActivityInterface != null) {
                            val scanButton = mainActivityInterface?.scanButton

                            if (scanButton != null) {
                                scanButton.visibility = View.GONE
                            }
                        }


                    }

                    override fun onAnimationRepeat(animation: Animation) {
                    }
                })
                scanner.startAnimation(slideDown)
            } else {


                scanner.visibility = View.VISIBLE

                val slideUp = TranslateAnimation(0f, 0f, scanner.height.toFloat(), 0f)
                slideUp.interpolator = DecelerateInterpolator()
                slideUp.duration = 200
                slideUp.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {

                    }

                    override fun onAnimationEnd(animation: Animation) {

                        BaseApplication.instance.unlockScreenOrientation(this@BookingActivity)
                    }

                    override fun onAnimationRepeat(animation: Animation) {

                    }
                })
                scanner.startAnimation(slideUp)
            }
        }
    }

    override fun appBuildCode(): String {
        return Utils.getAppBuildCode(this@BookingActivity)
    }

    override fun isNetworkAvailable(): Boolean {
        return Utils.isNetworkAvailable(this@BookingActivity)

    }

    /**
     * Builds a snackbar on either the root content view or coordinatorLayout, with long or short
     * length, and themes its background and text colours. With needRefresh, scanning restarts only
     * once the message is dismissed, so the scanner stays paused while it is shown.
     */
    fun displaySnackBarError(message: String, useAndroidContent: Boolean, lengthLong: Boolean, needRefresh: Boolean) {
        val snackbar = if (useAndroidContent)
            Snackbar.make(findViewById(android.R.id.content), message, if (lengthLong) Snackbar.LENGTH_LONG else Snackbar.LENGTH_SHORT)
        else
            Snackbar.make(findViewById(R.id.coordinatorLayout), message, if (lengthLong) Snackbar.LENGTH_LONG else Snackbar.LENGTH_SHORT)

        if (needRefresh)
            snackbar.addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    restartScanning()
                    super.onDismissed(transientBottomBar, event)
                }

            })

        val view = snackbar.view
        view.setBackgroundColor(UIUtils.getColor(mResources!!, R.color.snackbar_background_color, null))

        val tv = view.findViewById<TextView>(R.id.snackbar_text)

        tv.setTextColor(UIUtils.getColor(mResources!!, R.color.snackbar_text_color, null))

        snackbar.show()
    }

    /**
     * Forwards the reference to the presenter, which must already be set through setPresenter.
     */
    fun getBookingReference(ref: String) {
        bookingPresenter!!.getBookingReference(ref)
    }

    /**
     * Resets the warning background, connection notice, error flag, admit buttons and shadow, and
     * slides mainTicketPanel down. isOtherPanelWillOpen goes on to translate: when true on the
     * scanner page, scanning is not restarted and orientation stays locked for the panel that
     * follows.
     */
    fun closePanel(isOtherPanelWillOpen: Boolean) {


        if (isWarning) {
            val transitionDrawable = binding.layoutShadow.background as TransitionDrawable
            transitionDrawable.reverseTransition(0)
            isWarning = false
        }

        connectionLayout?.visibility = View.INVISIBLE

        isError = false
        translate(binding.mainTicketPanel, false, isOtherPanelWillOpen)
        binding.buttonAdmitRight.visibility = View.GONE
        binding.buttonAdmit.visibility = View.GONE
        binding.layoutShadow.isEnabled = true
        UIUtils.alpha(binding.layoutShadow)
    }

    /**
     * Display Warning Panel Style If is Necessary
     * If the ticket is not part of selected ticket types or is a late entry
     * Shows the "Go Back" button when the warning is displayed
     *
     * @return true if the warning style was applied
     */
    fun displayWarningPanelStyle(booking: Booking): Boolean {

        // This local shadows the field of the same name. Both are set below, so the caller gets
        // the result and the activity keeps the state.
        var isWarning = false

        // A booking with no tickets left never gets the warning style. onGetBookingReferenceDone
        // turns such bookings into errors before calling here.
        if (booking.ticketCount - booking.peopleIn != 0) {

            val selectedTicketTypes = mainActivityInterface?.currentTicketType

            // The type check comes before the late-entry check. A ticket with both problems is
            // styled once, and setPanelData later explains both.
            if (selectedTicketTypes != null && !bookingPresenter!!.isPartOfTicketType(selectedTicketTypes, booking.ticketTypeId)
                    && FixrPref.isWarningScanning) {

                binding.buttonGoBack.visibility = View.VISIBLE
                binding.validationImage.setImageResource(R.drawable.ic_warning)
                binding.layoutShadow.setBackgroundResource(R.drawable.shadow_transition_yellow)
                binding.textViewAdmit.setText(R.string.text_admit_anyway)
                this.isWarning = true
                isWarning = true

                if (FixrPref.isVibrateSound) {
                    // A new ToneGenerator is created for each beep when sound and vibration are
                    // enabled.
                    ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_SUP_PIP)
                }
            } else if (FixrPref.isDelayEntry && Utils.isEntryInPast(booking.lastEntryTime.toLong())) {

                binding.buttonGoBack.visibility = View.VISIBLE
                binding.validationImage.setImageResource(R.drawable.ic_warning)
                binding.layoutShadow.setBackgroundResource(R.drawable.shadow_transition_yellow)
                binding.textViewAdmit.setText(R.string.text_admit_anyway)
                this.isWarning = true
                isWarning = true

                if (FixrPref.isVibrateSound) {
                    ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_SUP_PIP)
                }
            }
        }

        return isWarning
    }

    /**
     * Request code 2 is the settings screen started from onOptionsItemSelected. Results 1000 and
     * 1002 refresh quick scan. Results 1001 and 1003 also reload previous ticket data and refresh
     * search. Sticky posts stay with EventBus, so subscribers registered later still receive them.
     * The settings icon is updated whatever the result was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 2) {
            when (resultCode) {
                1000 -> EventBus.getDefault().postSticky(BusStop.RefreshQuickScanEvent())
                1001 -> {
                    EventBus.getDefault().postSticky(BusStop.LoadPreviousTicketDataEvent())
                    EventBus.getDefault().post(BusStop.RefreshSearchEvent())
                    EventBus.getDefault().postSticky(BusStop.RefreshQuickScanEvent())
                }
                1002 -> EventBus.getDefault().postSticky(BusStop.RefreshQuickScanEvent())
                1003 -> {
                    EventBus.getDefault().postSticky(BusStop.LoadPreviousTicketDataEvent())
                    EventBus.getDefault().post(BusStop.RefreshSearchEvent())
                    EventBus.getDefault().postSticky(BusStop.RefreshQuickScanEvent())
                }
            }

            if (settingsAction != null) {
                settingsAction?.setIcon(if (FixrPref.isSettings) R.drawable.ic_settings_tick_white_24dp else R.drawable.ic_settings_white_24dp)
            }
        }

    }

    /**
     * Dims the toolbar while a refresh runs (false) or shows it fully (true).
     */
    private fun setToolbarAlpha(isOpaque: Boolean) {
        toolbar?.alpha = if (isOpaque) 1f else 0.5f
    }

    /**
     * Handles the first match in this order: the rapid single-ticket shortcut; an open panel,
     * closed only while no admission is in flight; an open search; the scanner page, which returns
     * to the list and shows the scan button. Any other case sets the event page flag and leaves.
     * isError is cleared even when nothing closes.
     */
    override fun onBackPressed() {
        if (currentBooking != null
                && FixrPref.isRapidScanning
                && currentBooking!!.ticketCount == 1
                && !isWarning
                && isScanner
                && !isError
                && Utils.isNetworkAvailable(this)) {
            resetAfterRapidTicket()
            return
        }

        isError = false
        if (isTicketPanelOpen) {
            if (!isProcessing) {
                closePanel(false)
                currentBooking = null
            }
        } else if (isSearchOpen) {
            EventBus.getDefault().post(BusStop.CloseSearchEvent())
            isSearchOpen = false
        } else if (binding.viewPager != null) if (binding.viewPager.currentItem == 1) {
            binding.viewPager.currentItem = 0
            if (mainActivityInterface != null) {
                if (mainActivityInterface!!.scanButton != null) mainActivityInterface!!.scanButton!!.visibility = View.VISIBLE
            }
        } else {
            FixrPref.isOnEventPage = true
            super.onBackPressed()
        } else {
            FixrPref.isOnEventPage = true
            super.onBackPressed()
        }
    }

    /**
     * Starting an admission disables the right admit button and the shadow, hides go-back and
     * shows the progress bar. Ending it restores them. When offline admission is allowed, the
     * ending also turns go-back into the offline admit button and shows the connection warning.
     */
    override fun onChangeAdmitLayout(isStarting: Boolean) {
        if (isStarting) {
            isProcessing = true
            binding.buttonAdmitRight.setBackgroundColor(UIUtils.getColor(this, R.color.working_color, null))
            binding.buttonAdmitRight.isEnabled = false
            binding.layoutShadow.isEnabled = false
            binding.buttonGoBack.visibility = View.GONE
            binding.textViewGoBack.setText(R.string.text_go_back)
            binding.textViewAdmit.visibility = View.GONE
            binding.progressBarAdmit.visibility = View.VISIBLE
            connectionLayout!!.visibility = View.INVISIBLE
        } else {
            if (isAdmitOfflineAllowed) {
                binding.buttonGoBack.visibility = View.VISIBLE
                binding.textViewGoBack.setText(R.string.button_admit_offline)
                connectionLayout!!.visibility = View.VISIBLE
            }
            isProcessing = false
            binding.buttonAdmitRight.isEnabled = true
            binding.layoutShadow.isEnabled = true
            binding.buttonAdmitRight.setBackgroundResource(R.drawable.btn_ripple_default_rounded)
            binding.textViewAdmit.visibility = View.VISIBLE
            binding.progressBarAdmit.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The binding is inflated before any other step, since everything after it reads views
        // through it.
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        overridePendingTransition(0, 0)
        // Raises the Realm usage count. onDestroy lowers it again, so the two calls stay paired
        // over the activity's life.
        RealmManager.incrementCount()
        BookingPresenter(this)

        FixrPref.isOnEventPage = false

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 100)
        }

        // mResources must be set before setTicketPanel and the tint calls below, which dereference
        // it with !!.
        mResources = resources
        toolbar = findViewById(R.id.toolbar_actionbar)
        // A max of 0 tells the first UpdateProgressEvent to set the real total.
        binding.progressBar3.max = 0

        val background = ResourcesCompat.getDrawable(mResources!!, R.drawable.ic_warning_black, null)
        if (background != null) {
            // The warning icon is mutated before being tinted with R.color.white, so only this
            // copy changes.
            val wrapped = (background.mutate())
            val color = UIUtils.getColor(resources, R.color.white, null)
            wrapped.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
            binding.imageViewCantAdmit.background = background
        }

        binding.progressBarAdmit.indeterminateDrawable.colorFilter = PorterDuffColorFilter(UIUtils.getColor(resources, R.color.white, null), PorterDuff.Mode.SRC_IN)
        setTicketPanel()
        setSupportActionBar(toolbar)
        toolbar!!.setNavigationIcon(R.drawable.ic_up_white)
        toolbar!!.setNavigationOnClickListener { onBackPressed() }

        // Without rapid scanning a shadow tap acts like back. With rapid scanning it re-opens the
        // current booking's panel, but only while the admit label is visible; onChangeAdmitLayout
        // hides that label during an admission.
        binding.layoutShadow.setOnClickListener {
            if (!FixrPref.isRapidScanning) {
                onBackPressed()
            } else if (binding.textViewAdmit.visibility == View.VISIBLE) {
                ticketPanelPressed(currentBooking, isWarning)
            }
        }
        binding.buttonGoBack.setOnClickListener {
            onCreateAdmitClick(it)
        }
        binding.buttonAdmitRight.setOnClickListener {
            onCreateTicketClick(it)
        }

        // Restores the fields under the same keys onSaveInstanceState writes, and reapplies the
        // toolbar texts.
        if (savedInstanceState != null) {
            isTorch = savedInstanceState.getBoolean("isTorch", false)
            isTicketPanelOpen = savedInstanceState.getBoolean("isTicketPanelOpen", false)
            currentPositionMenu = savedInstanceState.getInt("menuPosition", 0)
            isDrawerOpen = savedInstanceState.getBoolean("isDrawerOpen", false)
            eventId = savedInstanceState.getLong("eventId", 0)
            title = savedInstanceState.getString("title", getString(R.string.header_toolbark_title))
            subTitle = savedInstanceState.getString("subtitle", "")
            isAlreadySync = savedInstanceState.getBoolean("sync", false)
            isCurrentlyLoading = savedInstanceState.getBoolean("refresh", false)
            isCurrentlySyncing = savedInstanceState.getBoolean("syncing", false)
            isScanner = savedInstanceState.getBoolean("isScanner", false)
            isSearchOpen = savedInstanceState.getBoolean("isSearchOpen", false)
            isWarning = savedInstanceState.getBoolean("isWarning", false)
            isAdmitOfflineAllowed = savedInstanceState.getBoolean("isAdmitOffline", false)
            jobId = savedInstanceState.getInt("jobId", -1)
            setHeaders(title, subTitle)
        } else {

            isAlreadySync = false
        }

        val realm = RealmManager.getRealm()
        // Bookings of the selected event, leaving out those in ticket state 9
        val selectedEventBookings = realm!!.where(Booking::class.java).notEqualTo("ticketState", 9).and().equalTo("eventId", FixrPref.selectedEventId).findAll()

        if (selectedEventBookings != null) {
            if (selectedEventBookings.size == 0) {
                displayProgress()
            }
        } else displayProgress()

        // On a fresh start the periodic sync is scheduled and one full sync runs at once. jobId
        // holds the periodic request's id when runJobImmediately checks it.
        if (!isAlreadySync) {
            isAlreadySync = true
            isCurrentlySyncing = true
            val isSyncAllValues = PersistableBundleCompat()
            isSyncAllValues.putBoolean("isSyncAll", true)
            scheduleAdvancedJob(isSyncAllValues)
            runJobImmediately(isSyncAllValues)
        } else {
            if (savedInstanceState == null) {
                isCurrentlySyncing = true
                JobRequest.Builder("previous-data-job").startNow().build().schedule()
            }
        }
        // Swiping between pages is turned off through setPagingEnabled(false). The adapter
        // supplies the list and scanner pages.
        binding.viewPager.setPagingEnabled(false)
        binding.viewPager.adapter = EventFragmentPagerAdapter(supportFragmentManager)
        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // A page change rebuilds the menu, hiding refresh and settings on page 1. Leaving the
            // scanner switches off the torch and stops the camera. Entering it starts the camera,
            // when the fragment exists.
            override fun onPageSelected(position: Int) {
                invalidateOptionsMenu()
                when (position) {
                    0 -> {
                        setScanner(false)
                        val fragment = supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.view_pager + ":1") as ScannerFragment?
                        fragment?.setTorch(false)
                        fragment?.stopCamera()
                    }
                    1 -> {
                        setScanner(true)
                        val fragmentByTag = supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.view_pager + ":1") as ScannerFragment?
                        fragmentByTag?.startCam()
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * Removes the refresh spinner. A missing action view is caught and logged. Then the Realm
     * count is lowered to match the increment in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (refreshAction != null) {
            try {
                refreshAction!!.actionView!!.clearAnimation()
                refreshAction!!.actionView = null
            } catch (e: NullPointerException) {
                refreshAction!!.actionView = null
                Logger.e("UiThread", "stopRefresh error destroy")
            }
        }
        RealmManager.decrementCount()
    }

    @Subscribe(sticky = true)
    fun onEvent(eventNoLongerAvailableEvent: BusStop.EventNoLongerAvailableEvent) {
        // The sticky event is removed after handling, so it is not delivered again to a later
        // instance of this activity.
        FixrPref.isOnEventPage = true
        EventBus.getDefault().removeStickyEvent(eventNoLongerAvailableEvent)
        finish()
    }


    /**
     * Only error -1 with the panel closed opens a panel. A null booking or one with no tickets
     * left gets the cross and red shadow and sets isError. Any other booking gets
     * displayWarningPanelStyle. Errors leave the local isWarning true, so ticketPanelPressed opens
     * the panel directly. A booking with no warning passes false, which lets rapid scanning admit
     * single tickets at once.
     */
    override fun onGetBookingReferenceDone(booking: Booking?, error: Int) {
        var isWarning = true
        when (error) {
            -1 -> {
                if (!isTicketPanelOpen) {
                    this.isWarning = false
                    binding.buttonGoBack.visibility = View.GONE
                    if (booking == null) {
                        binding.validationImage.setImageResource(R.drawable.big_cross)
                        binding.layoutShadow.setBackgroundResource(R.drawable.shadow_transition2)
                        isError = true
                        if (FixrPref.isVibrateSound) ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_SUP_PIP)
                    } else if (booking.ticketCount - booking.peopleIn == 0) {
                        isError = true
                        binding.validationImage.setImageResource(R.drawable.big_cross)
                        binding.layoutShadow.setBackgroundResource(R.drawable.shadow_transition2)
                        if (FixrPref.isVibrateSound) ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_SUP_PIP)
                    } else isWarning = displayWarningPanelStyle(booking)
                    ticketPanelPressed(booking, isWarning)
                }
            }
            // Error 5 shows the no-internet message and error 6 the generic error, both on the
            // root content view. Any other code is ignored.
            5 -> {
                displaySnackBarError(getString(R.string.message_no_internet), true, false, false)
            }
            6 -> {
                displaySnackBarError(getString(R.string.message_generic_error), true, false, false)
            }
        }
    }

    /**
     * Refresh needs a network: it starts the spinner, then a full sync, and without a network it
     * posts the no-internet message. Settings is started with request code 2, which
     * onActivityResult checks.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_refresh -> {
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
                startActivityForResult(intent, 2)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Removes the spinner while paused. onPrepareOptionsMenu brings it back when
     * isCurrentlyLoading is still set.
     */
    override fun onPause() {
        super.onPause()
        if (refreshAction != null) {
            try {
                refreshAction!!.actionView.clearAnimation()
                refreshAction!!.actionView = null
            } catch (e: NullPointerException) {
                Logger.e("UiThread", "stopRefresh error pause")
            }

        }
    }

    /**
     * Runs after each invalidateOptionsMenu. It drops the old spinner, re-fetches both items
     * because the menu may be new, and sets the settings icon to the ticked version when
     * isSettings is true. It restarts the spinner while loading.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        val currentPage = binding.viewPager.currentItem

        if (refreshAction != null) {
            try {
                refreshAction!!.actionView.clearAnimation()
                refreshAction!!.actionView = null
            } catch (e: NullPointerException) {
                refreshAction!!.actionView = null
                Logger.e("UiThread", "stopRefresh error onprepare")
            }

        }
        refreshAction = menu.findItem(R.id.action_refresh)
        settingsAction = menu.findItem(R.id.action_settings)

        if (settingsAction != null) {
            if (FixrPref.isSettings) {
                settingsAction!!.setIcon(R.drawable.ic_settings_tick_white_24dp)
            } else {
                settingsAction!!.setIcon(R.drawable.ic_settings_white_24dp)
            }
        }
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

    override fun onProcessedFinish(result: Int, booking: Booking?) {
        // Takes the booking from the result, so the cases below and later taps work on the updated
        // counts.
        currentBooking = booking
        // reset the validation views
        if (binding.validationLayout != null) {
            binding.validationLayout.visibility = View.GONE
            binding.validationImage.visibility = View.VISIBLE
            binding.layoutShadow.isEnabled = true
            binding.checkValidation?.visibility = View.GONE
        }

        when (result) {
            // Result 0 vibrates for 500 ms and plays a tone when sound and vibration are on and
            // the device has a vibrator.
            0 -> {
                val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                if (vibrator != null && vibrator.hasVibrator() && FixrPref.isVibrateSound) {
                    vibrator.vibrate(500)
                    val toneGen = ToneGenerator(
                        AudioManager.STREAM_NOTIFICATION,
                        ToneGenerator.MAX_VOLUME
                    )
                    toneGen.startTone(ToneGenerator.TONE_CDMA_PRESSHOLDKEY_LITE)
                }
                if (booking != null && FixrPref.isRapidScanning && isScanner && Utils.isNetworkAvailable(
                        this
                    )
                ) {
                    // Rapid single ticket on the scanner page with a network: the tick flashes and
                    // stays until tapped. Bookings with more tickets get a plain flash through
                    // completeAnimation(false, false).
                    if (booking.ticketCount == 1) {
                        binding.validationImage.setImageResource(R.drawable.big_tick)
                        binding.layoutShadow.setBackgroundResource(R.drawable.shadow_transition)
                        val transitionDrawable = binding.layoutShadow.background as TransitionDrawable
                        transitionDrawable.startTransition(300)
                        UIUtils.fadeView(binding.validationLayout)
                        CoroutineScope(Dispatchers.Main).launch {
                            transitionDrawable.onProcessedFinishReverse()
                        }
                        BaseApplication.instance.lockCurrentScreenOrientation(this)
                        binding.validationLayout.setOnClickListener {
                            // The tap is acted on only when UIUtils.canStartAnimation returns
                            // true.
                            if (UIUtils.canStartAnimation()) {

                                isError = false


                                mainActivityInterface?.let { mainActivity ->
                                    val buttonScan = mainActivity.scanButton
                                    val searchFocus = mainActivity.isSearchFocus
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                        TransitionManager.beginDelayedTransition(
                                            binding.root,
                                            Slide(Gravity.LEFT)
                                        )
                                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        TransitionManager.beginDelayedTransition(binding.root)
                                    }
                                    // When the scan button shows and search has no focus,
                                    // mainTicketPanel becomes visible halfway through a
                                    // ValueAnimator of ANIMATION_DURATION. Meanwhile the scan
                                    // button slides away and the main panel fades.
                                    if (buttonScan?.visibility == View.VISIBLE && !searchFocus) {
                                        ValueAnimator.ofFloat(0f, 1f).apply {
                                            addUpdateListener { animation ->
                                                val value = animation.animatedValue as Float
                                                if (value > 0.5f) {
                                                    binding.mainTicketPanel.visibility = View.VISIBLE
                                                }
                                            }
                                            duration = ANIMATION_DURATION
                                        }.start()
                                        translateScanner(buttonScan)
                                        UIUtils.fadeView(binding.mainTicketPanel)
                                    }
                                }

                                UIUtils.fadeView(binding.ticketPanel)
                                binding.ticketPanel.visibility = View.GONE
                                // isTicketPanelOpen is cleared at the midpoint of the animation
                                // rather than at its start.
                                ValueAnimator.ofFloat(0f, 1f).apply {
                                    // set open flag false at half animation.
                                    addUpdateListener { animation ->
                                        val value = animation.animatedValue as Float
                                        if (value > 0.5f) {
                                            isTicketPanelOpen = false
                                        }
                                    }
                                    duration = ANIMATION_DURATION
                                }.start()
                                // validationLayout is reset to fill its parent with start gravity.
                                val params = FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                                )
                                params.gravity = Gravity.START
                                binding.validationLayout.layoutParams = params
                            }
                        }
                    } else {
                        binding.validationImage.setImageResource(R.drawable.big_tick)
                        binding.layoutShadow.setBackgroundResource(R.drawable.shadow_transition)
                        isAdmitOfflineAllowed = false
                        completeAnimation(false, false)
                    }
                } else {
                    // Outside the rapid path a success keeps the tick overlay until tapped only in
                    // rapid mode on the scanner page. Otherwise it flashes and fades straight
                    // back.
                    binding.validationImage.setImageResource(R.drawable.big_tick)
                    binding.layoutShadow.setBackgroundResource(R.drawable.shadow_transition)
                    isAdmitOfflineAllowed = false
                    completeAnimation(
                        false,
                        FixrPref.isRapidScanning && isScanner)
                }
            }
            // Result 1 needs currentBooking, set at the top from booking. The snackbar names how
            // many tickets are left, for example 2 when 5 were bought and 3 are in.
            1 -> {
                if (FixrPref.isVibrateSound) {
                    val toneGen =
                        ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
                    toneGen.startTone(ToneGenerator.TONE_SUP_PIP)
                }
                val occupancyString = String.format(
                    Locale.ENGLISH, getString(R.string.message_cant_process_more),
                    (currentBooking!!.ticketCount - currentBooking!!.peopleIn).toString()
                )
                displaySnackBarError(occupancyString, false, true, false)
                binding.validationImage.setImageResource(R.drawable.big_cross)
                binding.layoutShadow.setBackgroundResource(R.drawable.shadow_transition2)
                val transitionDrawable = binding.layoutShadow.background as TransitionDrawable
                transitionDrawable.startTransition(300)
                UIUtils.fadeView(binding.validationLayout)
                CoroutineScope(Dispatchers.Main).launch {
                    transitionDrawable.onProcessedFinishPanel(this@BookingActivity)
                }
            }
            // Results 2, 3 and 4 set isError and show the cross. An open panel slides with the
            // error flag. A closed one is first filled from currentBooking and the host's selected
            // types.
            2, 3, 4 -> {
                if (FixrPref.isVibrateSound) {
                    val toneGen =
                        ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
                    toneGen.startTone(ToneGenerator.TONE_SUP_PIP)
                }
                binding.validationImage.setImageResource(R.drawable.big_cross)
                binding.layoutShadow.setBackgroundResource(R.drawable.shadow_transition2)

                isError = true
                // Reads the host's selected ticket types, or null when there is no host or no
                // types.
                val ticketTypeList = if(mainActivityInterface != null && mainActivityInterface?.currentTicketType != null)
                    mainActivityInterface?.currentTicketType else null

                if (isTicketPanelOpen) {
                    // move the already open ticket panel on the main thread
                    CoroutineScope(Dispatchers.Main).launch {
                        withContext(Dispatchers.Main){
                            translate(binding.ticketPanel, true, false)
                        }
                    }
                    completeAnimation(true, false)
                } else {
                    setPanelData(currentBooking, ticketTypeList)
                    completeAnimation(true, FixrPref.isRapidScanning && isScanner)
                }
            }
            5 -> {
                if(booking != null) {
                    // Rapid single-ticket offline case: the shadow is hidden and the panel opens
                    // directly so the ticket can be admitted offline.
                    if (FixrPref.isRapidScanning && isScanner && booking.ticketCount == 1) {
                        binding.textViewGoBack.isEnabled = true
                        binding.layoutShadow.visibility = View.GONE
                        ticketPanelPressed(booking, true)
                    }
                }
                // Result 5 enables offline admission: go-back becomes the offline admit button,
                // the connection warning shows and the right button offers to try again.
                val errorMessage = getString(R.string.message_no_internet_process)
                displaySnackBarError(errorMessage, false, false, false)
                binding.buttonGoBack.visibility = View.VISIBLE
                connectionLayout!!.visibility = View.VISIBLE
                binding.textViewGoBack.setText(R.string.button_admit_offline)
                binding.textViewAdmit.setText(R.string.message_try_again)
                binding.buttonAdmitRight.isEnabled = true
                isAdmitOfflineAllowed = true
            }
            // Result 6 sets up the same offline retry as result 5, with the generic error message
            // and without the rapid-scan shortcut.
            6 -> {
                val errorMessage = getString(R.string.message_generic_error)
                displaySnackBarError(errorMessage, false, false, false)
                binding.buttonGoBack.visibility = View.VISIBLE
                connectionLayout!!.visibility = View.VISIBLE
                binding.textViewGoBack.setText(R.string.button_admit_offline)
                binding.textViewAdmit.setText(R.string.message_try_again)
                binding.buttonAdmitRight.isEnabled = true
                isAdmitOfflineAllowed = true
            }
            // Results 7 and 8 end processing themselves, as onChangeAdmitLayout(false) does, and
            // only 8 shows an error message. When the picker is hidden, the panel is filled,
            // opened and the picker slid in, so a count can be chosen for the offline admit.
            7, 8 -> {
                if (result == 8) {
                    val errorMessage = getString(R.string.message_generic_error)
                    displaySnackBarError(errorMessage, false, false, false)
                }
                binding.buttonGoBack.visibility = View.VISIBLE
                connectionLayout!!.visibility = View.VISIBLE
                binding.textViewGoBack.setText(R.string.button_admit_offline)
                isProcessing = false
                binding.buttonAdmitRight.isEnabled = true
                binding.layoutShadow.isEnabled = true
                binding.buttonAdmitRight.setBackgroundResource(R.drawable.btn_ripple_default_rounded)

                binding.textViewAdmit.visibility = View.VISIBLE
                binding.progressBarAdmit.visibility = View.GONE

                if (numberPanel!!.visibility != View.VISIBLE) {
                    BaseApplication.instance.lockCurrentScreenOrientation(this)
                    val ticketTypeList =
                        if (mainActivityInterface != null && mainActivityInterface?.currentTicketType != null)
                            mainActivityInterface?.currentTicketType
                        else
                            null
                    setPanelData(currentBooking, ticketTypeList)
                    // Slides the scan button away before the panel opens; this needs a non-null
                    // host and scan button.
                    if (mainActivityInterface!!.scanButton!!.visibility == View.VISIBLE)
                        translateScanner(mainActivityInterface!!.scanButton)
                    isTicketPanelOpen = true
                    binding.mainTicketPanel.visibility = View.VISIBLE
                    binding.ticketPanel.visibility = View.VISIBLE
                    binding.buttonAdmitRight.visibility = View.VISIBLE
                    binding.buttonAdmit.visibility = View.VISIBLE
                    binding.buttonAdmitRight.requestFocus()
                    translate(binding.ticketPanel, numberPanel)

                }
                binding.textViewAdmit.setText(R.string.message_try_again)
                isAdmitOfflineAllowed = true
                isError = true
            }
        }
    }

    /**
     * A granted camera permission under code 102 goes back through setScanner, which now switches
     * to the scanner page. A denied contacts permission under code 101 returns to the list.
     * Anything other than exactly one granted result counts as denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSION_REQUEST_CAMERA -> if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setScanner()
            }
            PERMISSION_REQUEST_READ_CONTACT -> {
                if (grantResults.size != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    setList()
                }
            }
        }
    }


    override fun onResume() {
        super.onResume()
        // Shows the logout dialog on each resume while the session is marked logged out.
        if (!FixrPref.isLoggedIn) {
            val logoutDialogFragment = LogoutDialogFragment()
            logoutDialogFragment.show(supportFragmentManager, LOGOUT_DIALOG_FRAGMENT)
        }
    }

    /**
     * Writes the keys that onCreate reads back. The keys have to match exactly, or restored fields
     * fall back to their defaults.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isTorch", isTorch)
        outState.putInt("menuPosition", currentPositionMenu)
        outState.putBoolean("isDrawerOpen", isDrawerOpen)
        outState.putLong("eventId", eventId)
        outState.putString("title", title)
        outState.putInt("jobId", jobId)
        outState.putString("subtitle", subTitle)
        outState.putBoolean("sync", isAlreadySync)
        outState.putBoolean("refresh", isCurrentlyLoading)
        outState.putBoolean("syncing", isCurrentlySyncing)
        outState.putBoolean("isTicketPanelOpen", isTicketPanelOpen)
        outState.putBoolean("isScanner", isScanner)
        outState.putBoolean("isSearchOpen", isSearchOpen)
        outState.putBoolean("isWarning", isWarning)
        outState.putBoolean("isAdmitOffline", isAdmitOfflineAllowed)
    }


    /**
     * Loads the selected event from Realm and raises the usage count first when no instance is
     * open. Its name becomes the title, and the sold count the subtitle, plural above 1, for
     * example 2 tickets but 1 ticket. Without a matching event the headers are left unchanged.
     */
    fun setCurrentEvent(){
        var realm = RealmManager.getRealm()
        if (realm == null) {
            RealmManager.incrementCount()
            realm = RealmManager.getRealm()
        }
        val event = realm!!.where(Event::class.java).equalTo("id", FixrPref.selectedEventId).findFirst()
        event?.let {
            eventId = it.id.toLong()
            title = it.name
            subTitle = String.format(Locale.ENGLISH, getString(R.string.text_number_tickets_sold), it.ticketsSold.toString(), if (it.ticketsSold > 1) getString(R.string.text_tickets) else getString(R.string.text_ticket))
            setHeaders(title, subTitle)
        }

    }


    /**
     * While loading, FLAG_NOT_TOUCHABLE stops the window receiving touches and the no-booking
     * loading layout is shown. Both are undone when loading ends.
     */
    override fun setLoading(isLoading: Boolean) {
        if (isLoading) {
            // Block touches while loading
            window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            binding.loadingLayoutNoBooking.visibility = View.VISIBLE
        } else {
            binding.loadingLayoutNoBooking.visibility = View.GONE
            window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }


    /**
     * Gives this activity its host. Most panel paths need it set, since they dereference it with
     * !!.
     */
    fun setMainActivityInterface(mainActivityInterface: MainActivityInterface) {
        this.mainActivityInterface = mainActivityInterface
    }

    fun setScanner(scanner: Boolean) {
        isScanner = scanner
    }

    fun setScannerProcessing(scannerProcessing: Boolean) {
        isScannerProcessing = scannerProcessing
    }

    fun setSearchOpen(searchOpen: Boolean) {
        isSearchOpen = searchOpen
    }

    fun setTicketPanelOpen(isTicketPanelOpen: Boolean) {
        this.isTicketPanelOpen = isTicketPanelOpen
    }

    /**
     * The torch argument is only checked for null. The flag and torch are flipped together, and
     * only when the current page's fragment is found, so they cannot drift apart.
     */
    fun setTorch(torch: ImageButton?) {
        if (torch != null) {
            val scannerFragment = supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + binding.viewPager.currentItem) as ScannerFragment?
            if (scannerFragment != null) {
                if (isTorch) {
                    isTorch = false
                    scannerFragment.setTorch(false)
                } else {
                    isTorch = true
                    scannerFragment.setTorch(true)
                }
            }
        }
    }

    /**
     * Main entry for showing a looked-up booking. It locks orientation, fills the panel and moves
     * the scan button aside. openTicketPanel true opens with a shadow flash. Otherwise, on the
     * scanner page in rapid mode, a single ticket is submitted at once and a booking with more
     * tickets opens with the picker. Other cases open the panel directly.
     */
    fun ticketPanelPressed(booking: Booking?, openTicketPanel: Boolean) {
        BaseApplication.instance.lockCurrentScreenOrientation(this)
        val list = mainActivityInterface?.currentTicketType
        setPanelData(booking, list)
        // The host and its scan button must be non-null here, or this throws before anything is
        // shown.
        val scanButton = mainActivityInterface!!.scanButton!!
        if (scanButton.visibility == View.VISIBLE) {
            translateScanner(mainActivityInterface!!.scanButton)
        }
        binding.layoutShadow.isEnabled = true
        UIUtils.alpha(binding.layoutShadow)
        if (openTicketPanel) {
            isTicketPanelOpen = true
            binding.mainTicketPanel.visibility = View.INVISIBLE
            binding.ticketPanel.visibility = View.VISIBLE
            translate(binding.mainTicketPanel, false, false)
            binding.buttonAdmitRight.visibility = View.VISIBLE
            binding.buttonAdmit.visibility = View.VISIBLE
            binding.buttonAdmitRight.requestFocus()
            val backgroundTransition = binding.layoutShadow.background as TransitionDrawable
            backgroundTransition.startTransition(300)
            UIUtils.fadeView(binding.validationLayout)
            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.Main) {
                    // TicketPanelHideCoroutine runs with this activity and the background
                    // transition that was just started.
                    TicketPanelHideCoroutine(this@BookingActivity, backgroundTransition).run()
                }
            }
        } else {
            if (booking != null) {
                if (FixrPref.isRapidScanning && isScanner) {
                    if (booking.ticketCount == 1) {
                        // The overlay shows the check view instead of the validation image, and
                        // the shadow ignores taps until onProcessedFinish resets them.
                        binding.validationLayout.visibility = View.VISIBLE
                        binding.checkValidation?.visibility = View.VISIBLE
                        binding.layoutShadow.isEnabled = false
                        binding.validationImage.visibility = View.GONE
                        // numberTicket was set by setPanelData above, 1 for a single unused
                        // ticket, so the one ticket is submitted online.
                        bookingPresenter!!.updateCurrentBooking(booking, numberTicket, false)
                    } else {
                        isTicketPanelOpen = true
                        binding.mainTicketPanel.visibility = View.VISIBLE
                        binding.ticketPanel.visibility = View.VISIBLE
                        binding.buttonAdmitRight.visibility = View.VISIBLE
                        binding.buttonAdmit.visibility = View.VISIBLE
                        binding.buttonAdmitRight.requestFocus()
                        translate(binding.ticketPanel, numberPanel)
                    }
                } else {
                    isTicketPanelOpen = true
                    binding.mainTicketPanel.visibility = View.INVISIBLE
                    binding.ticketPanel.visibility = View.VISIBLE
                    translate(binding.mainTicketPanel, false, false)
                    binding.buttonAdmitRight.visibility = View.VISIBLE
                    binding.buttonAdmit.visibility = View.VISIBLE
                    binding.buttonAdmitRight.requestFocus()
                }
            } else {
                isTicketPanelOpen = true
                binding.mainTicketPanel.visibility = View.INVISIBLE
                binding.ticketPanel.visibility = View.VISIBLE
                translate(binding.mainTicketPanel, false, false)
                binding.buttonAdmitRight.visibility = View.VISIBLE
                binding.buttonAdmit.visibility = View.VISIBLE
                binding.buttonAdmitRight.requestFocus()
            }
        }
    }

    override fun setPresenter(presenter: BookingContract.BookingPresenter) {
        if (bookingPresenter == null) {
            bookingPresenter = presenter
        }
    }


    /**
     * Does nothing while a panel is open. Without camera permission it asks with
     * PERMISSION_REQUEST_CAMERA, and onRequestPermissionsResult calls back here once it is
     * granted. Otherwise it switches to page 1.
     */
    fun setScanner() {
        if (!isTicketPanelOpen && binding.viewPager != null){
            if (ContextCompat.checkSelfPermission(this@BookingActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Logger.i("Permission", "Need permission")
                ActivityCompat.requestPermissions(this@BookingActivity, arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CAMERA)
            } else {
                binding.viewPager.setCurrentItem(1)
            }
        }
    }

    @Subscribe
    fun onEvent(event: BusStop.DisplayMessageEvent) {
        val snackBar: Snackbar
        // With no panel open the message is anchored to the root content view, and otherwise to
        // coordinatorLayout. The colours match displaySnackBarError.
        snackBar = if (!isTicketPanelOpen) {
            Snackbar.make(findViewById<View>(android.R.id.content), event.message, Snackbar.LENGTH_LONG)
        } else {
            Snackbar.make(findViewById<View>(R.id.coordinatorLayout), event.message, Snackbar.LENGTH_LONG)
        }
        val snackBarView = snackBar.view
        snackBarView.setBackgroundColor(UIUtils.getColor(mResources!!, R.color.snackbar_background_color, null))
        val tv = snackBarView.findViewById<TextView>(R.id.snackbar_text)
        tv.setTextColor(UIUtils.getColor(mResources!!, R.color.snackbar_text_color, null))
        snackBar.show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BusStop.SyncFinishedEvent) {
        // The sync has ended, so the flag that marks a sync in progress is cleared.
        isCurrentlySyncing = false
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(updateProgressEvent: BusStop.UpdateProgressEvent) {

        // The first event sets the bar's maximum, because onCreate leaves it at 0. Later totals do
        // not change it.
        if (binding.progressBar3.max == 0)
            binding.progressBar3.max = updateProgressEvent.total

        // Progress is shown 5000 ahead, and within 5000 of the total the bar fills and the loading
        // panel fades. Example: with a total of 20000, 10000 shows as 15000, while 16000 fills the
        // bar.
        if (updateProgressEvent.currentProgress + 5000 >= updateProgressEvent.total) {

            binding.progressBar3.progress = updateProgressEvent.total

            if (binding.loadingPanel.visibility == View.VISIBLE)
                CoroutineScope(Dispatchers.Main).launch { withContext(Dispatchers.Main) { onEventFadePart() } }
        }
        else
            binding.progressBar3.progress = updateProgressEvent.currentProgress + 5000
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(refreshAnimationEvent: BusStop.RefreshAnimationEvent) {
        // A true refresh starts the spinner and marks syncing. False clears syncing and stops the
        // spinner.
        if (refreshAnimationEvent.isRefresh) {
            runRefresh()
            isCurrentlySyncing = true
        } else {
            isCurrentlySyncing = false
            stopRefresh()
        }
    }

    /**
     * A visible view slides down by its height over 300 ms. At the end the panel is marked closed
     * and hidden, its margin is reset, and the error panel opens when isError. On the list page
     * the scan button returns when there is no error and search has no focus. On the scanner page
     * scanning restarts and orientation unlocks unless another panel is about to open. A hidden
     * view is shown and slides up over 200 ms.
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

                    override fun onAnimationEnd(animation: Animation) {

                        if (!isScanner) {

                            setTicketPanelOpen(false)

                            with(binding) {
                                ticketPanel.visibility = View.INVISIBLE
                                imageViewCantAdmit.visibility = View.GONE
                                buttonGoBack.visibility = View.GONE

                                if (!isError && !mainActivityInterface!!.isSearchFocus && mainActivityInterface!!.scanButton!!.visibility != View.VISIBLE)
                                    translateScanner(mainActivityInterface!!.scanButton)

                                // The right admit button is re-enabled only after a close without
                                // error, so a failed ticket's button stays disabled for the error
                                // panel.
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

                                if (!isOtherPanelWillOpen) {
                                    restartScanning()
                                    BaseApplication.instance.unlockScreenOrientation(this@BookingActivity)
                                }
                            }
                        }

                        // UIUtils.setBottomMargin is called with -185 on ticketPanel.
                        UIUtils.setBottomMargin(binding.ticketPanel, -185, mResources!!)

                        numberPanel?.visibility = View.INVISIBLE
                        if (isError)
                            displayErrorPanel()

                        // The view is hidden only at the end, so the slide stays visible while it
                        // plays.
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
        // setCurrentEvent applies the stored event's headers first, then the event's own titles
        // replace them. A null title falls back to the default name.
        setCurrentEvent()
        setHeaders(updateToolbarTitlesEvent.title, updateToolbarTitlesEvent.subTitle)
    }

    @Subscribe
    fun onEvent(logoutMessageEvent: BusStop.LogoutMessageEvent) {
        // Clears the stored event, user, token, sale accounts and sold count, and marks the
        // session logged out before the dialog shows.
        FixrPref.selectedEventId = 0
        FixrPref.userJson = ""
        FixrPref.authToken = ""
        FixrPref.saleAccountsJson = ""
        FixrPref.selectedSaleAccount = ""
        FixrPref.isLoggedIn = false
        FixrPref.setTicketSold(0)

        LogoutDialogFragment().show(supportFragmentManager, LOGOUT_DIALOG_FRAGMENT)

        // After cancelAll, every Job the manager still lists is cancelled as well, so no sync
        // keeps running after logout.
        JobManager.instance().cancelAll()
        val allJobs = JobManager.instance().allJobs
        for (job in allJobs)
            job.cancel()
    }

    companion object {
        /**
         * Passed by setScanner when asking for camera access, and matched in
         * onRequestPermissionsResult.
         */
        private const val PERMISSION_REQUEST_CAMERA = 102
        /**
         * Matched in onRequestPermissionsResult, where a denial returns the pager to the list.
         */
        private const val PERMISSION_REQUEST_READ_CONTACT = 101
        /**
         * Tag for the logout dialog shown from onResume and from the logout event.
         */
        private const val LOGOUT_DIALOG_FRAGMENT = "logout_dialog_fragment"
        // Length of the value animations that run while a rapid-scan result is dismissed.
        private const val ANIMATION_DURATION = 300L
    }
}
