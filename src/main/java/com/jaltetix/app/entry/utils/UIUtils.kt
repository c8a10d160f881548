/*
 * View helpers for visibility animations, colour lookup across API levels, dp-to-pixel margins,
 * ticket-count images and tinted plus and minus icons, plus one animation throttle. The throttle's
 * timestamp lives in this singleton, so all callers of canStartAnimation share one 500 ms window.
 */
package com.jaltetix.app.entry.utils

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.widget.ImageButton
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import com.jaltetix.app.entry.R

object UIUtils {

    fun alpha(view: View?) {
        if (view != null) {
            if (view.visibility == View.VISIBLE) {
                val alpha = ObjectAnimator.ofPropertyValuesHolder(view, PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f))
                alpha.duration = 100
                alpha.start()

                view.visibility = View.GONE
            } else {
                // Shows the view first, so the 100 ms fade of its ALPHA property from 0 to 1 is
                // visible.
                view.visibility = View.VISIBLE

                val alpha = ObjectAnimator.ofPropertyValuesHolder(view, PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f))
                alpha.duration = 100
                alpha.start()
            }
        }
    }

    fun fadeView(view: View?) {
        if (view != null) {
            // Fade-out is a view animation that leaves the view VISIBLE while it runs; the
            // listener sets GONE once the 400 ms end.
            if (view.visibility == View.VISIBLE) {
                val fadeOut = AlphaAnimation(1.0f, 0.0f)
                fadeOut.interpolator = AccelerateInterpolator()
                fadeOut.duration = 400

                val animation = AnimationSet(false)
                animation.addAnimation(fadeOut)
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) { }
                    override fun onAnimationRepeat(animation: Animation) { }
                    override fun onAnimationEnd(animation: Animation) {
                        view?.let {
                            it.visibility = View.GONE
                        }
                    }
                })

                view.startAnimation(animation)
            } else {
                // Made visible before the 100 ms fade-in starts, so the fade can be drawn.
                view.visibility = View.VISIBLE

                val fadeIn = AlphaAnimation(0.0f, 1.0f)
                fadeIn.interpolator = AccelerateInterpolator()
                fadeIn.duration = 100

                val animation = AnimationSet(false)
                animation.addAnimation(fadeIn)

                view.startAnimation(animation)
            }
        }
    }

    fun getColor(context: Context, resID: Int, theme: Resources.Theme?): Int {
        // From API 23 the theme-aware overload is used, and a null theme resolves the colour
        // without one; older releases ignore the theme argument.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.resources.getColor(resID, theme)
        } else {
            context.resources.getColor(resID)
        }
    }

    fun setBottomMargin(view: View, bottomMargin: Int, resources: Resources) {
        (view.layoutParams as ViewGroup.MarginLayoutParams).apply {
            // Converts dp to pixels and rounds to nearest by adding 0.5 before truncating: 16 at
            // density 2.0 gives 32.5, then 32, and 16 at 1.5 gives 24.5, then 24. The layout
            // params must be MarginLayoutParams, or the cast throws.
            this.bottomMargin = (bottomMargin * resources.displayMetrics.density + 0.5f).toInt()
            view.requestLayout()
        }
    }

    fun setImage(view: ImageView?, noOfTickets: Int) {
        view?.run {
            // Counts 1 to 4 pick the matching image; zero, negatives and anything above 4 get the
            // plus image.
            when (noOfTickets) {
                1 -> this.setBackgroundResource(R.drawable.tickets_1)
                2 -> this.setBackgroundResource(R.drawable.tickets_2)
                3 -> this.setBackgroundResource(R.drawable.tickets_3)
                4 -> this.setBackgroundResource(R.drawable.tickets_4)
                else -> this.setBackgroundResource(R.drawable.tickets_plus)
            }
        }
    }

    fun setMinusAssets(view: ImageButton?, resources: Resources, enableFlag: Boolean) {
        view?.run {
            // A null drawable leaves the button unchanged.
            val vectorDrawableCompat = ResourcesCompat.getDrawable(resources, R.drawable.ic_minus_black, null)
            vectorDrawableCompat?.run {
                if (enableFlag) {
                    // mutate keeps the tint from reaching other drawables that share this icon's
                    // loaded state. SRC_IN keeps the icon's shape and replaces its colour: white
                    // when enabled, the 25 percent opacity white when disabled.
                    this.mutate().colorFilter = PorterDuffColorFilter(UIUtils.getColor(resources, R.color.white, null), PorterDuff.Mode.SRC_IN)
                } else {
                    this.mutate().colorFilter = PorterDuffColorFilter(UIUtils.getColor(resources, R.color.white_opacity_25pct, null), PorterDuff.Mode.SRC_IN)
                }
                view.setImageDrawable(this)
            }
        }
    }

    fun setPlusAssets(view: ImageButton?, resources: Resources, enableFlag: Boolean) {
        view?.run {
            val vectorDrawableCompat = ResourcesCompat.getDrawable(resources, R.drawable.ic_plus_black, null)
            vectorDrawableCompat?.run {
                if (enableFlag) {
                    // Same tinting as setMinusAssets, applied to the plus icon.
                    this.mutate().colorFilter = PorterDuffColorFilter(UIUtils.getColor(resources, R.color.white, null), PorterDuff.Mode.SRC_IN)
                } else {
                    this.mutate().colorFilter = PorterDuffColorFilter(UIUtils.getColor(resources, R.color.white_opacity_25pct, null), PorterDuff.Mode.SRC_IN)
                }
                view.setImageDrawable(this)
            }
        }
    }

    /**
     * Same version split as the Context overload, for callers that hold only Resources.
     */
    fun getColor(resources: Resources, resID: Int, theme: Resources.Theme?): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resources.getColor(resID, theme)
        } else {
            resources.getColor(resID)
        }
    }

    /**
     * Uptime of the last start that canStartAnimation allowed; zero means none yet.
     */
    private var lastAnimationStart = 0L

    /**
     * False while an animation started here less than 500 ms ago may still run, so a burst of taps
     * starts one animation.
     */
    fun canStartAnimation(): Boolean {
        val now = SystemClock.uptimeMillis()
        // A refused call does not move the stamp, so the window counts from the last allowed
        // start. After a start at 1000 ms, a call at 1400 is refused, and a call at 1500 is
        // allowed and becomes the new stamp.
        if (lastAnimationStart != 0L && now - lastAnimationStart < 500) {
            return false
        }
        lastAnimationStart = now
        return true
    }

}
