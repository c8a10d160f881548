package com.jaltetix.app.entry.booking

import android.content.res.Resources
import android.graphics.drawable.TransitionDrawable
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.evernote.android.job.JobManager
import com.jaltetix.app.entry.BaseActivity
import com.jaltetix.app.entry.BaseApplication
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.database.Booking
import com.jaltetix.app.entry.database.TicketType
import com.jaltetix.app.entry.databinding.ActivityMainBinding
import com.jaltetix.app.entry.utils.UIUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BookingActivity : BaseActivity(), BookingContract.BookingView {
    private var mResources: Resources? = null

    private lateinit var binding: ActivityMainBinding
    private var mainActivityInterface: MainActivityInterface? = null
    private var bookingPresenter: BookingContract.BookingPresenter? = null

    private var currentPositionMenu = 0
    private var plusButton: ImageButton? = null
    private var minusButton: ImageButton? = null
    private var connectionLayout: LinearLayout? = null
    private var currentBooking: Booking? = null
    private var isDrawerOpen = false
    private var isWarning = false
    private var isError = false
    private var isSearchOpen = false
    private var isScannerProcessing = false
    private var isCurrentlyLoading = false
    private var isAlreadySync = false
    private var isAdmitOfflineAllowed = false
    private var isCurrentlySyncing = false
    private var eventId: Long = 0
    private var numberTicket: Int = 0
    private var isTorch = false
    private var isProcessing = false
    private var numberPanel: LinearLayout? = null
    private var enteredNumber: TextView? = null
    private var isTicketPanelOpen = false
    private var toolbar: Toolbar? = null
    private var title = ""
    private var subTitle = ""
    private var refreshAction: MenuItem? = null
    private var settingsAction: MenuItem? = null
    private var isScanner = false
    private var jobId = -1

    private fun cancelJob(jobId: Int) {
        JobManager.instance().cancel(jobId)
    }

    /**
     * Plays the result overlay: the shadow background transitions and the validation layout fades
     * in; isValid false is the invalid-ticket path, and isError splits the valid path into the
     * error panel or the success tick.
     */
    private fun completeAnimation(isError: Boolean, isValid: Boolean) {
        if (isValid) {
            if (isError) {
                // The cast throws ClassCastException unless layoutShadow's background is a
                // TransitionDrawable; the reset in the tap handler below puts shadow_transition
                // back before completeAnimation runs again.
                val background = binding.layoutShadow.background as TransitionDrawable
                background.startTransition(300)

                UIUtils.fadeView(binding.validationLayout)

                // The launch is posted to the main queue, so the reverse transition and second
                // fade run after this call returns rather than straight away.
                CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.Main) {
                        background.reverseTransition(300)
                        UIUtils.fadeView(binding.validationLayout)
                    }
                }

                // Replaces the main ticket panel with the ticket panel, hides the number panel and
                // shows the right admit button disabled.
                isTicketPanelOpen = true

                binding.mainTicketPanel.visibility = View.INVISIBLE
                binding.ticketPanel.visibility = View.VISIBLE
                // Throws NullPointerException if numberPanel was never assigned.
                numberPanel!!.visibility = View.INVISIBLE

                binding.buttonAdmitRight.setBackgroundResource(R.drawable.admit_layout)
                binding.buttonAdmitRight.isEnabled = false
                binding.buttonAdmitRight.visibility = View.VISIBLE
                binding.buttonAdmit.visibility = View.VISIBLE
            } else {
                binding.validationImage.setImageResource(R.drawable.big_tick)

                val background = binding.layoutShadow.background as TransitionDrawable
                background.startTransition(300)

                UIUtils.fadeView(binding.validationLayout)

                CoroutineScope(Dispatchers.Main).launch {
                    background.reverseTransition(300)
                }

                // Orientation is locked while the success tick stays on screen, until it is tapped
                // away.
                BaseApplication.instance.lockCurrentScreenOrientation(this@BookingActivity)

                // A tap on the validation layout dismisses it and resets the panel
                binding.validationLayout.setOnClickListener {
                    binding.validationImage.setImageResource(R.drawable.big_tick)
                    // Setting the background again gives the shadow a fresh transition before the
                    // overlay is dismissed.
                    binding.layoutShadow.setBackgroundResource(R.drawable.shadow_transition)

                    isAdmitOfflineAllowed = false

                    currentBooking = null

                    // Calling back with isValid false runs the invalid branch, which fades the
                    // overlay away again and keeps it shown only while the error flag is false.
                    completeAnimation(false, false)

                    // Removing the listener means a second tap cannot run the reset twice.
                    binding.validationLayout.setOnClickListener(null)
                }
            }
        } else {
            val background = binding.layoutShadow.background as TransitionDrawable
            background.startTransition(300)

            UIUtils.fadeView(binding.validationLayout)

            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.Main) {
                    background.reverseTransition(300)
                    // The stored isError field is read here, not the parameter; its update below
                    // is posted later, so this check still sees the previous value.
                    if (!isError) {
                        UIUtils.fadeView(binding.validationLayout)
                    }
                }
            }
        }

        // The error flag is set only after the posted work above runs, so code running earlier
        // still sees the old value.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.Main) {
                this@BookingActivity.isError = isError
            }
        }
    }

    private fun displayErrorPanel() {
        binding.mainTicketPanel.visibility = View.INVISIBLE

        // Both mainActivityInterface and its scanButton must be non-null here; when the scan
        // button shows, it is moved out of the way before the ticket panel opens.
        if (mainActivityInterface!!.scanButton!!.visibility == View.VISIBLE) {
            translateScanner(mainActivityInterface!!.scanButton)
        }

        binding.buttonAdmitRight.visibility = View.VISIBLE
        binding.buttonAdmit.visibility = View.VISIBLE
        binding.ticketPanel.visibility = View.VISIBLE

        // Posting the translation to the main queue lets the visibility changes above apply before
        // the panel starts moving.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.Main) {
                translate(binding.ticketPanel, true, false)
            }
        }
    }

    private fun displayProgress() {
        if (binding.loadingPanel.visibility != View.VISIBLE) {
            binding.loadingPanel.visibility = View.VISIBLE
        }
    }

    interface MainActivityInterface {
        val scanButton: LinearLayout?
        val currentTicketType: List<TicketType>?
        val isSearchFocus: Boolean
    }

    /**
     * Toggles a view: a visible view fades out over 300 ms and then becomes GONE; any other view
     * is made VISIBLE, fades in over 100 ms, then the shadow is adjusted and the ticket panel
     * slides in. A null view does nothing.
     */
    private fun fade(view: View?, isError: Boolean) {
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
                        view.visibility = View.GONE
                    }
                })
                view.startAnimation(animation)
            } else {
                // Visibility is set before the fade-in so the animation has something on screen to
                // draw.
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

    companion object
}
