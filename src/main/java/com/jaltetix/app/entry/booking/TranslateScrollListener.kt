/*
 * Once a slide-in animation ends, sets the main view's bottom margin back to zero and, 300 ms
 * later, scrolls the optional scroll view to its bottom.
 */
package com.jaltetix.app.entry.booking

import android.view.View
import android.view.animation.Animation
import android.widget.ScrollView

import com.jaltetix.app.entry.utils.UIUtils

class TranslateScrollListener
   (private val mainView: View, private val activity: BookingActivity, private val scrollView: ScrollView?) : Animation.AnimationListener{
    override fun onAnimationStart(animation: Animation) {
    }
    override fun onAnimationEnd(animation: Animation) {
        mainView.clearAnimation()
        UIUtils.setBottomMargin(mainView, 0, activity.mResources!!)
        // A null scrollView skips the scroll.
        scrollView?.postDelayed({ scrollView.fullScroll(View.FOCUS_DOWN) }, 300)
    }

    override fun onAnimationRepeat(animation: Animation) {
    }
}
