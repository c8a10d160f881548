package com.jaltetix.app.entry.booking

import android.content.Intent
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.TransitionDrawable
import android.media.AudioManager
import android.media.ToneGenerator
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.jaltetix.app.entry.BaseActivity
import com.jaltetix.app.entry.BaseApplication
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.database.Booking
import com.jaltetix.app.entry.database.TicketType
import com.jaltetix.app.entry.databinding.ActivityMainBinding
import com.jaltetix.app.entry.utils.BusStop
import com.jaltetix.app.entry.utils.FixrPref
import com.jaltetix.app.entry.utils.Logger
import com.jaltetix.app.entry.utils.UIUtils
import com.jaltetix.app.entry.utils.Utils
import com.google.android.material.snackbar.Snackbar
import org.greenrobot.eventbus.EventBus

class BookingActivity : BaseActivity(), BookingContract.BookingView {
    private lateinit var binding: ActivityMainBinding
    private var bookingPresenter: BookingContract.BookingPresenter? = null
    private var connectionLayout: LinearLayout? = null
    private var isCurrentlyLoading = false
    private var isError = false
    private var isWarning = false
    private var mResources: Resources? = null
    private var mainActivityInterface: MainActivityInterface? = null
    private var minusButton: ImageButton? = null
    private var plusButton: ImageButton? = null
    private var refreshAction: MenuItem? = null
    private var settingsAction: MenuItem? = null

    fun restartScanning() {
        scanningViewModel.start()
    }

    //Set back to false when a scan is complete so that it can be done again
    var isScannerProcessing = false

    var isScanner = false
        private set

    var isSearchOpen = false
        private set

    var isTicketPanelOpen = false
        private set

    /**
     * Toggles the ticket panel
     *
     * @return true if the panel is now open
     */
    fun changeTicketPanelState(): Boolean {
        // Both branches go through translate; only the returned flag records the new state, so
        // callers should use setTicketPanelState to avoid toggling twice.
        isTicketPanelOpen =  if (isTicketPanelOpen) {
            closePanel(false)
            false
        } else {
            translate(binding.mainTicketPanel, false, false)
            true
        }
        return isTicketPanelOpen
    }

    fun setTicketPanelState(open: Boolean) {
        // No call is made when the panel is already in the requested state, so repeated calls do
        // nothing.
        if (isTicketPanelOpen != open) {
            changeTicketPanelState()
        }
    }

    private fun setTicketPanel() {
        val inflater = layoutInflater
        val ticketLayout = inflater.inflate(R.layout.ticket_panel, binding.ticketPanel, false)


        // Old views are removed first so repeated calls never stack up more than one ticket
        // layout.
        binding.ticketPanel.removeAllViews()
        binding.ticketPanel.addView(ticketLayout)


        val tick = ticketLayout.findViewById<ImageView>(R.id.image_ticket_tick)
        val tickDrawable = ResourcesCompat.getDrawable(mResources!!, R.drawable.ic_done_black, null)

        if (tickDrawable != null) {
            // mutate() keeps the colour filter from changing the same drawable used elsewhere; the
            // filter tints the tick with blue_used.
            val modifiedTickDrawable = tickDrawable.mutate()
            modifiedTickDrawable.setColorFilter(PorterDuffColorFilter(UIUtils.getColor(mResources!!, R.color.blue_used, null), PorterDuff.Mode.SRC_IN))
            tick.background = tickDrawable
        }
        plusButton = ticketLayout.findViewById(R.id.button_plus)
        plusButton!!.setOnClickListener { setNumberDisplay(1) }
        minusButton = ticketLayout.findViewById(R.id.button_minus)
        minusButton!!.setOnClickListener { setNumberDisplay(-1) }
    }

    //-----------------------LOADING-----------------------\\

