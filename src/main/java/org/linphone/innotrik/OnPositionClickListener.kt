package org.linphone.innotrik

import android.content.DialogInterface

/**
 * showDialog uses this to run its action once the user confirms.
 */
interface OnPositionClickListener {
    /**
     * Called when a dialog button is clicked, with the clicked position
     */
    fun onPositionClick(dialog: DialogInterface,which: Int)

}
