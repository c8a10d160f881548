/*
 * Button inflated from layout XML (context and attrs) whose typeface comes from FontCache, so
 * every instance shares one Roboto Regular font.
 */
package com.jaltetix.app.entry.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatButton

/**
 * Button in Roboto Regular.
 */
class ButtonRobotoRobotoRegular(context: Context, attrs: AttributeSet) : AppCompatButton(context, attrs) {

    init {
        typeface = FontCache.get(context, "fonts/Roboto-Regular.ttf")
    }
}
