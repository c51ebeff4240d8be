/*
 * Builds a cancel/confirm AlertDialog with the given message and shows it through
 * CommonDialogFragment under the tag "confirm". Cancel only dismisses the dialog; confirm forwards
 * the click to the listener, if one is given.
 */
package org.linphone.innotrik

import android.app.AlertDialog
import android.app.Dialog
import android.app.FragmentManager
import android.content.Context
import org.linphone.R

object DialogFragmentHelper {
    //用于创建"取消/确认"的对话框,传入一个代表确定按钮的回调以及提示语言
    fun showConfirmDialog(fragmentManager: FragmentManager, message: String, cancelable: Boolean,
                          listener: OnPositionClickListener?) {
        CommonDialogFragment.newInstance(object : CommonDialogFragment.OnCallDialog {
            // The AlertDialog is built only when CommonDialogFragment asks for it, using the
            // context that fragment supplies.
            override fun getDialog(context: Context): Dialog {
                val builder = AlertDialog.Builder(context, R.style.Base_AlertDialog)
                builder.setMessage(message)
                builder.setNegativeButton(context.getString(R.string.cancel)) { dialogInterface, _ -> dialogInterface.dismiss() }
                builder.setPositiveButton(context.getString(R.string.confirm)) { dialog, which ->
                    listener?.onPositionClick(dialog, which)
                }
                return builder.create()
            }
        }, cancelable).show(fragmentManager, "confirm")
    }
}
