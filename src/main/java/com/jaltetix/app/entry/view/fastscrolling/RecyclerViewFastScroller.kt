package com.jaltetix.app.entry.view.fastscrolling

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Scroll handle beside a RecyclerView: the handle follows the list's scroll, and dragging it
 * scrolls the list while the bubble shows the adapter's text for the position reached.
 */
class RecyclerViewFastScroller(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    /**
     * Implemented by the list's adapter to give the bubble its text for a position.
     */
    interface BubbleTextGetter {
        fun getTextToShowInBubble(pos: Int): String?
    }

    private var bubble: TextView? = null
    private var handle: View? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Zero until the first size change; every position here is a share of it.
     */
    private var viewHeight = 0

    private val onScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // While the handle is dragged it is placed by the touch, not by the list.
            if (handle == null || handle!!.isSelected) {
                return
            }
            val offset = recyclerView.computeVerticalScrollOffset()
            val extent = recyclerView.computeVerticalScrollExtent()
            val range = recyclerView.computeVerticalScrollRange()
            // A list that fits on screen has nothing to scroll.
            if (range <= extent) {
                return
            }
            // For example, offset 500, range 3000, extent 1000 and a height of 800 give 800 * 500
            // / 2000 = 200.
            setBubbleAndHandlePosition(viewHeight * offset.toFloat() / (range - extent))
        }
    }

    /**
     * Inflates the layout into this view; it must hold a TextView with bubbleResId and a view
     * with handleResId.
     */
    fun setViewsToUse(@LayoutRes layoutResId: Int, @IdRes bubbleResId: Int, @IdRes handleResId: Int) {
        LayoutInflater.from(context).inflate(layoutResId, this, true)
        bubble = findViewById(bubbleResId)
        // Hidden until a drag starts, and hidden again when it ends.
        bubble!!.visibility = INVISIBLE
        handle = findViewById(handleResId)
    }

    fun setRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        // From now on, list scrolling moves the handle.
        recyclerView.addOnScrollListener(onScrollListener)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewHeight = h
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Before setViewsToUse there is no handle, so touches get the default handling.
        val handle = handle ?: return super.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // A touch beside the handle (over the hidden bubble) is left to the list below.
                if (event.x < handle.x) {
                    return false
                }
                // Selected marks the drag; the scroll listener then leaves the handle to the
                // finger.
                handle.isSelected = true
                bubble!!.visibility = VISIBLE
                setBubbleAndHandlePosition(event.y)
                setRecyclerViewPosition(event.y)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                setBubbleAndHandlePosition(event.y)
                setRecyclerViewPosition(event.y)
                return true
            }
            // Cancel ends the drag like up, so the handle is never left selected.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                handle.isSelected = false
                bubble!!.visibility = INVISIBLE
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun setRecyclerViewPosition(y: Float) {
        val list = recyclerView ?: return
        val adapter = list.adapter ?: return
        // For example, y 400 on a height of 800 with 50 items gives 25; the bottom edge gives 50,
        // which is clamped to 49.
        val itemCount = adapter.itemCount
        if (itemCount == 0) {
            return
        }
        // The touch's share of the scroller's height picks the same share of the list.
        val position = getValueInRange(0, itemCount - 1, (y / viewHeight * itemCount).toInt())
        (list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
        // The adapter must implement BubbleTextGetter, or this cast throws.
        bubble!!.text = (adapter as BubbleTextGetter).getTextToShowInBubble(position)
    }

    private fun setBubbleAndHandlePosition(y: Float) {
        val handleHeight = handle!!.height
        // Centred on the touch: y 400 with a handle 60 high gives 370, kept between 0 and
        // viewHeight - 60.
        handle!!.y = getValueInRange(0, viewHeight - handleHeight, (y - handleHeight / 2).toInt()).toFloat()
        val bubbleHeight = bubble!!.height
        // The bubble's bottom edge sits at the touch, kept inside the view.
        bubble!!.y = getValueInRange(0, viewHeight - bubbleHeight, (y - bubbleHeight).toInt()).toFloat()
    }

    private fun getValueInRange(min: Int, max: Int, value: Int): Int {
        // When max is below min, as for a view shorter than its handle, the result is always min.
        return Math.min(Math.max(min, value), Math.max(min, max))
    }
}
