/*
 * Builds a search field from an inflated layout, tints its search icon white and reports its state
 * over the default EventBus. Each text change stores the text in currentSearchText and posts a
 * SearchDisplayEvent. Each focus change posts a SearchHideBarEvent carrying the focus flag and the
 * stored text. The close button empties the field, drops focus, hides the keyboard and then posts
 * a SearchHideBarEvent with false.
 */
package com.jaltetix.app.entry.view

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageButton

import androidx.core.content.res.ResourcesCompat

import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.utils.BusStop.SearchDisplayEvent
import com.jaltetix.app.entry.utils.BusStop.SearchHideBarEvent
import com.jaltetix.app.entry.utils.UIUtils

import org.greenrobot.eventbus.EventBus

class SearchBarView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    private var searchEditText: SearchEditText? = null
    /**
     * Starts empty, so the listeners that read it before any typing get an empty string.
     */
    private var currentSearchText: String? = ""

    init {
        init()
    }

    private fun init() {
        val searchLayout = View.inflate(context, R.layout.layout_search_bar, null)

        searchEditText = searchLayout.findViewById(R.id.searchView)

        val search = ResourcesCompat.getDrawable(resources, R.drawable.ic_search_black, null)
        val filter = PorterDuffColorFilter(
            UIUtils.getColor(resources, android.R.color.white, null),
            PorterDuff.Mode.SRC_IN)
        // mutate() keeps the tint on this drawable instead of on the state shared with other uses
        // of the same resource.
        search?.mutate()?.colorFilter = filter

        searchEditText!!.setCompoundDrawablesWithIntrinsicBounds(search, null, null, null)
        searchEditText!!.maxLines = 1
        searchEditText!!.setSingleLine()
        // Fires on both gaining and losing focus, sending the text last stored by
        // afterTextChanged.
        searchEditText!!.setOnFocusChangeListener { _, hasFocus ->
            EventBus.getDefault().post(SearchHideBarEvent(hasFocus, getCurrentSearchText()!!))
        }
        searchEditText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Only non-null text is stored and posted, so the stored value keeps its previous
                // text when s is null.
                if (s != null) {
                    setCurrentSearchText(s.toString())
                    EventBus.getDefault().post(SearchDisplayEvent(getCurrentSearchText()!!))
                }
            }
        })

        // Pressing back while the keyboard is open drops the focus from the search field
        searchEditText!!.setOnEditTextImeBackListener(object : SearchEditText.EditTextImeBackListener {
            override fun onImeBack(ctrl: SearchEditText, text: String) {
                ctrl.clearFocus()
            }
        })

        searchLayout.findViewById<ImageButton>(R.id.searchClose)
            .setOnClickListener {
                // setText("") runs afterTextChanged first, so a SearchDisplayEvent with empty text
                // is posted before the hide event below.
                searchEditText!!.setText("")
                setCurrentSearchText("")
                // If the field had focus, clearing it also makes the focus listener post a
                // SearchHideBarEvent(false, "") before the explicit one.
                searchEditText!!.clearFocus()

                val imm: InputMethodManager =
                    context.getSystemService(Context.INPUT_METHOD_SERVICE)
                        as InputMethodManager
                imm.hideSoftInputFromWindow(searchEditText!!.windowToken, 0)

                EventBus.getDefault().post(SearchHideBarEvent(false, getCurrentSearchText()!!))
            }

        // The layout was inflated without a parent, so it is attached to this FrameLayout here.
        addView(searchLayout)
    }

    /**
     * Unlike the close button, this keeps the text and posts nothing itself. It does nothing if
     * the field was never found.
     */
    fun clearEditFocus() {
        searchEditText?.let {
            it.clearFocus()
            val imm: InputMethodManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE)
                        as InputMethodManager
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    fun getCurrentSearchText(): String? {
        return currentSearchText
    }

    fun setCurrentSearchText(currentSearchText: String?) {
        this.currentSearchText = currentSearchText
    }
}
