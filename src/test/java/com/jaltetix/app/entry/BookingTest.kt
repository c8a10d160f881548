/*
 * Robolectric tests of the bookings screen of event 101, run against a TicketingServer that each
 * test instance starts for itself. Each test begins with openEvent, which signs in, picks event
 * 101, builds BookingActivity and runs its pending one-off sync jobs by hand until both tabs are
 * filled. The tests then drive the UI through the helpers at the bottom and check the lists, the
 * ticket panel, the stored Realm bookings, FixrPref and the server's copy. Pager fragments are
 * found by their pager tags. Screens started for a result are built by hand from the recorded
 * intent, and their result is fed back with receiveResult.
 */
package com.jaltetix.app.entry

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.ImageFormat
import android.graphics.Rect
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.recyclerview.widget.RecyclerView
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobProxy
import com.evernote.android.job.util.JobCat
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.jaltetix.app.entry.adapter.BookingItemAdapter
import com.jaltetix.app.entry.booking.BookingActivity
import com.jaltetix.app.entry.booking.BookingsFragment
import com.jaltetix.app.entry.booking.ScannerFragment
import com.jaltetix.app.entry.database.Booking
import com.jaltetix.app.entry.database.TicketType
import com.jaltetix.app.entry.settings.SettingsActivity
import com.jaltetix.app.entry.tickettype.TicketTypeActivity
import com.jaltetix.app.entry.utils.FixrPref
import io.realm.Realm
import java.nio.ByteBuffer
import java.time.Duration
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import server.TicketingServer

