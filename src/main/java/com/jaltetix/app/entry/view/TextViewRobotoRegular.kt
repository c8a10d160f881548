/*
 * TextView inflated from layout XML whose typeface comes from FontCache, so every instance shares
 * one loaded Roboto Regular font.
 */
package com.jaltetix.app.entry.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/**
 * TextView in Roboto Regular.
 */
class TextViewRobotoRegular(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs) {

    init {
        typeface = FontCache.get(context, "fonts/Roboto-Regular.ttf")
    }
}
