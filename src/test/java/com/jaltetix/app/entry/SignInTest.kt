/*
 * Walks the sign-in screens. The landing screen takes an event token or opens the email form. The
 * login screen's fragments show sign-in, the mode choice, the sale-account list and the password
 * reset. The login result is then handed back to the landing screen, which opens the event list.
 * Screens starts each activity over the last one. The helpers read the resumed fragment's tag, the
 * stored preferences, started intents and on-screen snackbars. Server calls finish asynchronously,
 * so each step that depends on one goes through waitUntil.
 */
package com.jaltetix.app.entry

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.jaltetix.app.entry.event.EventListActivity
import com.jaltetix.app.entry.landing.LandingActivity
import com.jaltetix.app.entry.login.LoginActivity
import com.jaltetix.app.entry.model.SaleAccount
import com.jaltetix.app.entry.utils.FixrPref
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import server.ServerEventToken
import server.TicketingServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlayServices::class])
class SignInTest {
    /**
     * A new server for each test instance; controllers holds every screen opened, so teardown can
     * reach all of them.
     */
    private val server: TicketingServer = startServer()
    private val controllers = Screens()

    @After
    fun stop() {
        // Each teardown is wrapped, so a screen that throws does not skip the remaining screens or
        // the server stop.
        controllers.forEach { runCatching { controllers.leave(it); it.destroy() } }
        server.stop()
    }

    @Test
    fun eventTokenSignIn() {
        val landing = controllers.start(LandingActivity::class.java)
        landing.findViewById<EditText>(R.id.textView_token).setText("EVT-RFS-4K7Q2M")
        landing.findViewById<View>(R.id.submit_token_button).performClick()
        // The token is checked with the server first, so the test waits for the login intent.
        val toLogin = nextStarted(landing)
        assertEquals(LoginActivity::class.java.name, toLogin.component!!.className)
        assertEquals("login_mode_token_fragment", toLogin.getStringExtra("tag"))
        assertEquals("EVT-RFS-4K7Q2M", FixrPref.authToken)
        assertFalse(FixrPref.isStandardLogin)
        // The token brings its own sale account, which is stored as the selected one.
        assertEquals("Riverside Promotions", selectedAccount().name)

        val login = controllers.start(LoginActivity::class.java, toLogin)
        // On the mode screen, button_login_token and then go pick online mode, as the isOnline
        // check shows; in the email test, button_login picks offline.
        login.findViewById<View>(R.id.button_login_token).performClick()
        login.findViewById<View>(R.id.button_go).performClick()
        assertTrue(FixrPref.isOnline)
        assertSignedIn(login)
        assertEventListAfter(landing, toLogin, login)
    }