/**
 * The jobs on the bookings screen of event 101 once downloaded: search, admit, scan, ticket types
 * and settings, then the rules they rest on (panel warnings, order and search, ticket-type filter).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlayServices::class], qualifiers = "w400dp-h1500dp")
class BookingTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server from
     * startServer, and stop() shuts it down.
     */
    private val server: TicketingServer = startServer()
    /**
     * Null until openEvent runs, so stop() tears the activity down only when one was built.
     */
    private var controller: ActivityController<BookingActivity>? = null
    /**
     * Set by openEvent; a helper that touches it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: BookingActivity
    /** The intent of the last screen started for a result. */
    private lateinit var started: Intent

    @Before
    fun fresh() = freshBusAndJobs()

    @After
    fun stop() {
        // The activity is paused, stopped and destroyed before the server is stopped.
        controller?.pause()?.stop()?.destroy()
        server.stop()
    }

    @Test
    fun searchGuests() {
        openEvent()
        // Each type() replaces the whole search text, so "ben" below is a fresh query, not "b"
        // followed by "en".
        type("b")
        assertEquals(listOf("RFS0001", "RFS0009", "RFS0003"), refs(searchList()))
        type("ben")
        assertEquals(listOf("RFS0001"), refs(searchList()))
        // A lowercase reference still finds RFS0003, so the test expects reference search to
        // ignore case.
        type("rfs0003")
        assertEquals(listOf("RFS0003"), refs(searchList()))
        // While search results show, the content holding the tabs is hidden.
        assertEquals(View.GONE, bookings().requireView().findViewById<View>(R.id.main_content).visibility)
        // searchClose must clear the field, hide the results and bring the tabs back, as the next
        // three asserts check.
        bookings().requireView().findViewById<View>(R.id.searchClose).performClick()
        assertEquals("", bookings().requireView().findViewById<EditText>(R.id.searchView).text.toString())
        assertEquals(View.GONE, searchList().visibility)
        assertEquals(View.VISIBLE, bookings().requireView().findViewById<View>(R.id.main_content).visibility)
        // All 7 remaining bookings are listed again once the search is closed.
        assertEquals(7, refs(tab(0)).size)
    }

    @Test
    fun admitGuest() {
        openEvent()
        // tap waits until currentBooking is RFS0001, so the panel reads below see that booking.
        tap(tab(0), "RFS0001")
        assertEquals("BENNETT, OLIVIA", panelText(R.id.textView_user_name))
        // The admit label uses the first name alone, while the panel title is "LAST, FIRST" in
        // capitals.
        assertEquals("Admit Olivia", activity.binding.textViewAdmit.text.toString())
        assertEquals("£30.00", panelText(R.id.ticket_price))
        // After the first press the counter shows 2. Minus lowers it to 1, and the next press
        // sends an admit for one person, as the server's peopleIn of 1 shows.
        activity.binding.buttonAdmitRight.performClick()
        assertEquals("2", panelText(R.id.textView_number))
        activity.findViewById<View>(R.id.button_minus).performClick()
        assertEquals("1", panelText(R.id.textView_number))
        activity.binding.buttonAdmitRight.performClick()
        // Both conditions are awaited. The booking also stays in the remaining tab, because only
        // one of its two admits is used (it reaches 2 below).
        waitUntil { server.findBooking("RFS0001")!!.peopleIn == 1 && "RFS0001" in refs(tab(1)) }
        assertEquals(1, server.findBooking("RFS0001")!!.entryStatus)
        assertEquals(1, stored("RFS0001").peopleIn)
        assertTrue("RFS0001" in refs(tab(0)))

        closePanel()
        tap(tab(0), "RFS0001")
        // On reopening, the first press shows 1, the one admit left, and the second press sends
        // it.
        activity.binding.buttonAdmitRight.performClick()
        assertEquals("1", panelText(R.id.textView_number))
        activity.binding.buttonAdmitRight.performClick()
        // With both people in, the booking leaves the remaining tab, its stored copy is fully used
        // and it stays in the entered tab.
        waitUntil { "RFS0001" !in refs(tab(0)) }
        assertEquals(2, server.findBooking("RFS0001")!!.peopleIn)
        assertTrue(stored("RFS0001").isFullyUsed)
        assertTrue("RFS0001" in refs(tab(1)))
    }

    @Test
    fun scanTicket() {
        openEvent()
        // toScanner waits for isScanner, so scan() reaches the scanner page's analyzer.
        toScanner()
        // A scanned booking opens the same panel as a tap, with the same title format.
        scan("RFS0003")
        waitUntil { activity.currentBooking?.id == "RFS0003" }
        assertTrue(activity.isTicketPanelOpen)
        assertEquals("LAMBERT, SOPHIE", panelText(R.id.textView_user_name))

        // Sold after the download: looked up on the server and kept.
        server.withData { data ->
            val booking = server.findBooking("RFS0008")!!
            // The object returned by findBooking is relabelled and added to the server data as
            // RFS0011, which the earlier download never fetched.
            booking.referenceId = "RFS0011"; booking.firstName = "Maya"; booking.lastName = "Turner"
            data.bookings.add(booking)
        }
        closePanel()
        scan("RFS0011")
        waitUntil { activity.currentBooking?.id == "RFS0011" }
        assertEquals("TURNER, MAYA", panelText(R.id.textView_user_name))
        // The stored copy carries eventId 101, the open event.
        assertEquals(101, stored("RFS0011").eventId)

        closePanel()
        // A code that matches no booking still opens the panel, titled Unknown ticket, with the
        // admit button disabled.
        scan("ZZZ9999")
        waitUntil { activity.isTicketPanelOpen && panelText(R.id.textView_user_name) == "Unknown ticket" }
        assertEquals(activity.getString(R.string.message_unknown_ticket), panelText(R.id.error_text))
        assertFalse(activity.binding.buttonAdmitRight.isEnabled)
    }

    @Test
    fun ticketTypes() {
        openEvent()
        // ticketTypeScreen also records its start intent in started for the receiveResult below.
        val screen = ticketTypeScreen()
        val list = screen.findViewById<RecyclerView>(R.id.ticket_type_list)
        // Types are listed by name, and every one starts checked.
        assertEquals(listOf("Early Entry", "General Admission", "VIP Table"), (0 until 3).map { row(list, it).findViewById<TextView>(R.id.ticket_type_name).text.toString() })
        assertTrue((0 until 3).all { row(list, it).findViewById<CheckBox>(R.id.ticket_type_checkbox).isChecked })
        // Clicking a row toggles its checkbox; two of the three are turned off here.
        row(list, 0).performClick()
        row(list, 2).performClick()
        // Saving finishes the screen and writes each type's isSelected to Realm, keyed by
        // ticketTypeId, as the map below checks.
        shadowOf(screen).clickMenuItem(R.id.action_save)
        assertTrue(screen.isFinishing)
        assertEquals(mapOf("1011" to true, "1012" to false, "1013" to false), Realm.getDefaultInstance().where(TicketType::class.java).findAll().associate { it.ticketTypeId to it.isSelected })

        // The child screen's result is handed back by hand with the same intent. After that the
        // lists are expected to shrink to the bookings of the one type still selected.
        shadowOf(activity).receiveResult(started, shadowOf(screen).resultCode, null)
        waitUntil { refs(tab(0)) == listOf("RFS0001", "RFS0009", "RFS0005", "RFS0008") }
        waitUntil { refs(tab(1)) == listOf("RFS0005", "RFS0002") }
        // The ticket-type counter shows one selected type.
        assertEquals("1", bookings().requireView().findViewById<TextView>(R.id.text_number_tickets_type).text.toString())
    }

    @Test
    fun settings() {
        openEvent()
        var screen = settingsScreen()
        // Switches ordering to first name and turns the four checkboxes on.
        screen.findViewById<View>(R.id.radioButton_firstName).performClick()
        listOf(R.id.checkBox_vibrateTicket, R.id.checkBox_warningLastEntry, R.id.checkBox_rapidScanning, R.id.checkBox_warningScanningTicket)
            .forEach { screen.findViewById<View>(it).performClick() }
        // With the last-entry warning on, the delay seeker is shown.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layout_delaySeeker).visibility)
        // Seek bar progress 1 is saved as delayTime 5, as the assert below checks.
        screen.findViewById<SeekBar>(R.id.seekBar_delayLastEntry).progress = 1
        screen.onBackPressed()
        // Back returns 1001 after these changes; after the reset further down it returns 1002.
        assertEquals(1001, shadowOf(screen).resultCode)
        assertTrue(FixrPref.isOrderByFirstName && FixrPref.isVibrateSound && FixrPref.isDelayEntry && FixrPref.isRapidScanning && FixrPref.isWarningScanning && FixrPref.isSettings)
        assertEquals(5, FixrPref.delayTime)

        // Feeding 1001 back re-sorts the remaining tab by first name, in the same order
        // orderAndSearchRules expects.
        shadowOf(activity).receiveResult(started, 1001, null)
        waitUntil { refs(tab(0)) == listOf("RFS0009", "RFS0004", "RFS0005", "RFS0008", "RFS0001", "RFS0010", "RFS0003") }
        // With rapid scanning on, the quick-scan layout shows on the scanner page.
        assertEquals(View.VISIBLE, scanner().requireView().findViewById<View>(R.id.layout_quick_scan_enable).visibility)
        tap(tab(0), "RFS0004")
        assertTrue(panelText(R.id.textView_user_name).endsWith("LATE ENTRY"))
        // The late-entry warning names the holder in first-last order and asks whether to
        // continue.
        assertTrue(panelText(R.id.error_text).endsWith("Continue admitting Daniel Hughes? "))
        closePanel()
        // Rapid scanning admits a one-ticket booking as soon as it is scanned.
        toScanner()
        scan("RFS0008")
        waitUntil { server.findBooking("RFS0008")!!.peopleIn == 1 }
        // Vibrate is on, so the admit vibrates for 500 ms.
        waitUntil { shadowOf(activity.getSystemService(android.os.Vibrator::class.java)).milliseconds == 500L }

        // Reopening settings shows the saved choices. Reset then clears the four toggles and the
        // delay.
        screen = settingsScreen()
        assertTrue(screen.findViewById<CheckBox>(R.id.checkBox_rapidScanning).isChecked)
        screen.findViewById<View>(R.id.textView_reset_settings).performClick()
        assertFalse(FixrPref.isVibrateSound || FixrPref.isDelayEntry || FixrPref.isRapidScanning || FixrPref.isWarningScanning)
        assertEquals(0, FixrPref.delayTime)
        screen.onBackPressed()
        assertEquals(1002, shadowOf(screen).resultCode)
        // Reset keeps first-name order but clears isSettings, and back now returns 1002.
        assertTrue(FixrPref.isOrderByFirstName)
        assertFalse(FixrPref.isSettings)
    }

    /** Rapid scanning offline: the one-ticket booking is admitted from the local store; a tap on the tick frees rotation again. */
    @Test
    fun rapidScanOffline() {
        openEvent()
        FixrPref.isRapidScanning = true
        // Both the app's online flag and the platform's active network are cleared, so the scan
        // cannot reach the server.
        FixrPref.isOnline = false
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        toScanner()
        scan("RFS0008")
        waitUntil { stored("RFS0008").peopleIn == 1 }
        // The admit exists only locally, so the stored booking is left with isDirty set.
        assertTrue(stored("RFS0008").isDirty)
        activity.binding.validationLayout.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.requestedOrientation)
    }

    /** Last entry of the selected ticket types within the hour: a countdown that ends at last entry. */
    @Test
    fun lastEntryCountdown() {
        // Last entry is 30 minutes from now, as an ISO-8601 instant string.
        val lastEntry = Instant.now().plus(Duration.ofMinutes(30)).toString()
        // Every ticket type of event 101 gets this last entry, so whichever types are selected
        // share it.
        server.withData { data -> data.ticketTypes.filter { it.eventId == 101 }.forEach { it.lastEntry = lastEntry } }
        openEvent()
        val text = bookings().requireView().findViewById<TextView>(R.id.textView_last_entry_time)
        // The regex accepts 20 to 39 minutes and two-digit seconds, such as "29m 58s", leaving
        // room for the time spent opening the event.
        waitUntil { text.text.matches(Regex("[23]\\dm \\d\\ds")) }
        // Advances the main looper's clock 32 minutes, two past last entry, so the countdown's
        // posted updates run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(32))
        assertEquals(activity.getString(R.string.text_last_entry_time_ended), text.text.toString())
    }

    /** Last entry past (and the delay that moves it), all tickets used, a booking of another event. */
    @Test
    fun admitPanelWarnings() {
        // Signs in with a token other than the default, so this test sees that user's data.
        openEvent("tok-ben-8d41e6b2a97c3f05")
        // Both warnings are switched on after opening, so they affect the panels opened from here
        // on.
        FixrPref.isDelayEntry = true
        FixrPref.isWarningScanning = true
        tap(tab(0), "RFS0004")
        assertEquals("WARNING LATE ENTRY", panelText(R.id.textView_user_name))
        assertEquals("Admit anyway", activity.binding.textViewAdmit.text.toString())
        // The first press only accepts the warning, and the panel then shows the booking by name.
        // Two more presses follow before the server records one person in.
        activity.binding.buttonAdmitRight.performClick()
        waitUntil { panelText(R.id.textView_user_name) == "HUGHES, DANIEL" && activity.isTicketPanelOpen }
        activity.binding.buttonAdmitRight.performClick()
        activity.binding.buttonAdmitRight.performClick()
        waitUntil { server.findBooking("RFS0004")!!.peopleIn == 1 }

        closePanel()
        // With delayTime 120, RFS0010's panel title is the plain name, with no late-entry prefix.
        FixrPref.delayTime = 120
        tap(tab(0), "RFS0010")
        assertEquals("REID, OSCAR", panelText(R.id.textView_user_name))

        closePanel()
        toScanner()
        scan("RFS0002")
        waitUntil { activity.currentBooking?.id == "RFS0002" }
        // RFS0002 has every ticket used, so the admit label says so and the button is disabled.
        assertEquals(activity.getString(R.string.text_tickets_already_used), activity.binding.textViewAdmit.text.toString())
        assertFalse(activity.binding.buttonAdmitRight.isEnabled)

        closePanel()
        // NJN0001 belongs to event 201. The scan still opens it with a wrong-event warning, and it
        // is stored under 201.
        scan("NJN0001")
        waitUntil { activity.currentBooking?.id == "NJN0001" }
        assertEquals("WARNING " + activity.getString(R.string.header_right_event_wrong_ticket), panelText(R.id.textView_user_name))
        assertTrue(panelText(R.id.error_text).contains("This ticket type is Seated"))
        assertEquals(201, stored("NJN0001").eventId)
    }

    @Test
    fun orderAndSearchRules() {
        // Set before openEvent, so the first load is already sorted by first name.
        FixrPref.isOrderByFirstName = true
        openEvent()
        assertEquals(listOf("RFS0009", "RFS0004", "RFS0005", "RFS0008", "RFS0001", "RFS0010", "RFS0003"), refs(tab(0)))
        assertEquals(listOf("RFS0005", "RFS0007", "RFS0002"), refs(tab(1)))
        // In first-name order the row shows "First, Last".
        assertEquals("Olivia, Bennett", row(tab(0), 4).findViewById<TextView>(R.id.text_ticker_holder_name).text.toString())
        // a row bound again to a booking with no date of birth shows none
        val adapter = tab(0).adapter as BookingItemAdapter
        // Before the change, the row shows a day/month/year date.
        assertEquals("18/03/1994", row(tab(0), 4).findViewById<TextView>(R.id.text_dob).text.toString())
        // The adapter's list entry is changed in place and the same view holder rebound, so a date
        // left over from the earlier bind would show up.
        adapter.bookingList[4].dob = null
        adapter.onBindViewHolder(tab(0).findViewHolderForAdapterPosition(4)!!, 4)
        assertEquals("", row(tab(0), 4).findViewById<TextView>(R.id.text_dob).text.toString())
        // Uppercase "LI" finds three bookings, so the test expects name search to ignore case.
        type("LI")
        assertEquals(listOf("RFS0009", "RFS0008", "RFS0001"), refs(searchList()))
        // A "first last" query matches one booking.
        type("emma clarke")
        assertEquals(listOf("RFS0005"), refs(searchList()))
        type("noah")
        // No match leaves the search list empty and shows the no-content view over the tabs.
        assertEquals(listOf<String>(), refs(searchList()))
        assertEquals(View.VISIBLE, overTabs(R.id.no_content).visibility)
    }

    @Test
    fun ticketTypeFilterRules() {
        openEvent()
        FixrPref.isWarningScanning = true
        val screen = ticketTypeScreen()
        // Reset all, then a click on row 2 (VIP Table in the ticketTypes order), leaves that
        // single type as the filter.
        screen.findViewById<View>(R.id.textView_reset_all).performClick()
        row(screen.findViewById(R.id.ticket_type_list), 2).performClick()
        shadowOf(screen).clickMenuItem(R.id.action_save)
        shadowOf(activity).receiveResult(started, shadowOf(screen).resultCode, null)
        waitUntil { refs(tab(0)) == listOf("RFS0003") && refs(tab(1)) == listOf("RFS0007") }
        // The search covers both filtered tabs: "a" finds RFS0007 from entered and RFS0003 from
        // remaining.
        type("a")
        assertEquals(listOf("RFS0007", "RFS0003"), refs(searchList()))
        type("")

        toScanner()
        // RFS0001 is not of the selected type, so with warnings on the scan opens a wrong-ticket
        // warning that names VIP Table.
        scan("RFS0001")
        waitUntil { activity.currentBooking?.id == "RFS0001" }
        assertEquals("WARNING " + activity.getString(R.string.header_right_event_wrong_ticket), panelText(R.id.textView_user_name))
        assertTrue(panelText(R.id.error_text).startsWith("You currently have VIP Table selected"))
    }

    /**
     * Preferences as the email sign-in of the user of [token] leaves them (sale account 11 picked), event
     * 101 picked as the event list does, then BookingActivity with its download job run by the job host.
     */
    private fun openEvent(token: String = "tok-alice-3f9a2c7e5b1d4806") {
        val app = BaseApplication.instance
        // Granted before the activity is built, because BookingActivity's scanner page uses the
        // camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        signedIn(server, token)
        FixrPref.selectedEventId = 101
        controller = Robolectric.buildActivity(BookingActivity::class.java).setup()
        activity = controller!!.get()
        // Each pending one-off request tagged sync-job is run synchronously here; periodic
        // requests are skipped.
        for (request in JobManager.instance().getAllJobRequestsForTag("sync-job").filter { !it.isPeriodic }) {
            JobProxy.Common(app, JobCat("test"), request.jobId).executeJobRequest(request, null)
        }
        // The download is taken as done once the remaining tab holds 7 bookings and the entered
        // tab 3, the counts every test starts from.
        waitUntil { refs(tab(0)).size == 7 && refs(tab(1)).size == 3 }
    }

    /**
     * Pager pages are tagged android:switcher:<pager id>:<position>; page 0 is the bookings page
     * and page 1 the scanner.
     */
    private fun bookings() = activity.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:0") as BookingsFragment

    private fun scanner() = activity.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:1") as ScannerFragment

    /** The list of the remaining (0) or entered (1) tab. */
    private fun tab(position: Int): RecyclerView = bookings().childFragmentManager
        .findFragmentByTag("android:switcher:${R.id.view_pager}:$position")!!.requireView().findViewById(R.id.booking_list)

    /** A view of the search over the tabs (the tab pages hold views of the same ids). */
    private fun overTabs(id: Int): View {
        // Only the direct children of main_content's parent are searched; first throws
        // NoSuchElementException if none has the id.
        val frame = bookings().requireView().findViewById<View>(R.id.main_content).parent as ViewGroup
        return (0 until frame.childCount).map { frame.getChildAt(it) }.first { it.id == id }
    }

    private fun searchList() = overTabs(R.id.booking_list) as RecyclerView

    /**
     * References in the adapter's current order, which the list asserts compare against.
     */
    private fun refs(list: RecyclerView) = (list.adapter as BookingItemAdapter).bookingList.map { it.id }

    private fun type(text: String) = bookings().requireView().findViewById<EditText>(R.id.searchView).setText(text)

    private fun row(list: RecyclerView, position: Int): View {
        // Scrolls first because only laid-out positions have a view holder, then waits for the
        // layout to catch up.
        list.scrollToPosition(position)
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun tap(list: RecyclerView, ref: String) {
        // A reference missing from the list gives index -1, which no view holder has.
        row(list, refs(list).indexOf(ref)).findViewById<View>(R.id.container).performClick()
        waitUntil { activity.currentBooking?.id == ref }
    }

    private fun closePanel() {
        // back leaves the panel alone while an admit is still in flight
        waitUntil { activity.binding.progressBarAdmit.visibility != View.VISIBLE }
        // Back closes the panel, and the wait covers both the panel closing and currentBooking
        // being cleared.
        activity.onBackPressed()
        waitUntil { !activity.isTicketPanelOpen && activity.currentBooking == null }
    }

    private fun panelText(id: Int) = activity.binding.ticketPanel.findViewById<TextView>(id).text.toString()

    /**
     * Reads the Realm copy by id; the !! fails the test if the booking was never stored.
     */
    private fun stored(ref: String) = Realm.getDefaultInstance().where(Booking::class.java).equalTo("id", ref).findFirst()!!

    private fun toScanner() {
        // The scan button switches pages, and isScanner confirms the switch before any frame is
        // sent.
        bookings().requireView().findViewById<View>(R.id.layout_scan_button).performClick()
        waitUntil { activity.isScanner }
    }

    /** Hands the scanner's frame analysis a camera frame (its luminance plane) showing the code. */
    private fun scan(code: String) {
        val size = 240
        val matrix = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size, size)
        // One byte per pixel in row-major order: index 245 is x = 245 % 240 = 5, y = 245 / 240 =
        // 1. Dark modules become 0 and light ones -1, which is 255 as an unsigned luminance byte.
        val bytes = ByteArray(size * size) { if (matrix[it % size, it / size]) 0 else -1 }
        // A row stride equal to the width and a pixel stride of 1 mean the buffer is read as
        // tightly packed rows.
        val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = size
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        }
        // The frame goes straight to the analyzer with no camera involved; getImageInfo throws, so
        // the scan passes only if analysis never calls it.
        scanner().analyzer.analyze(object : ImageProxy {
            override fun close() {}
            override fun getCropRect() = Rect(0, 0, size, size)
            override fun setCropRect(rect: Rect?) {}
            // Declares YUV_420_888 but supplies only the luminance plane.
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getHeight() = size
            override fun getWidth() = size
            override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(plane)
            override fun getImageInfo(): ImageInfo = throw UnsupportedOperationException()
            override fun getImage(): android.media.Image? = null
        })
    }

    private fun ticketTypeScreen(): TicketTypeActivity {
        bookings().requireView().findViewById<View>(R.id.ticket_type_layout).performClick()
        // The child screen is not launched by itself, so it is built from the recorded intent,
        // which is kept in started for returning its result.
        started = shadowOf(activity).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(TicketTypeActivity::class.java, started).setup().get()
    }

    private fun settingsScreen(): SettingsActivity {
        // Settings opens from the options menu and is built the same way as the ticket-type
        // screen.
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        started = shadowOf(activity).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(SettingsActivity::class.java, started).setup().get()
    }
}
