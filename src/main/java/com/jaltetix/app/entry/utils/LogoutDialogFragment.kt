/*
 * Shows a session-expired dialog that back press and outside touches cannot cancel. Its only
 * button dismisses it, opens the landing activity and finishes the current one, and the instance
 * is retained across configuration changes.
 */
package com.jaltetix.app.entry.utils

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.landing.LandingActivity

class LogoutDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
        retainInstance = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity, theme)
        builder.setCancelable(false)
        builder.setTitle(R.string.header_logout)
        builder.setMessage(R.string.message_session_expired)

        builder.setPositiveButton(R.string.button_ok) { dialog, id ->
            dialog.dismiss()
            val intent = Intent(activity, LandingActivity::class.java)
            startActivity(intent)
            requireActivity().finish()
        }

        return builder.create()
    }

    override fun onDestroyView() {
        if (dialog != null && retainInstance) {
            // Clearing the dismiss message keeps the retained dialog from being dismissed when its
            // view is destroyed.
            dialog!!.setDismissMessage(null)
        }
        super.onDestroyView()
    }

}
