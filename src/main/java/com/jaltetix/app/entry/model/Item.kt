package com.jaltetix.app.entry.model

/**
 * Base type of the listed server models; holds no field of its own.
 */
open class Item
