/*
 * Material input field inflated from layout XML whose typeface comes from FontCache, so every
 * instance shares one loaded Roboto Regular font.
 */
package com.jaltetix.app.entry.view

import android.content.Context
import android.util.AttributeSet

import com.google.android.material.textfield.TextInputEditText

/**
 * Material text input field in Roboto Regular.
 */
class TextInputEditTextRobotoRegular(context: Context, attrs: AttributeSet) : TextInputEditText(context, attrs) {

    init {
        typeface = FontCache.get(context, "fonts/Roboto-Regular.ttf")
    }
}