    @Test
    fun emailSignInWithOneAndSeveralSaleAccounts() {
        val landing = controllers.start(LandingActivity::class.java)
        landing.findViewById<View>(R.id.login_layout).performClick()
        // Opening the email form needs no server call, so the intent is read at once.
        val toLogin = shadowOf(landing).nextStartedActivity

        // one sale account: the mode screen, offline chosen, signed in
        var login = controllers.start(LoginActivity::class.java, toLogin)
        signIn(login, ALICE, "Entry-pass-1")
        // With one sale account, sign-in leads to the single-mode fragment.
        assertEquals("login_single_mode_fragment", shown(login))
        login.findViewById<View>(R.id.button_login).performClick()
        login.findViewById<View>(R.id.button_go).performClick()
        assertFalse(FixrPref.isOnline)
        assertSignedIn(login)
        assertEquals("tok-alice-3f9a2c7e5b1d4806", FixrPref.authToken)
        assertEquals(11, selectedAccount().id)
        assertEventListAfter(landing, toLogin, login)

        // several: the mode screen, then the sale-account list, pick one
        FixrPref.isLoggedIn = false
        // The same intent opens a fresh login screen; Screens first leaves the earlier ones.
        login = controllers.start(LoginActivity::class.java, toLogin)
        signIn(login, BEN, "Entry-pass-2")
        assertEquals("login_mode_fragment", shown(login))
        login.findViewById<View>(R.id.button_login_token).performClick()
        login.findViewById<View>(R.id.button_go).performClick()
        // With several accounts, the sale-account list arrives asynchronously after the mode
        // choice.
        waitUntil { shown(login) == "sale_account_fragment" }
        val list = login.findViewById<RecyclerView>(R.id.sales_list)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf("Riverside Promotions", "Northgate Arts", "Harbour Studios"),
            rows.map { it.findViewById<TextView>(R.id.account_name).text.toString() })
        // Row 1 is the second account, whose id 12 is checked below.
        rows[1].findViewById<View>(R.id.sale_view).performClick()
        assertSignedIn(login)
        assertEquals("tok-ben-8d41e6b2a97c3f05", FixrPref.authToken)
        assertEquals(12, selectedAccount().id)
    }

    @Test
    fun forgottenPasswordRecordsReset() {
        val login = controllers.start(LoginActivity::class.java, loginIntent())
        login.findViewById<View>(R.id.button_forgotten_password).performClick()
        waitUntil { shown(login) == "password_fragment" }
        login.findViewById<EditText>(R.id.edit_email).setText(BEN)
        login.findViewById<View>(R.id.button_reset).performClick()
        // The dialog appears only after the server has answered the reset request.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // Exactly one reset is recorded, for the address entered.
        assertEquals(listOf(BEN), server.withData { data -> data.passwordResets.map { it.email } })
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(login.getString(R.string.message_reset_password_sent), shadowOf(dialog).message.toString())
        // OK returns to the sign-in form
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { shown(login) == "login_fragment" }
    }

    /** The messages of every sign-in path that fails: landing token, email form, forgotten password. */
    @Test
    fun signInErrorMessages() {
        val landing = controllers.start(LandingActivity::class.java)
        val token = landing.findViewById<EditText>(R.id.textView_token)
        // Pressing Done on the keyboard with the field empty gives the no-token message.
        token.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertMessage(landing, R.string.message_no_token)
        token.setText("EVT-XXX-0000")
        landing.findViewById<View>(R.id.submit_token_button).performClick()
        assertMessage(landing, R.string.message_invalid_token)
        // a token whose sale account the server no longer has: an empty list, nothing stored
        server.withData { it.eventTokens.add(ServerEventToken().apply { this.token = "EVT-OLD-0001"; salesAccountId = 99 }) }
        token.setText("EVT-OLD-0001")
        landing.findViewById<View>(R.id.submit_token_button).performClick()
        // The wait ends once the submit button is visible; after that, no token is stored and no
        // screen has been started.
        waitUntil { landing.findViewById<View>(R.id.submit_token_button).visibility == View.VISIBLE }
        assertEquals("", FixrPref.authToken)
        assertEquals(null, shadowOf(landing).peekNextStartedActivity())

        val login = controllers.start(LoginActivity::class.java, loginIntent())
        val button = login.findViewById<View>(R.id.button_login)
        // The form checks in order: an empty username, then an empty password, then the server's
        // answer. The first user's address with a different password fails, and a third user's
        // correct credentials sign in to no sale account.
        button.performClick()
        assertMessage(login, R.string.message_no_username)
        login.findViewById<EditText>(R.id.edit_username).setText(ALICE)
        button.performClick()
        assertMessage(login, R.string.message_no_password)
        login.findViewById<EditText>(R.id.edit_password).setText("Entry-pass-2")
        button.performClick()
        assertMessage(login, R.string.message_cant_login)
        login.findViewById<EditText>(R.id.edit_username).setText("chloe.davies@example.com")
        login.findViewById<EditText>(R.id.edit_password).setText("Entry-pass-3")
        button.performClick()
        assertMessage(login, R.string.message_no_sale_account)

        login.findViewById<View>(R.id.button_forgotten_password).performClick()
        waitUntil { shown(login) == "password_fragment" }
        // An empty email in the reset form gives the same message as an empty username.
        login.findViewById<View>(R.id.button_reset).performClick()
        assertMessage(login, R.string.message_no_username)
        login.findViewById<EditText>(R.id.edit_email).setText("nobody@example.com")
        login.findViewById<View>(R.id.button_reset).performClick()
        // An unknown address shows the server's own text, not a string resource.
        assertMessage(login, "No account uses this email address")
        // None of the failed paths records a reset or leaves the session signed in.
        assertTrue(server.withData { it.passwordResets.isEmpty() })
        assertFalse(FixrPref.isLoggedIn)
    }

    private fun loginIntent() = Intent(BaseApplication.instance, LoginActivity::class.java)
        .putExtra("tag", "login_fragment")

    private fun signIn(login: LoginActivity, email: String, password: String) {
        login.findViewById<EditText>(R.id.edit_username).setText(email)
        login.findViewById<EditText>(R.id.edit_password).setText(password)
        login.findViewById<View>(R.id.button_login).performClick()
        // Waits only until the form is replaced, whichever fragment follows; callers then check
        // which one with shown.
        waitUntil { shown(login) != "login_fragment" }
    }

    /**
     * The tag of the last resumed fragment, which is the screen in front, or null when no fragment
     * is resumed.
     */
    private fun shown(activity: FragmentActivity): String? =
        activity.supportFragmentManager.fragments.lastOrNull { it.isResumed }?.tag

    /**
     * Waits for an intent and then consumes it, so a later call sees only the next one.
     */
    private fun nextStarted(activity: Activity): Intent {
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    private fun selectedAccount(): SaleAccount =
        BaseApplication.instance.gson.fromJson(FixrPref.selectedSaleAccount, SaleAccount::class.java)

    private fun assertSignedIn(login: LoginActivity) {
        // Signed in means the login screen finishes with RESULT_OK and the logged-in flag is set.
        assertTrue(login.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(FixrPref.isLoggedIn)
    }

    /** The landing screen gets the sign-in's result and opens the event list. */
    private fun assertEventListAfter(landing: LandingActivity, toLogin: Intent, login: LoginActivity) {
        // Delivers the login screen's result code and intent to the landing screen as the answer
        // to toLogin, which is how the landing screen learns that sign-in finished.
        shadowOf(landing).receiveResult(toLogin, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        assertEquals(EventListActivity::class.java.name, nextStarted(landing).component!!.className)
        assertTrue(landing.isFinishing)
    }

    /** The message shows in a snackbar, which is then left to time out before the next try. */
    private fun assertMessage(activity: Activity, message: Int) = assertMessage(activity, activity.getString(message))

    private fun assertMessage(activity: Activity, text: String) {
        // Waiting for every snackbar to go stops a message from one try being read as the answer
        // to the next. waitUntil moves the looper clock, so the snackbar's timeout passes.
        waitUntil { text in snackbars(activity) }
        waitUntil { snackbars(activity).isEmpty() }
    }

    /** The texts of the snackbars on the screen. */
    private fun snackbars(activity: Activity): List<String> {
        val found = ArrayList<String>()
        // A depth-first walk of the whole view tree from the decor view, collecting the text of
        // each snackbar message view.
        fun walk(view: View) {
            if (view.id == R.id.snackbar_text && view is TextView) found.add(view.text.toString())
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        return found
    }

    companion object {
        private const val ALICE = "alice.morgan@example.com"
        private const val BEN = "ben.carter@example.com"
    }
}
