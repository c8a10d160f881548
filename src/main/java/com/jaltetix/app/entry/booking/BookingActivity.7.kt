package com.jaltetix.app.entry.booking

import android.animation.ValueAnimator
import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.graphics.drawable.TransitionDrawable
import android.os.Build
import android.os.Vibrator
import android.transition.TransitionManager
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.jaltetix.app.entry.BaseActivity
import com.jaltetix.app.entry.BaseApplication
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.database.Booking
import com.jaltetix.app.entry.database.TicketType
import com.jaltetix.app.entry.databinding.ActivityMainBinding
import com.jaltetix.app.entry.utils.FixrPref
import com.jaltetix.app.entry.utils.UIUtils
import com.jaltetix.app.entry.utils.Utils
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Main Activity of the application.
 */
class BookingActivity : BaseActivity(), BookingContract.BookingView {

    private var isProcessing: Boolean = false
    private var isError: Boolean = false
    private var isTicketPanelOpen: Boolean = false
    private var isScanner: Boolean = false
    private var isAdmitOfflineAllowed: Boolean = false

    private var numberPanel: LinearLayout? = null

    internal lateinit var binding: ActivityMainBinding
    internal var connectionLayout: LinearLayout? = null

    internal var currentBooking: Booking? = null
    internal var mainActivityInterface: MainActivityInterface? = null

