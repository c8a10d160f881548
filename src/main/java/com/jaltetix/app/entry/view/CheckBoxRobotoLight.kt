/*
 * CheckBox inflated from layout XML whose typeface comes from FontCache, so every instance shares
 * one loaded Roboto Light font.
 */
package com.jaltetix.app.entry.view

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatCheckBox

/**
 * CheckBox whose label is in Roboto Light.
 */
class CheckBoxRobotoLight(context: Context, attrs: AttributeSet) : AppCompatCheckBox(context, attrs) {

    init {
        typeface = FontCache.get(context, "fonts/Roboto-Light.ttf")
    }
}
