/*
 * On the main thread, waits 300 ms and then reverses this drawable's transition, animating it back
 * over 300 ms.
 */
package com.jaltetix.app.entry.booking

import android.graphics.drawable.TransitionDrawable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Throws(Exception::class)
suspend fun TransitionDrawable.onProcessedFinishReverse() {
    /// REVERSE FIELDS
    withContext(Dispatchers.Main) {
        delay(300)
        reverseTransition(
            300
        )
    }
}
