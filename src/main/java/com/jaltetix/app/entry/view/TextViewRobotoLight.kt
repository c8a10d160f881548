/*
 * TextView inflated from layout XML whose typeface comes from FontCache, so every instance shares
 * one loaded Roboto Light font.
 */
package com.jaltetix.app.entry.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/**
 * TextView in Roboto Light.
 */
class TextViewRobotoLight(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs) {

    init {
        typeface = FontCache.get(context, "fonts/Roboto-Light.ttf")
    }
}
