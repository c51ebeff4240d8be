/*
 * Shows short toasts by posting them to a main-thread Handler, so it can be called from any
 * thread. It uses the application context, so the toast does not keep the calling activity alive.
 */
package org.linphone.innotrik

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Toast

/**
 * Short toasts, shown on the main thread whatever thread asks.
 */
object ToastUtils {

    /**
     * Created on first use. It is bound to the main looper, not the caller's thread.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun showToast(context: Context, msg: String?) {
        show(context, msg, Gravity.CENTER)
    }

    fun showBottomToast(context: Context, msg: String?) {
        show(context, msg, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
    }

    private fun show(context: Context, msg: String?, gravity: Int) {
        val appContext = context.applicationContext
        // The toast is posted even when the caller is already on the main thread, so it appears
        // after the current message finishes.
        mainHandler.post {
            val toast = Toast.makeText(appContext, msg, Toast.LENGTH_SHORT)
            toast.setGravity(gravity, 0, 0)
            toast.show()
        }
    }
}
