/*
 * On every broadcast it receives, whatever the action, this receiver reports an incoming PSTN call
 * to PstnService. It then shows a hint dialog in a live CallActivity if there is one, or else
 * opens PstnIncomingActivity.
 */
package org.linphone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import org.linphone.conference.AlroNorApplication
import org.linphone.innotrik.PstnService

class PstnComingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        PstnService.getInstance().incoming(AlroNorApplication.getIns(), "来电", "来电", "0", "0")
        if (CallActivity.isInstanciated()) {
            CallActivity.instance().showPstnHintDialog()
        } else {
            val i = Intent()
            if (context != null) {
                i.setClass(context, PstnIncomingActivity::class.java)
            } else {
                throw NullPointerException()
            }
            // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a receiver's context,
            // because that context is not an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i)
        }
    }

}
