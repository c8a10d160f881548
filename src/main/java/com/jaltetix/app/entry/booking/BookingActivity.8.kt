package com.jaltetix.app.entry.booking

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.jaltetix.app.entry.BaseActivity
import com.jaltetix.app.entry.BaseApplication
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.database.Booking
import com.jaltetix.app.entry.database.Event
import com.jaltetix.app.entry.database.RealmManager
import com.jaltetix.app.entry.database.TicketType
import com.jaltetix.app.entry.databinding.ActivityMainBinding
import com.jaltetix.app.entry.utils.BusStop
import com.jaltetix.app.entry.utils.FixrPref
import com.jaltetix.app.entry.utils.Logger
import com.jaltetix.app.entry.utils.LogoutDialogFragment
import com.jaltetix.app.entry.utils.UIUtils
import com.google.android.material.snackbar.Snackbar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BookingActivity : BaseActivity(), BookingContract.BookingView {
    private var eventId = 0L
    private var title = ""
    private var subTitle = ""
    private lateinit var binding: ActivityMainBinding
    private var isScanner: Boolean = false
    private var isScannerProcessing: Boolean = false
    private var isTicketPanelOpen = false
    private var isSearchOpen = false
    var isWarning: Boolean = false
    private var numberPanel: LinearLayout? = null

    var mResources: Resources? = null

    private var currentPositionMenu: Int = 0
    private var isDrawerOpen: Boolean = false
    private var mainActivityInterface: MainActivityInterface? = null
    private var isTorch: Boolean = false
    private var isAdmitOfflineAllowed: Boolean = false

    private var isAlreadySync: Boolean = false
    private var isCurrentlySyncing: Boolean = false
    private var isCurrentlyLoading: Boolean = false
    private var numberTicket: Int = 0
    private var jobId: Int = -1

    interface MainActivityInterface {
        val currentTicketType: List<TicketType>?
        val scanButton: LinearLayout?
        val isSearchFocus: Boolean
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Only a single granted result counts; a denied or cancelled request (empty results)
            // leaves the current page as it is.
            PERMISSION_REQUEST_CAMERA -> if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setScanner()
            }
            PERMISSION_REQUEST_READ_CONTACT -> {
                // The list is shown when the contacts permission is refused or the request is
                // cancelled.
                if (grantResults.size != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    setList()
                }
            }
        }
    }


    override fun onResume() {
        super.onResume()
        // A logged-out session is caught on every resume, including a return from the background,
        // not just on first start.
        if (!FixrPref.isLoggedIn()) {
            val logoutDialogFragment = LogoutDialogFragment()
            logoutDialogFragment.show(supportFragmentManager, LOGOUT_DIALOG_FRAGMENT)
        }
    }

    /**
     * These keys must match the ones read back when the activity is restored; renaming one on one
     * side only drops that value silently.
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





    fun setCurrentEvent(){
        // When no Realm instance is open, the count is raised first so that getRealm can return
        // one; the non-null assertion then relies on that.
        var realm = RealmManager.getRealm()
        if (realm == null) {
            RealmManager.incrementCount()
            realm = RealmManager.getRealm()
        }
        val event = realm!!.where(Event::class.java).equalTo("id", FixrPref.getSelectedEventId()).findFirst()
        event?.let {
            eventId = it.getId()
            title = it.getName()
            // The plural word is chosen by count: 1 or 0 sold uses the singular, 2 and above the
            // plural. Locale.ENGLISH keeps the number format the same whatever the device locale
            // is.
            subTitle = String.format(Locale.ENGLISH, getString(R.string.text_number_tickets_sold), it.getTicketsSold().toString(), if (it.getTicketsSold() > 1) getString(R.string.text_tickets) else getString(R.string.text_ticket))
            setHeaders(title, subTitle)
        }

    }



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

    fun setTorch(torch: ImageButton?) {
        if (torch != null) {
            // The tag follows the "android:switcher:<viewPagerId>:<position>" form that
            // FragmentPagerAdapter gives its pages, so this finds the page at the current pager
            // position; when that page is not a ScannerFragment the cast yields null or throws,
            // and the torch state stays unchanged.
            val scannerFragment = supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + binding.viewPager.currentItem) as ScannerFragment?
            if (scannerFragment != null) {
                // isTorch is flipped only when a scanner page is found, so it keeps matching the
                // torch the fragment was last told to use.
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

    fun ticketPanelPressed(booking: Booking?, openTicketPanel: Boolean) {
        // Orientation is locked while the panel animates, so a rotation cannot recreate the
        // activity mid-transition.
        BaseApplication.getInstance().lockCurrentScreenOrientation(this)
        val list = mainActivityInterface?.currentTicketType
        setPanelData(booking, list)
        // Both the interface and its scanButton must be set before a panel is opened, or this
        // throws; setMainActivityInterface is the only place that sets the interface.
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
            // This cast holds only while layoutShadow's background is a TransitionDrawable;
            // startTransition(300) fades it over 300 ms before ticketTransitionUpdate runs.
            val backgroundTransition = binding.layoutShadow.background as TransitionDrawable
            backgroundTransition.startTransition(300)
            UIUtils.fadeView(binding.validationLayout)
            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.Main) {
                    ticketTransitionUpdate(this@BookingActivity, backgroundTransition)
                }
            }
        } else {
            if (booking != null) {
                // Rapid scanning admits a single-ticket booking at once without opening the panel;
                // bookings with more tickets still open the panel so the count can be chosen.
                if (FixrPref.isRapidScanning() && isScanner) {
                    if (booking.ticketCount == 1) {
                        binding.validationLayout.visibility = View.VISIBLE
                        binding.checkValidation?.visibility = View.VISIBLE
                        binding.layoutShadow.isEnabled = false
                        binding.validationImage.visibility = View.GONE
                        // numberTicket is passed as it stands here and is not changed anywhere in
                        // this class, so it is still 0 unless set elsewhere.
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

    private var bookingPresenter: BookingContract.BookingPresenter? = null

    /**
     * Only the first presenter is kept; later calls are ignored, so a presenter cannot be swapped
     * after it is set.
     */
    override fun setPresenter(presenter: BookingContract.BookingPresenter) {
        if (bookingPresenter == null) {
            bookingPresenter = presenter
        }
    }


    fun setScanner() {
        // The scanner is not switched to while the ticket panel is open; page 1 of the pager is
        // the scanner.
        if (!isTicketPanelOpen && binding.viewPager != null){
            if (ContextCompat.checkSelfPermission(this@BookingActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Logger.i("Permission", "Need permission")
                // When permission is granted, onRequestPermissionsResult calls setScanner again
                // and the pager moves then.
                ActivityCompat.requestPermissions(this@BookingActivity, arrayOf(Manifest.permission.CAMERA), PERMISSION_REQUEST_CAMERA)
            } else {
                binding.viewPager.setCurrentItem(1)
            }
        }
    }

    /**
     * No threadMode is given, so this runs on the posting thread; since it touches views, it
     * should be posted from the main thread.
     */
    @Subscribe
    fun onEvent(event: BusStop.DisplayMessageEvent) {
        val snackBar: Snackbar
        // With the panel open the snackbar is attached to coordinatorLayout, so it shows in the
        // panel's layout rather than the root content view.
        snackBar = if (!isTicketPanelOpen) {
            Snackbar.make(findViewById<View>(android.R.id.content), event.message, Snackbar.LENGTH_LONG)
        } else {
            Snackbar.make(findViewById<View>(R.id.coordinatorLayout), event.message, Snackbar.LENGTH_LONG)
        }
        val snackBarView = snackBar.view
        // mResources must be set before any DisplayMessageEvent is posted, or this throws.
        snackBarView.setBackgroundColor(UIUtils.getColor(mResources!!, R.color.snackbar_background_color, null))
        val tv = snackBarView.findViewById<TextView>(R.id.snackbar_text)
        tv.setTextColor(UIUtils.getColor(mResources!!, R.color.snackbar_text_color, null))
        snackBar.show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BusStop.SyncFinishedEvent) {
        // Cleared on the main thread so the flag saved in onSaveInstanceState matches the real
        // sync state.
        isCurrentlySyncing = false
    }

    companion object {
        private const val PERMISSION_REQUEST_CAMERA = 102
        private const val PERMISSION_REQUEST_READ_CONTACT = 101
        private const val LOGOUT_DIALOG_FRAGMENT = "logout_dialog_fragment"
    }
}