    fun startRefresh() {


        // Posted to the UI thread so it is safe to call from a background thread. The
        // empty-message event is posted even when the menu item is not yet created.
        runOnUiThread {
            EventBus.getDefault().post(BusStop.ChangeEmptyMessageEvent(true))
            if (refreshAction != null) {

                isCurrentlyLoading = true
                EventBus.getDefault().post(BusStop.ChangeEmptyMessageEvent(true))

                setToolbarAlpha(false)
                refreshAction?.isEnabled = false
                // The refresh item is disabled and its icon replaced by a rotating spinner until
                // stopRefresh restores it.
                refreshAction!!.actionView = LayoutInflater.from(this).inflate(R.layout.progress_spinner, null)
                val animation = AnimationUtils.loadAnimation(this@BookingActivity, R.anim.rotate)

                if (refreshAction?.actionView != null) {
                    refreshAction?.actionView?.clearAnimation()
                    refreshAction?.actionView?.startAnimation(animation)

                }
            }
        }
    }

    private fun stopRefresh() {

        runOnUiThread {
            if (refreshAction != null) {
                isCurrentlyLoading = false
                EventBus.getDefault().post(BusStop.ChangeEmptyMessageEvent(false))
                // If actionView is already null, the NullPointerException is caught and the action
                // view is still cleared, so the icon comes back either way.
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
                // panel is hidden in TranslateOutListener rather than here, because it must stay
                // visible until the animation ends.
                val slideDown = TranslateAnimation(0f, 0f, 0f, panel.height.toFloat())
                slideDown.interpolator = DecelerateInterpolator()
                slideDown.duration = 200

                slideDown.setAnimationListener(TranslateOutListener(panel, this, other))
                panel.startAnimation(slideDown)

            } else {
                binding.textViewAdmit.setText(R.string.text_confirm)

                other.visibility = View.VISIBLE
                val scrollView = findViewById<ScrollView>(R.id.top_layout_ticket_panel)
                val slide: Animation
                if (scrollView != null) {
                    val tv = TypedValue()
                    var actionBarHeight = 0
                    // actionBarHeight stays 0 when the theme does not resolve actionBarSize, so
                    // the slide then uses only the measured heights.
                    if (theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                        actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
                    }
                    // If panel, action bar and admit button together are taller than the main
                    // ticket panel, the slide stops one action bar height short. For example, with
                    // other 600px, panel 500px, action bar 56px and admit button 80px, the total
                    // 636 exceeds a main panel of 600px, so top is -544 instead of -600.
                    val totalHeight = panel.measuredHeight + actionBarHeight + binding.buttonAdmit.measuredHeight
                    val top = if (totalHeight > binding.mainTicketPanel.measuredHeight) {
                        -other.measuredHeight + actionBarHeight
                    } else {
                        -other.measuredHeight
                    }
                    slide = TranslateAnimation(0f, 0f, 0f, top.toFloat())
                } else {
                    slide = TranslateAnimation(0f, 0f, 0f, (-other.measuredHeight).toFloat())
                }
                slide.interpolator = DecelerateInterpolator()
                slide.duration = 200
                slide.setAnimationListener(TranslateInListener(panel, this, scrollView))
                panel.startAnimation(slide)

            }
        }
    }

    private fun translateScanner(scanner: View?) {
        if (scanner != null) {
            if (scanner.visibility == View.VISIBLE) {
                // Slide-out lasts 100 ms, half the 200 ms slide-in. The scan button is only set to
                // GONE when the animation ends, so the slide stays visible.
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

                        // The screen orientation is unlocked only once the slide-up has finished,
                        // so a rotation cannot interrupt it.
                        BaseApplication.getInstance().unlockScreenOrientation(this@BookingActivity)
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

    fun displaySnackBarError(message: String, useAndroidContent: Boolean, lengthLong: Boolean, needRefresh: Boolean) {
        val snackbar = if (useAndroidContent)
            Snackbar.make(findViewById(android.R.id.content), message, if (lengthLong) Snackbar.LENGTH_LONG else Snackbar.LENGTH_SHORT)
        else
            Snackbar.make(findViewById(R.id.coordinatorLayout), message, if (lengthLong) Snackbar.LENGTH_LONG else Snackbar.LENGTH_SHORT)

        if (needRefresh)
            // After a snackbar that needs a refresh is dismissed, scanning restarts whatever the
            // dismiss reason.
            snackbar.addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    restartScanning()
                    super.onDismissed(transientBottomBar, event)
                }

            })

        val view = snackbar.view
        // The background and text colours are set on each snackbar to override the default
        // styling.
        view.setBackgroundColor(UIUtils.getColor(mResources!!, R.color.snackbar_background_color, null))

        val tv = view.findViewById<TextView>(R.id.snackbar_text)

        tv.setTextColor(UIUtils.getColor(mResources!!, R.color.snackbar_text_color, null))

        snackbar.show()
    }

