/*
 * Exposes app-wide session values and settings as typed properties backed by the SharedPreferences
 * held on BaseApplication.instance. Each getter reads its key from that store on every access.
 * Each setter writes through an editor with apply(), so later reads see the new value at once
 * while the disk write happens in the background. Nothing is cached in the object itself, so all
 * state lives in the preferences file and is shared with any other code that uses the same keys.
 */
package com.jaltetix.app.entry.utils

import android.content.SharedPreferences

import com.jaltetix.app.entry.BaseApplication

object FixrPref {

    /**
     * Fetched anew on each use rather than stored. Every member asserts it is non-null, so any
     * read or write before the application has set up its prefs throws a NullPointerException.
     */
    private val prefs: SharedPreferences?
        get() = BaseApplication.instance.prefs

    var uniqueId: String
        get() = prefs!!.getString("uniqueId", "")!!
        set(uniqueId) {
            prefs!!.edit().putString("uniqueId", uniqueId).apply()
        }

    /**
     * Stored under the key userToken, not authToken, so any other reader of the file must use that
     * key.
     */
    var authToken: String
        get() = prefs!!.getString("userToken", "")!!
        set(userToken) {
            prefs!!.edit().putString("userToken", userToken).apply()
        }

    /**
     * Defaults to true, so a fresh install counts as online until something stores false.
     */
    var isOnline: Boolean
        get() = prefs!!.getBoolean("isOnline", true)
        set(isOnline) {
            prefs!!.edit().putBoolean("isOnline", isOnline).apply()
        }

    var userJson: String
        get() = prefs!!.getString("userJson", "")!!
        set(userJson) {
            prefs!!.edit().putString("userJson", userJson).apply()
        }

    /**
     * Kept under the key saleAccount, which differs from the property name.
     */
    var saleAccountsJson: String
        get() = prefs!!.getString("saleAccount", "")!!
        set(saleAccount) {
            prefs!!.edit().putString("saleAccount", saleAccount).apply()
        }

    /**
     * Stored under the key eventId; 0 is returned when no event has been selected.
     */
    var selectedEventId: Int
        get() = prefs!!.getInt("eventId", 0)
        set(eventId) {
            prefs!!.edit().putInt("eventId", eventId).apply()
        }

    var selectedSaleAccount: String
        get() = prefs!!.getString("selectedSaleAccount", "")!!
        set(selectedSaleAccount) {
            prefs!!.edit().putString("selectedSaleAccount", selectedSaleAccount).apply()
        }

    var accessTokenEventId: Int
        get() = prefs!!.getInt("accessTokenEventId", 0)
        set(accessTokenEventId) {
            prefs!!.edit().putInt("accessTokenEventId", accessTokenEventId).apply()
        }

    var isLoggedIn: Boolean
        get() = prefs!!.getBoolean("isLoggedIn", false)
        set(isLoggedIn) {
            prefs!!.edit().putBoolean("isLoggedIn", isLoggedIn).apply()
        }

    var isOrderByFirstName: Boolean
        get() = prefs!!.getBoolean("isOrderByFirstName", false)
        set(isOrderByFirstName) {
            prefs!!.edit().putBoolean("isOrderByFirstName", isOrderByFirstName).apply()
        }

    /**
     * Defaults to true, unlike most flags here, which default to false.
     */
    var isStandardLogin: Boolean
        get() = prefs!!.getBoolean("isStandardLogin", true)
        set(isStandardLogin) {
            prefs!!.edit().putBoolean("isStandardLogin", isStandardLogin).apply()
        }

    var isSettings: Boolean
        get() = prefs!!.getBoolean("isSettings", false)
        set(isSettings) {
            prefs!!.edit().putBoolean("isSettings", isSettings).apply()
        }

    var isOnEventPage: Boolean
        get() = prefs!!.getBoolean("isOnEventPage", true)
        set(isOnEventPage) {
            prefs!!.edit().putBoolean("isOnEventPage", isOnEventPage).apply()
        }

    var isRapidScanning: Boolean
        get() = prefs!!.getBoolean("isRapidScanning", false)
        set(isRapidScanning) {
            prefs!!.edit().putBoolean("isRapidScanning", isRapidScanning).apply()
        }

    // ===== Settings Options =====
    var isVibrateSound: Boolean
        get() = prefs!!.getBoolean("isVibrateSound", false)
        set(isVibrateSound) {
            prefs!!.edit().putBoolean("isVibrateSound", isVibrateSound).apply()
        }

    var isDelayEntry: Boolean
        get() = prefs!!.getBoolean("isDelayEntry", false)
        set(isDelayEntry) {
            prefs!!.edit().putBoolean("isDelayEntry", isDelayEntry).apply()
        }

    /**
     * Returns 0 until a value is stored. It is saved under its own key, separate from
     * isDelayEntry, so neither value changes the other.
     */
    var delayTime: Int
        get() = prefs!!.getInt("delayTime", 0)
        set(delayTime) {
            prefs!!.edit().putInt("delayTime", delayTime).apply()
        }

    var isWarningScanning: Boolean
        get() = prefs!!.getBoolean("isWarningScanning", false)
        set(isWarningScanning) {
            prefs!!.edit().putBoolean("isWarningScanning", isWarningScanning).apply()
        }

    /**
     * Write-only, with no matching getter in this object. Each call overwrites the previous count
     * under ticketSold rather than adding to it.
     */
    fun setTicketSold(soldTicket: Int) {
        prefs!!.edit().putInt("ticketSold", soldTicket).apply()
    }
}
