/*
 * Runs onCreateMainBlock on the main thread and suspends the caller until it returns.
 */
package com.jaltetix.app.entry.booking

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Throws(Exception::class)
suspend fun BookingActivity.onCreateMainPart() {
    withContext(Dispatchers.Main) {
        onCreateMainBlock()
    }
}
