package com.jaltetix.app.entry.model

/**
 * Error body sent by the server; the code picks a localized message when one exists.
 */
class Error {
    /**
     * Stays 0 and null when the body sets neither.
     */
    var code: Int = 0
    var message: String? = null
}
