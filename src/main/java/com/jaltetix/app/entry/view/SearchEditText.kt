package com.jaltetix.app.entry.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent

import androidx.appcompat.widget.AppCompatEditText

/**
 * EditText that reports the back key pressed while the keyboard is open, which the platform
 * consumes to hide the keyboard without telling the field.
 */
class SearchEditText(context: Context, attrs: AttributeSet) : AppCompatEditText(context, attrs) {

    /**
     * Null until set; with no listener, back is only passed on to the platform.
     */
    private var onImeBack: EditTextImeBackListener? = null

    interface EditTextImeBackListener {
        fun onImeBack(ctrl: SearchEditText, text: String)
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Reported once, when the back key is released.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            onImeBack?.onImeBack(this, text.toString())
        }
        // The key always goes on, so the keyboard still hides; the listener cannot consume it.
        return super.onKeyPreIme(keyCode, event)
    }

    /**
     * Replaces any earlier listener, so only one is kept.
     */
    fun setOnEditTextImeBackListener(listener: EditTextImeBackListener) {
        onImeBack = listener
    }
}
