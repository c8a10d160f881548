package com.jaltetix.app.entry.model

/**
 * One sale account of the signed-in user; stored as JSON in preferences once selected.
 */
class SaleAccount {
    /**
     * Stays 0 and null until filled; the name may stay null.
     */
    var id: Int = 0
    var name: String? = null
}
