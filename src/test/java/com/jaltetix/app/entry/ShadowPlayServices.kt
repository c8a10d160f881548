package com.jaltetix.app.entry

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's part: Google Play services installed and up to date. Without this shadow the
 * Robolectric device has none, and GoogleApiAvailability reports SERVICE_MISSING.
 */
@Implements(GoogleApiAvailability::class)
class ShadowPlayServices {
    /**
     * Always SUCCESS, whatever the context, so every test using this shadow sees Play services
     * present.
     */
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}
