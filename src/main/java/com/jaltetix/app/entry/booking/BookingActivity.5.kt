package com.jaltetix.app.entry.booking

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.ViewPager
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.jaltetix.app.entry.BaseActivity
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.adapter.EventFragmentPagerAdapter
import com.jaltetix.app.entry.database.Booking
import com.jaltetix.app.entry.database.RealmManager
import com.jaltetix.app.entry.database.TicketType
import com.jaltetix.app.entry.databinding.ActivityMainBinding
import com.jaltetix.app.entry.utils.BusStop
import com.jaltetix.app.entry.utils.FixrPref
import com.jaltetix.app.entry.utils.Logger
import com.jaltetix.app.entry.utils.UIUtils
import com.jaltetix.app.entry.utils.Utils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class BookingActivity : BaseActivity(), BookingContract.BookingView {

    private var toolbar: Toolbar? = null
    private var refreshAction: MenuItem? = null
    lateinit var binding: ActivityMainBinding
    private var isTorch = false
    private var isTicketPanelOpen = false
    private var isDrawerOpen = false
    private var isProcessing: Boolean = false
    var mainActivityInterface: MainActivityInterface? = null
    var connectionLayout: LinearLayout? = null
    private var isAlreadySync = false
    private var isCurrentlyLoading = false
    private var isCurrentlySyncing = false
    private var eventId: Long = 0
    var mResources: Resources? = null
    private var currentPositionMenu = 0
    var currentBooking: Booking? = null
    var isWarning = false
    var isError = false
    private var isScanner = false
    private var title: String = ""
    private var subTitle: String = ""
    private var isSearchOpen = false
    private var isAdmitOfflineAllowed = false
    private var jobId: Int = -1

    override fun onBackPressed() {
        // Rapid scanning with a single-ticket booking, shown without warning or error while the
        // scanner page is active and the network is up, skips the normal back handling and goes
        // straight to resetAfterRapidTicket(), so back does not leave the scanner.
        if (currentBooking != null
                && FixrPref.isRapidScanning()
                && currentBooking!!.ticketCount == 1
                && !isWarning
                && isScanner
                && !isError
                && Utils.isNetworkAvailable(this)) {
            resetAfterRapidTicket()
            return
        }

        // The error flag is cleared on every other back press, so the next scan result decides it
        // afresh.
        isError = false
        if (isTicketPanelOpen) {
            // While an admit request is in progress the panel cannot be dismissed with back, which
            // keeps currentBooking in place until the request finishes.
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
                if (mainActivityInterface!!.getScanButton() != null) mainActivityInterface!!.getScanButton()!!.visibility = View.VISIBLE
            }
        } else {
            // Both exits mark the event page as current again, undoing the false set in onCreate
            // before the activity closes.
            FixrPref.setOnEventPage(true)
            super.onBackPressed()
        } else {
            FixrPref.setOnEventPage(true)
            super.onBackPressed()
        }
    }

    override fun onChangeAdmitLayout(isStarting: Boolean) {
        // While admitting, the admit button and shadow are disabled so the same booking cannot be
        // submitted twice.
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
            // The offline-admit option and connection layout are shown again only when offline
            // admission is allowed; otherwise they stay as the starting state left them.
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

    interface MainActivityInterface {
        fun getScanButton(): LinearLayout?
        val currentTicketType: List<TicketType>?
        val isSearchFocus: Boolean
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        overridePendingTransition(0, 0)
        // Paired with decrementCount() in onDestroy; the two must stay balanced for every created
        // instance.
        RealmManager.incrementCount()
        BookingPresenter(this)

        FixrPref.setOnEventPage(false)

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 100 asks for camera access up front, since page 1 of the pager starts
            // the camera.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 100)
        }

        mResources = resources
        toolbar = findViewById(R.id.toolbar_actionbar)
        binding.progressBar3.max = 0

        val background = ResourcesCompat.getDrawable(mResources!!, R.drawable.ic_warning_black, null)
        if (background != null) {
            // mutate() gives this drawable its own state, so the white tint does not spread to
            // other users of the same resource.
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

        binding.layoutShadow.setOnClickListener {
            if (!FixrPref.isAutomaticScan()) {
                onBackPressed()
            } else if (binding.textViewAdmit.visibility == View.VISIBLE) {
                ticketPanelPressed(currentBooking, isWarning)
            }
        }
        binding.buttonGoBack.setOnClickListener {
            closePanel(false)
        }
        binding.buttonAdmitRight.setOnClickListener {
            ticketPanelPressed(currentBooking, isWarning)
        }

        // Restoring this state after recreation keeps isAlreadySync true, which stops the full
        // sync from being scheduled again on rotation.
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
        val selectedEventBookings = realm!!.where(Booking::class.java).notEqualTo("ticketState", 9).and().equalTo("eventId", FixrPref.getSelectedEventId()).findAll()

        // A progress view is shown when the event has no usable bookings yet, whether the query
        // returns nothing or an empty result.
        if (selectedEventBookings != null) {
            if (selectedEventBookings.size == 0) {
                displayProgress()
            }
        } else displayProgress()

        // The first launch runs a full sync, both scheduled and run at once; later fresh launches
        // with sync already done only queue "previous-data-job", and recreated instances schedule
        // nothing.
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
        // Swiping is disabled, so pages change only through code such as onBackPressed.
        binding.viewPager.setPagingEnabled(false)
        binding.viewPager.adapter = EventFragmentPagerAdapter(supportFragmentManager)
        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {}

            override fun onPageSelected(i: Int) {
                invalidateOptionsMenu()
                when (i) {
                    0 -> {
                        setScanner(false)
                        // The tag follows the FragmentPager naming pattern for the fragment at
                        // position 1; the lookup returns null if that page was never created.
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

            override fun onPageScrollStateChanged(i: Int) {}
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        if (refreshAction != null) {
            try {
                // The action view may already be gone, so the NullPointerException path still
                // clears it and logs instead of failing.
                refreshAction!!.actionView!!.clearAnimation()
                refreshAction!!.actionView = null
            } catch (e: NullPointerException) {
                refreshAction!!.actionView = null
                Logger.e("UiThread", "stopRefresh error destroy")
            }
        }
        RealmManager.decrementCount()
    }

    /**
     * Being sticky, this event is delivered even if it was posted before subscription; it is
     * removed here so later subscribers do not finish as well.
     */
    @Subscribe(sticky = true)
    fun onEvent(eventNoLongerAvailableEvent: BusStop.EventNoLongerAvailableEvent) {
        FixrPref.setOnEventPage(true)
        EventBus.getDefault().removeStickyEvent(eventNoLongerAvailableEvent)
        finish()
    }


    /**
     * error -1 means a lookup result, 5 no internet, 6 a generic error; other codes are ignored.
     */
    override fun onGetBookingReferenceDone(booking: Booking?, error: Int) {
        // This local shadows the field; it is passed to ticketPanelPressed, while the field is set
        // separately.
        var isWarning = true
        when (error) {
            -1 -> {
                // A result arriving while the panel is already open is dropped so it does not
                // replace the booking being shown.
                if (!isTicketPanelOpen) {
                    this.isWarning = false
                    binding.buttonGoBack.visibility = View.GONE
                    if (booking == null) {
                        binding.validationImage.setImageResource(R.drawable.big_cross)
                        binding.layoutShadow.setBackgroundResource(R.drawable.shadow_transition2)
                        isError = true
                        if (FixrPref.isVibrateSound()) ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100).startTone(ToneGenerator.TONE_SUP_PIP)
                    } else if (booking.ticketCount - booking.peopleIn == 0) {
                        isError = true
                        binding.validationImage.setImageResource(R.drawable.big_cross)
                        binding.layoutShadow.setBackgroundResource(R.drawable.shadow_transition2)
                        if (FixrPref.isVibrateSound()) ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100).startTone(ToneGenerator.TONE_SUP_PIP)
                    } else isWarning = displayWarningPanelStyle(booking)
                    ticketPanelPressed(booking, isWarning)
                }
            }
            5 -> {
                displaySnackBarError(getString(R.string.message_no_internet), true, false, false)
            }
            6 -> {
                displaySnackBarError(getString(R.string.message_generic_error), true, false, false)
            }
        }
    }

}
