package com.jaltetix.app.entry.model

/**
 * The venue an event takes place at.
 */
class Venue {
    /**
     * Stays 0 and null until filled; the name may stay null.
     */
    var id: Int = 0
    var name: String? = null
}