    fun getBookingReference(ref: String) {
        bookingPresenter!!.getBookingReference(ref)
    }

    fun closePanel(isOtherPanelWillOpen: Boolean) {


        // The yellow shadow transition is reversed instantly (duration 0) and only if a warning
        // set it, so an earlier warning style does not carry over into the next scan.
        if (isWarning) {
            val transitionDrawable = binding.layoutShadow.background as TransitionDrawable
            transitionDrawable.reverseTransition(0)
            isWarning = false
        }

        connectionLayout?.visibility = View.INVISIBLE

        isError = false
        // isOtherPanelWillOpen is passed along so the closing animation knows whether another
        // panel is about to open.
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

        // This local shadows the isWarning field. The field is set as well, so that closePanel can
        // reverse the yellow shadow transition, while the local is returned to the caller.
        var isWarning = false

        // Warnings apply only while some tickets in the booking are still unused. A fully admitted
        // booking, where ticketCount equals peopleIn, never gets the warning style.
        if (booking.ticketCount - booking.peopleIn != 0) {

            val selectedTicketTypes = mainActivityInterface?.currentTicketType

            // The ticket type check only runs when the interface supplies a selection; with no
            // selection, only the late entry check can trigger the warning.
            if (selectedTicketTypes != null && !bookingPresenter!!.isPartOfTicketType(selectedTicketTypes, booking.ticketTypeId)
                    && FixrPref.isWarningScanning) {

                binding.buttonGoBack.visibility = View.VISIBLE
                binding.validationImage.setImageResource(R.drawable.ic_warning)
                binding.layoutShadow.setBackgroundResource(R.drawable.shadow_transition_yellow)
                binding.textViewAdmit.setText(R.string.text_admit_anyway)
                this.isWarning = true
                isWarning = true

                if (FixrPref.isVibrateSound) {
                    // A new ToneGenerator is made for each warning at volume 100 on the
                    // notification stream.
                    ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100).startTone(ToneGenerator.TONE_SUP_PIP)
                }
            } else if (FixrPref.isDelayEntry && Utils.isEntryInPast(booking.lastEntryTime.toLong())) {

                binding.buttonGoBack.visibility = View.VISIBLE
                binding.validationImage.setImageResource(R.drawable.ic_warning)
                binding.layoutShadow.setBackgroundResource(R.drawable.shadow_transition_yellow)
                binding.textViewAdmit.setText(R.string.text_admit_anyway)
                this.isWarning = true
                isWarning = true

                if (FixrPref.isVibrateSound) {
                    ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100).startTone(ToneGenerator.TONE_SUP_PIP)
                }
            }
        }

        return isWarning
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 2 is the only one handled. Result codes 1001 and 1003 also reload previous
        // ticket data and search results; the others only refresh the quick scan. Sticky posts
        // reach subscribers that register later.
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
                // The settings icon shows a tick while FixrPref.isSettings is on, and is refreshed
                // after returning from request 2.
                settingsAction?.setIcon(if (FixrPref.isSettings) R.drawable.ic_settings_tick_white_24dp else R.drawable.ic_settings_white_24dp)
            }
        }

    }

    interface MainActivityInterface {
        val scanButton: LinearLayout?

        val currentTicketType: List<TicketType>?

        val isSearchFocus: Boolean

    }

    companion object
}
