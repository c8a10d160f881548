/*
 * Lets the user choose between online (token) and offline login, then continues the flow. isOnline
 * stays null until one of the two buttons is pressed. Each button sets it and switches the visible
 * layout, the selection marker and the Go label, with a circular reveal on Lollipop and later. Go
 * writes the choice to FixrPref.isOnline, and switchFragment either opens the sale-account screen
 * or finishes the activity as logged in, depending on the "type" argument. The choice survives
 * recreation through onSaveInstanceState and is restored in onCreateView.
 */
package com.jaltetix.app.entry.login

import android.annotation.TargetApi
import android.animation.Animator
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.annotation.ColorRes
import com.jaltetix.app.entry.BaseFragment
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.databinding.FragmentLoginModeBinding
import com.jaltetix.app.entry.utils.FixrPref
import com.jaltetix.app.entry.utils.UIUtils
import kotlin.math.hypot

class LoginModeFragment : BaseFragment() {
    private var _binding: FragmentLoginModeBinding? = null
    private val binding get() =  _binding!!

    /**
     * Null means neither mode button has been pressed yet.
     */
    private var isOnline: Boolean? = null

    private fun init() {
        binding.buttonLoginToken.setOnClickListener {
            isOnline = true
            binding.offlineLayout.visibility = View.GONE
            binding.onlineLayout.visibility = View.VISIBLE
            binding.buttonLoginTokenSelected.visibility = View.VISIBLE
            binding.buttonLoginSelected.visibility = View.INVISIBLE
            binding.buttonGo.setText(R.string.button_go_online)
            binding.buttonGo.visibility = View.VISIBLE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                animateRevealColorFromCoordinates(
                    binding.imageLayout, R.color.transparent,
                    binding.imageLayout.width / 2, 0
                )
            }
        }
        binding.buttonLogin.setOnClickListener {
            isOnline = false
            binding.onlineLayout.visibility = View.GONE
            binding.offlineLayout.visibility = View.VISIBLE
            binding.buttonLoginTokenSelected.visibility = View.INVISIBLE
            binding.buttonLoginSelected.visibility = View.VISIBLE
            binding.buttonGo.setText(R.string.button_go_offline)
            binding.buttonGo.visibility = View.VISIBLE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                animateRevealColorFromCoordinates(
                    binding.imageLayout, R.color.transparent,
                    binding.imageLayout.width / 2, 0
                )
            }
        }
        binding.buttonGo.setOnClickListener {
            // A null choice is stored as offline.
            FixrPref.isOnline = isOnline ?: false
            switchFragment()
        }
    }

    private fun switchFragment() {
        // Without arguments, Go only saves the preference and stays on this screen.
        if (arguments != null) {
            // A missing "type" defaults to "login_fragment", so the sale-account fragment comes
            // next. Any other value marks the user logged in and ends the activity with RESULT_OK.
            val tag = arguments!!.getString("type", "login_fragment")
            if (tag == "login_fragment") {
                val bundle = Bundle()
                bundle.putString("tag", "sale_account_fragment")
                (activity as LoginActivity).showFragment(bundle)
            } else {
                FixrPref.isLoggedIn = true
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retains isOnline across configuration changes; the saved-state bundle covers recreation
        // from scratch.
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentLoginModeBinding.inflate(inflater, container,false)
        val view = binding.root
        init()
        // Restores after init so the listeners are already wired, and repeats the button's view
        // changes without the animation.
        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 for a missing key, so a bundle without "isNull" is read as a
            // saved choice; getBoolean then yields false and the offline state is restored.
            if (savedInstanceState.getInt("isNull") == 0) {
                isOnline = savedInstanceState.getBoolean("isOnline")
                if (isOnline!!) {
                    binding.offlineLayout.visibility = View.GONE
                    binding.onlineLayout.visibility = View.VISIBLE
                    binding.buttonLoginTokenSelected.visibility = View.VISIBLE
                    binding.buttonLoginSelected.visibility = View.INVISIBLE
                    binding.buttonGo.setText(R.string.button_go_online)
                    binding.buttonGo.visibility = View.VISIBLE
                } else {
                    binding.onlineLayout.visibility = View.GONE
                    binding.offlineLayout.visibility = View.VISIBLE
                    binding.buttonLoginTokenSelected.visibility = View.INVISIBLE
                    binding.buttonLoginSelected.visibility = View.VISIBLE
                    binding.buttonGo.setText(R.string.button_go_offline)
                    binding.buttonGo.visibility = View.VISIBLE
                }
            }
        }
        return view
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun animateRevealColorFromCoordinates(
        viewRoot: ViewGroup, @ColorRes color: Int,
        x: Int, y: Int
    ) {
        // The view's diagonal lets the circle cover the whole view from any origin; for example,
        // 300×400 gives a radius of 500.
        val radius =
            hypot(viewRoot.width.toDouble(), viewRoot.height.toDouble()).toFloat()
        val anim: Animator =
            ViewAnimationUtils.createCircularReveal(viewRoot, x, y, 0f, radius)
        // The new background is set before starting, so the reveal shows that colour spreading
        // out.
        viewRoot.setBackgroundColor(UIUtils.getColor(resources, color, null))
        anim.duration = resources.getInteger(R.integer.anim_duration_long).toLong()
        anim.interpolator = AccelerateDecelerateInterpolator()
        anim.start()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (isOnline != null) {
            // A Bundle cannot hold a nullable Boolean, so a separate int marks whether a value was
            // saved: 0 for saved, 1 for null.
            outState.putInt("isNull", 0)
            outState.putBoolean("isOnline", isOnline!!)
        } else {
            outState.putInt("isNull", 1)
        }
    }
}
