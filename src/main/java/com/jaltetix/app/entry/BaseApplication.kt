/*
 * Sets up process-wide state and helpers. The initializer publishes the instance through the
 * companion, and attachBaseContext installs MultiDex and initialises Realm before onCreate runs.
 * onCreate opens the preferences, makes sure a unique id exists, builds the shared Gson, registers
 * the sync job creator and checks for missing splits. The remaining methods look up strings by
 * name, test connectivity and lock or unlock an activity's orientation.
 */
package com.jaltetix.app.entry

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import androidx.multidex.MultiDex
import com.evernote.android.job.JobManager
import com.jaltetix.app.entry.database.RealmManager
import com.jaltetix.app.entry.network.sync.SyncJobCreator
import com.jaltetix.app.entry.utils.FixrPref
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory
import com.google.gson.Gson
import io.realm.Realm
import java.util.UUID

class BaseApplication : Application() {
    init {
        // Assigned at construction, so `instance` is set before attachBaseContext and onCreate;
        // reading it earlier throws UninitializedPropertyAccessException.
        BaseApplication.instance = this
    }

    companion object {
        lateinit var instance: BaseApplication
    }

    /**
     * Assigned in onCreate, so reading it before then throws.
     */
    lateinit var gson: Gson

    /**
     * Null until onCreate calls setupSharedPreferences, and only this class can assign it.
     */
    var prefs: SharedPreferences? = null
        private set

    private fun setUniqueId() {
        // A new id is made only when none is stored, so the same id is kept across launches.
        if (FixrPref.uniqueId == "") {
            FixrPref.uniqueId = UUID.randomUUID().toString()
        }
    }

    private fun setupSharedPreferences() {
        prefs = getSharedPreferences("fixr_entry_manager", Context.MODE_PRIVATE)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Installed right after the base context is attached, so classes in secondary dex files
        // can load.
        MultiDex.install(this)
        Realm.init(this)
        // Runs after Realm.init, which must come first.
        RealmManager.initializeRealmConfig()
    }

    fun getStringResourceByName(name: String): String {
        // getIdentifier returns 0 when no string has this name, and getString then throws
        // Resources.NotFoundException.
        val resId = resources.getIdentifier(name, "string", packageName)
        return getString(resId)
    }

    fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        // No active network gives null, which returns false.
        return activeNetwork != null && activeNetwork.isConnected
    }
    @SuppressLint("SourceLockedOrientationActivity")
    fun lockCurrentScreenOrientation(activity: Activity?) {
        if (activity != null) {
            // Only these three values are replaced; an activity that already has a fixed
            // orientation keeps it.
            if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                || activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_BEHIND
                || activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER
            ) {
                // No fixed orientation requested yet: lock to the one currently shown
                when (activity.resources.configuration.orientation) {
                    Configuration.ORIENTATION_PORTRAIT -> {
                        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    }
                    Configuration.ORIENTATION_LANDSCAPE -> {
                        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    }
                    Configuration.ORIENTATION_SQUARE -> {
                        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    }
                }
            } else {
                activity.requestedOrientation = activity.requestedOrientation
            }
        }
    }

     fun unlockScreenOrientation(activity: Activity){
        // USER is one of the values lockCurrentScreenOrientation treats as unlocked, so a later
        // lock call takes effect again.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

    override fun onCreate() {
        super.onCreate()
        setupSharedPreferences()
        setUniqueId()

        gson = Gson()
        // Registering the creator here lets JobManager build scheduled sync jobs through
        // SyncJobCreator.
        JobManager.create(this).addJobCreator(SyncJobCreator())
        /* * Check for missing splits*/
        val missingSplitsManager = MissingSplitsManagerFactory.create(this)
        if (missingSplitsManager.isMissingRequiredSplits) {
            // Disables the app when the installed package lacks required splits.
            missingSplitsManager.disableAppIfMissingRequiredSplits()
        }
    }

    override fun onTerminate() {
        super.onTerminate()
        // Cancels each job that JobManager still tracks.
        JobManager.instance().allJobs.forEach{
            it.cancel()
        }
    }
}
