package com.jaltetix.app.entry.view

import android.content.Context
import android.graphics.Typeface

/**
 * Loads each font of src/main/assets/fonts once and hands the same Typeface to every view that
 * uses it.
 */
object FontCache {

    /**
     * Keyed by asset path. Entries are never removed, so each font stays loaded for as long as
     * this object lives.
     */
    private val typefaces = HashMap<String, Typeface>()

    fun get(context: Context, path: String): Typeface {
        return typefaces.getOrPut(path) { Typeface.createFromAsset(context.assets, path) }
    }
}
