package com.jaltetix.app.entry.booking

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.TransitionDrawable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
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
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class BookingActivity : BaseActivity(), BookingContract.BookingView {

    /*
    INIT
    */
    private var toolbar: Toolbar? = null
    lateinit var binding: ActivityMainBinding
    private var jobId = -1
    private var bookingPresenter: BookingContract.BookingPresenter? = null
    private var isScanner = false
    private var isCurrentlyLoading = false
    var isWarning = false
    private var isError = false
    private var isAdmitOfflineAllowed = false
    private var refreshAction: MenuItem? = null
    private var isSearchOpen = false
    var connectionLayout: LinearLayout? = null
    private var isScannerProcessing = false


    /**
     * search num ticket when Warning + offline
     **/
    private var numberTicket = 0
    /**
     * Number panel controls used to pick how many of a booking's remaining tickets to admit,
     * bounded by setNumberDisplay.
     */
    private var numberPanel: LinearLayout? = null
    private var minusButton: ImageButton? = null
    private var plusButton: ImageButton? = null
    private var enteredNumber: TextView? = null
    var currentBooking: Booking? = null
    var mResources: Resources? = null

    /**
     * Gives access to the scan button, search focus and current ticket types
     */
    var mainActivityInterface: MainActivityInterface? = null

    /**
     * Implemented by the hosting fragment or page so this activity can read search focus, the scan
     * button and the ticket types in view.
     */
    interface MainActivityInterface {
        fun isSearchFocus(): Boolean
        fun getScanButton(): LinearLayout?
        fun getCurrentTicketType(): List<TicketType>
    }

    private fun onCreateSearchClick(view: View) {

        // The back/search action falls through in order: close an open search, else leave the
        // activity from the first page (or when there is no pager), else return to the list page
        // and show the scan button again.
        if (isSearchOpen() == true) {
            EventBus.getDefault().post(BusStop.CloseSearchEvent())
            setSearchOpen(false)
        } else if (binding.viewPager == null) {
            // Flags that the user is returning to the event page before this activity finishes.
            FixrPref.setOnEventPage(true)
            finish()
        } else if (binding.viewPager!!.currentItem == 0) {
            FixrPref.setOnEventPage(true)
            finish()
        } else {
            setList()
            mainActivityInterface?.let {
                it.getScanButton()?.let {
                    it.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun onCreateCloseClick(view: View) {
        /**
         * IF Rapid Scan Mode
         * Close Panel which is just main panel
         */
        if (currentBooking != null && FixrPref.isRapidScanning()) {
            // Rapid scan shortcut: a single-ticket booking from the scanner, with no warning, no
            // error and a network connection, skips the panel teardown below and goes straight
            // back to scanning.
            currentBooking!!.let {
                if (it.ticketCount == 1) {
                    if (isWarning == false) {
                        if (isScanner()) {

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
            // Reversing the shadow transition with duration 0 snaps it back to its start state.
            // This undoes the warning tint applied while the warning was shown.
            val transition = binding.layoutShadow.background as TransitionDrawable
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

    private fun onCreateAdmitClick(view: View) {


        // In offline warning mode, a press only admits the chosen count while the number panel is
        // visible. Any other press is ignored and the flag is left set.
        if (isAdmitOfflineAllowed) {
            /**
             * Warning + offline mode:
             * admit the chosen number of tickets
             */
            if (numberPanel!!.visibility == View.VISIBLE) {
                isAdmitOfflineAllowed = false
                // The flag is cleared before the update so a second press cannot submit the same
                // booking twice.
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

    private fun onCreateTicketClick(view: View) {

        if (isWarning) {
            isWarning = false
            val transition = binding.layoutShadow.background as TransitionDrawable
            // The shadow transition reverses over 100 ms while the two warning steps are launched
            // as separate main-thread coroutines. Their relative timing depends on what each step
            // suspends on.
            transition.reverseTransition(100)
            CoroutineScope(Dispatchers.Main).launch {
                warningFirstStep(this@BookingActivity)
            }
            CoroutineScope(Dispatchers.Main).launch {
                warningSecondStep(this@BookingActivity)
            }
        } else {
            if (numberPanel!!.visibility == View.VISIBLE) {
                // The number panel is already showing, so this press confirms the selected count.
                // Otherwise the first press only slides the number panel in.
                bookingPresenter!!.updateCurrentBooking(currentBooking, numberTicket, false)
            } else {
                translate(binding.ticketPanel, numberPanel)
            }
        }
    }

    private fun onProcessedFinishClick(view: View) {


        binding.validationImage.setImageResource(R.drawable.big_tick)
        // Resets the validation image and shadow background before the completion animation, so
        // the next booking starts from the default tick and transition drawable.
        binding.layoutShadow.setBackgroundResource(R.drawable.shadow_transition)
        isAdmitOfflineAllowed = false
        currentBooking = null
        completeAnimation(false, false)
        // The listener is removed so the finished validation layout cannot be tapped again.
        binding.validationLayout.setOnClickListener(null)

    }


    /**
     * Reopens the ticket panel for the booking once a warning has been handled, with the go-back
     * button hidden.
     */
    fun openPanelAfterWarning(booking: Booking) {
        ticketPanelPressed(booking, false)
        binding.buttonGoBack.visibility = View.GONE
    }

    private fun resetAfterRapidTicket() {
        currentBooking = null
        UIUtils.fadeView(binding.validationLayout)
        // Undoes the orientation lock, which is assumed to be held while a validation is shown.
        BaseApplication.getInstance().unlockScreenOrientation(this)
        binding.layoutShadow.isEnabled = true
        UIUtils.alpha(binding.layoutShadow)
        restartScanning()
    }

    fun restartScanning() {
        isScannerProcessing = false
    }

    private fun onRefreshButtonClick() {
        val extras = PersistableBundleCompat()
        extras.putBoolean("isSyncAll", true)
        runJobImmediately(extras)
    }

    private fun runJobImmediately(extras: PersistableBundleCompat) {

        // An immediate sync is only scheduled when the tracked job is absent or already finished,
        // so a running sync is not duplicated. jobId starts at -1 until a periodic job is
        // scheduled.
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

    private fun runRefresh() {
        runOnUiThread({

            if (refreshAction != null) {
                isCurrentlyLoading = true
                EventBus.getDefault().post(BusStop.ChangeEmptyMessageEvent(true))

                // The old action view may be null, which throws here. The view is still cleared so
                // the spinner below can replace it.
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
                    // The spinner rotates until the action view is replaced or cleared elsewhere,
                    // because the animation repeats with no end.
                    rotation.repeatCount = Animation.INFINITE
                    iv.startAnimation(rotation)
                    refreshAction!!.actionView = iv
                } catch (npe: NullPointerException) {
                    Logger.e("UiThread", "runRefresh error runrefresh 2")
                }
            }


        })
    }

    private fun setList() {
        if (binding.viewPager != null) {
            binding.viewPager!!.currentItem = 0
        }
    }

    private fun setHeaders(title: String?, subTitle: String?) {

        if (toolbar != null) {
            var textViewTitle = (toolbar as ViewGroup).findViewById<TextView>(R.id.text_title)
            if (title != null) {
                textViewTitle.text = title
            } else {
                textViewTitle.text = getText(R.string.text_fixr)
            }

            toolbar!!.findViewById<TextView>(R.id.text_subTitle).text = subTitle
        }
    }

    private fun scheduleAdvancedJob(persistableBundle: PersistableBundleCompat) {


        // Any earlier job tracked by jobId is cancelled before rescheduling, so only one periodic
        // sync is tracked. setUpdateCurrent also replaces a pending job with the same tag.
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

    private fun setNumberDisplay(number: Int) {
        if (currentBooking != null) {
            currentBooking?.let {

                val ticketTotal = it.ticketCount - it.peopleIn
                // Only applies the step when the new count stays within 1..(ticketCount -
                // peopleIn), so a step that would leave that range is dropped with no change.
                // Example: ticketCount 5, peopleIn 2 gives ticketTotal 3, so numberTicket can move
                // between 1 and 3.
                if (1 <= (numberTicket + number) && (numberTicket + number) <= ticketTotal) {
                    numberTicket += number
                    enteredNumber!!.text = numberTicket.toString()

                    // The "1" branch is checked before ticketTotal, so when only one ticket is
                    // left (ticketTotal == 1) the minus button is disabled and plus stays enabled.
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


}
