/*
 * Switches to the main dispatcher, waits 300 ms, then reverses the background transition over 300
 * ms.
 */
package com.jaltetix.app.entry.booking

import android.graphics.drawable.TransitionDrawable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun completeAnimationMain(transition: TransitionDrawable) {
    withContext(Dispatchers.Main) {
        delay(300L)
        transition.reverseTransition(300)
    }
}
