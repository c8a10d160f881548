/*
 * Shows the app's licence text in a dialog. A static helper replaces any dialog already tagged
 * "licences" and shows a fresh one on the back stack. Once the view is inflated and the activity
 * is created, a background coroutine reads the text from a raw resource. It then hands the text to
 * the main thread, which hides the progress bar and loads the text into the web view as HTML. If
 * the read fails, the progress bar stays and nothing is loaded.
 */
package com.jaltetix.app.entry.utils

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.jaltetix.app.entry.R
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LicencesDialogFragment : DialogFragment() {

    /**
     * Both views are set in onCreateView and stay null until then; the main-thread step
     * dereferences them with !!.
     */
    private var mIndeterminateProgress: ProgressBar? = null
    private var mWebView: WebView? = null

    private fun loadLicenses() {
        CoroutineScope(Dispatchers.IO).launch {
            processLicenses(this@LicencesDialogFragment)
        }
    }

    private suspend fun processLicenses(fragment: LicencesDialogFragment) {
        val weakRef: WeakReference<LicencesDialogFragment> = WeakReference(fragment)

        // Stays null unless the whole resource was read, which the later main-thread check relies
        // on.
        var licensesBody: String? = null
        withContext(Dispatchers.IO) {
            val text = StringBuilder()

            try {
                // The !! throws NullPointerException when the fragment is gone, and
                // requireActivity throws IllegalStateException when it is detached; both are
                // caught below and leave the body null.
                val streamReader = BufferedReader(InputStreamReader(weakRef.get()!!.requireActivity().resources.openRawResource(R.raw.licences)))
                streamReader.use {
                    var line: String? = streamReader.readLine()
                    while (line != null) {
                        text.append(line)
                        // Each line gets its newline back, since readLine strips it.
                        text.append("\n")
                        line = streamReader.readLine()
                    }
                }
                licensesBody = text.toString()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            } catch (e: IllegalStateException) {
                // The fragment left its activity before the read began.
                e.printStackTrace()
            }
        }

        withContext(Dispatchers.Main) {
            // Views are touched only when the fragment still exists, is added and the text was
            // read.
            if (weakRef.get() != null && weakRef.get()!!.isAdded && licensesBody != null) {
                weakRef.get()!!.mIndeterminateProgress!!.visibility = View.INVISIBLE
                weakRef.get()!!.mWebView!!.visibility = View.VISIBLE
                weakRef.get()!!.mWebView!!.loadDataWithBaseURL(null, licensesBody!!, "text/html", "utf-8", null)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs after onCreateView, so both view fields are set before any result can reach the
        // main thread.
        loadLicenses()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val dialog: Dialog? = dialog
        dialog?.setTitle(R.string.header_licences)

        val view: View = inflater.inflate(R.layout.licences_fragment, container, false)
        mIndeterminateProgress = view.findViewById(R.id.licensesFragmentIndeterminateProgress)
        mWebView = view.findViewById(R.id.licensesFragmentWebView)

        return view
    }

    companion object {
        private fun newInstance(): LicencesDialogFragment {
            return LicencesDialogFragment()
        }

        fun displayLicences(fm: FragmentManager) {
            val ft: FragmentTransaction = fm.beginTransaction()

            // Removing a dialog with the same tag in the same transaction keeps at most one
            // licences dialog shown.
            val prev: Fragment? = fm.findFragmentByTag("licences")
            if (prev != null) {
                ft.remove(prev)
            }

            ft.addToBackStack(null)

            newInstance().also {
                // show adds the dialog to the transaction under the tag and commits it.
                it.show(ft, "licences")
            }
        }
    }

}
