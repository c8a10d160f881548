package com.jaltetix.app.entry.utils

import android.util.Log

/**
 * The app's log calls, written to the platform log with the caller's tag.
 */
object Logger {

    /**
     * Only info and error levels; the tag is passed on unchanged.
     */
    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