    /**
     * Handles a finished scan result code from the presenter; the booking is kept so later panels
     * and retries can read it, and may be null.
     */
    override fun onProcessedFinish(result: Int, booking: Booking?) {
        currentBooking = booking
        // reset the validation views
        if (binding.validationLayout != null) {
            binding.validationLayout.visibility = View.GONE
            binding.validationImage.visibility = View.VISIBLE
            binding.layoutShadow.isEnabled = true
            binding.checkValidation?.visibility = View.GONE
        }

        // Codes 0 and 1 show a full-screen tick or cross; 2 to 4 open the ticket panel as an
        // error; 5, 6, 7 and 8 offer admit-offline and try-again.
        when (result) {
            0 -> {
                val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
                if (vibrator != null && vibrator.hasVibrator() && FixrPref.isVibrateSound) {
                    vibrator.vibrate(500)
                    val toneGen = ToneGenerator(
                        AudioManager.STREAM_NOTIFICATION,
                        ToneGenerator.MAX_VOLUME
                    )
                    toneGen.startTone(90)
                }
                if (booking != null && FixrPref.isRapidScanning && isScanner && Utils.isNetworkAvailable(
                        this
                    )
                ) {
                    // Rapid scanning with one ticket waits for a tap on the validation overlay to
                    // dismiss it; bookings with more tickets finish through completeAnimation
                    // instead.
                    if (booking.ticketCount == 1) {
                        binding.validationImage.setImageResource(R.drawable.big_tick)
                        binding.layoutShadow.setBackgroundResource(R.drawable.shadow_transition)
                        // The cast holds because shadow_transition was set as the background just
                        // above; setting another drawable first would make it throw.
                        val transitionDrawable = binding.layoutShadow.background as TransitionDrawable
                        transitionDrawable.startTransition(300)
                        UIUtils.fadeView(binding.validationLayout)
                        // Runs the shadow fade in a coroutine on the main thread so the transition
                        // can continue after this callback returns.
                        CoroutineScope(Dispatchers.Main).launch {
                            showShadowTransition(transitionDrawable)
                        }
                        // Orientation stays locked while the overlay is up, so a rotation does not
                        // recreate the activity mid-animation.
                        BaseApplication.instance.lockCurrentScreenOrientation(this)
                        binding.validationLayout.setOnClickListener {
                            // Taps that arrive while another animation is still allowed to run are
                            // ignored, so repeated taps do not restart the slide.
                            if (UIUtils.canStartAnimation()) {

                                isError = false


                                mainActivityInterface?.let { mainActivity ->
                                    val buttonScan = mainActivity.scanButton
                                    val searchFocus = mainActivity.isSearchFocus
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                        TransitionManager.beginDelayedTransition(
                                            binding.layoutAll,
                                            SlideEdge(Gravity.LEFT)
                                        )
                                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        TransitionManager.beginDelayedTransition(binding.layoutAll)
                                    }
                                    // The scan button is moved and the main panel shown only when
                                    // the button is visible and search does not have focus, so a
                                    // search in progress is left alone.
                                    if (buttonScan?.visibility == View.VISIBLE && !searchFocus) {
                                        ValueAnimator.ofFloat(0f, 1f).apply {
                                            addUpdateListener { animation ->
                                                val value = animation.animatedValue as Float
                                                // The main panel becomes visible past the halfway
                                                // point, once the slide has moved the scanner partly
                                                // out of the way.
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
                                ValueAnimator.ofFloat(0f, 1f).apply {
                                    // set open flag false at half animation.
                                    addUpdateListener { animation ->
                                        val value = animation.animatedValue as Float
                                        // Clearing the flag only past halfway keeps a result
                                        // arriving early in the close from treating the panel as
                                        // already shut.
                                        if (value > 0.5f) {
                                            isTicketPanelOpen = false
                                        }
                                    }
                                    duration = ANIMATION_DURATION
                                }.start()
                                val params = FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                                )
                                // Resets the validation layout to fill the parent from the start
                                // edge after the panel closes.
                                params.gravity = Gravity.START
                                binding.layoutValidation.layoutParams = params
                            }
                        }
                    } else {
                        binding.validationImage.setImageResource(R.drawable.big_tick)
                        binding.layoutShadow.setBackgroundResource(R.drawable.shadow_transition)
                        isAdmitOfflineAllowed = false
                        completeAnimation(false, false)
                    }
                } else {
                    binding.validationImage.setImageResource(R.drawable.big_tick)
                    binding.layoutShadow.setBackgroundResource(R.drawable.shadow_transition)
                    isAdmitOfflineAllowed = false
                    // Without the network or rapid-scan conditions, the second argument still
                    // carries whether rapid scanning from the scanner is on.
                    completeAnimation(
                        false,
                        FixrPref.isRapidScanning && isScanner)
                }
            }
            1 -> {
                if (FixrPref.isVibrateSound) {
                    val toneGen3 =
                        ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
                    toneGen3.startTone(33)
                }
                // The count shown is tickets minus people already in; for example 4 tickets with 3
                // admitted shows 1. This relies on currentBooking being non-null for code 1.
                val occupancyString = String.format(
                    Locale.ENGLISH, getString(R.string.message_cant_process_more),
                    (currentBooking!!.ticketCount - currentBooking!!.peopleIn).toString()
                )
                displaySnackBarError(occupancyString, false, true, false)
                binding.validationImage.setImageResource(R.drawable.big_cross)
                binding.layoutShadow.setBackgroundResource(R.drawable.shadow_transition2)
                // The cast holds because shadow_transition2 was set as the background just above.
                val transitionDrawable = binding.layoutShadow.background as TransitionDrawable
                transitionDrawable.startTransition(300)
                UIUtils.fadeView(binding.validationLayout)
                CoroutineScope(Dispatchers.Main).launch {
                    showMessageTransition(transitionDrawable, this@BookingActivity)
                }
            }
            2, 3, 4 -> {
                if (FixrPref.isVibrateSound) {
                    val toneGen3 =
                        ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
                    toneGen3.startTone(33)
                }
                binding.validationImage.setImageResource(R.drawable.big_cross)
                binding.layoutShadow.setBackgroundResource(R.drawable.shadow_transition2)

                isError = true
                // Null when there is no interface or no current ticket types; setPanelData
                // receives that null.
                val ticketTypeList = if(mainActivityInterface != null && mainActivityInterface?.currentTicketType != null)
                    mainActivityInterface?.currentTicketType else null

                // When the panel is already open it is only slid again and left open, so its data
                // is not reset; rapid-scan completion is passed as false in that case.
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
                    // Under rapid scanning a single-ticket booking reopens the ticket panel with
                    // go-back enabled, so the offline admit can be offered on it.
                    if (FixrPref.isRapidScanning && isScanner && booking.ticketCount == 1) {
                        binding.textViewGoBack.isEnabled = true
                        binding.layoutShadow.visibility = View.GONE
                        ticketPanelPressed(booking, true)
                    }
                }
                val errorMessage = getString(R.string.message_no_internet_process)
                displaySnackBarError(errorMessage, false, false, false)
                binding.buttonGoBack.visibility = View.VISIBLE
                // connectionLayout must be set before codes 5 to 8 arrive or this throws.
                connectionLayout!!.visibility = View.VISIBLE
                binding.textViewGoBack.setText(R.string.button_admit_offline)
                binding.textViewAdmit.setText(R.string.message_try_again)
                binding.buttonAdmitRight.isEnabled = true
                // Codes 5 and 6 allow admitting offline, with the second button used to try again.
                isAdmitOfflineAllowed = true
            }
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
            7, 8 -> {
                // Code 7 offers the offline path without a snackbar; only code 8 also shows the
                // generic error.
                if (result == 8) {
                    val errorMessage = getString(R.string.message_generic_error)
                    displaySnackBarError(errorMessage, false, false, false)
                }
                binding.buttonGoBack.visibility = View.VISIBLE
                connectionLayout!!.visibility = View.VISIBLE
                binding.textViewGoBack.setText(R.string.button_admit_offline)
                // Clears the processing state and restores the admit button from its progress
                // spinner so the user can act again.
                isProcessing = false
                binding.buttonAdmitRight.isEnabled = true
                binding.layoutShadow.isEnabled = true
                binding.buttonAdmitRight.setBackgroundResource(R.drawable.btn_ripple_default_rounded)

                binding.textViewAdmit.visibility = View.VISIBLE
                binding.progressBarAdmit.visibility = View.GONE

                // The ticket panel is opened only when the number panel is not showing;
                // numberPanel must be set before this point.
                if (numberPanel!!.visibility != View.VISIBLE) {
                    BaseApplication.instance.lockCurrentScreenOrientation(this)
                    val ticketTypeList =
                        if (mainActivityInterface != null && mainActivityInterface?.currentTicketType != null)
                            mainActivityInterface?.currentTicketType
                        else
                            null
                    setPanelData(currentBooking, ticketTypeList)
                    // Requires mainActivityInterface and its scanButton to be non-null here,
                    // otherwise this throws.
                    if (mainActivityInterface!!.scanButton!!.visibility == View.VISIBLE)
                        translateScanner(mainActivityInterface!!.scanButton)
                    // Marks the panel open before sliding it in, so a later error result slides
                    // the open panel instead of rebuilding it.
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
     * Supplies the scan button, search focus and current ticket types that this activity reads
     * from its host.
     */
    interface MainActivityInterface {
        val scanButton: LinearLayout?
        val isSearchFocus: Boolean
        val currentTicketType: List<TicketType>?
    }

    companion object


}
