/*
 * Waits 100 ms, gives the shadow layout its transition background, then calls closePanel(true).
 */
package com.jaltetix.app.entry.booking

import com.jaltetix.app.entry.R
import kotlinx.coroutines.delay

suspend fun BookingActivity.onCreateMainBlock() {
    delay(100L)
    binding.layoutShadow.setBackgroundResource(R.drawable.shadow_transition)
    closePanel(true)
}
