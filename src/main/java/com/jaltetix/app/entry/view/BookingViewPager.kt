/*
 * A ViewPager whose swiping can be switched off: while the flag is false, both touch hooks return
 * false without consulting the parent, so no drag or page change starts.
 */
package com.jaltetix.app.entry.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class BookingViewPager(context: Context, attrs: AttributeSet): ViewPager(context, attrs) {

    private var currentEnabled = true

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // The && short-circuits, so super is never called while paging is disabled.
        return currentEnabled && super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return currentEnabled && super.onTouchEvent(event)
    }

    /**
     * Disable or enable swiping between pages.
     */
    fun setPagingEnabled(currentEnabled: Boolean) {
        this.currentEnabled = currentEnabled
    }
}
