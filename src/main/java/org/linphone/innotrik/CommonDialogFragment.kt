/*
 * A dialog fragment whose dialog comes from a callback set in newInstance. The callback is held
 * only in a field, not in the arguments, so a fragment recreated by the system has none.
 */
package org.linphone.innotrik

import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.os.Bundle

/**
 * Shows the Dialog that its OnCallDialog builds.
 */
class CommonDialogFragment : DialogFragment() {

    interface OnCallDialog {
        fun getDialog(context: Context): Dialog
    }

    private var onCallDialog: OnCallDialog? = null

    companion object {
        fun newInstance(callDialog: OnCallDialog, cancelable: Boolean): CommonDialogFragment {
            val fragment = CommonDialogFragment()
            fragment.onCallDialog = callDialog
            // Sets DialogFragment's own flag, which decides whether back and outside taps close
            // the dialog.
            fragment.isCancelable = cancelable
            return fragment
        }
    }

    /**
     * Without a callback, for example after recreation, this falls back to DialogFragment's plain
     * empty Dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        onCallDialog?.getDialog(activity) ?: super.onCreateDialog(savedInstanceState)
}
