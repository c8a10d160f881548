/*
 * Callback a listener implements to be told a refresh was requested.
 */
package com.jaltetix.app.entry.booking

interface RefreshCallback {
    fun refreshCalled()
}
