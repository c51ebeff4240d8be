/*
 * Shows or hides a view with a 300 ms horizontal slide. A visible view slides right by its own
 * width and is then removed from layout; any other view slides back in from that offset.
 */
package org.linphone.innotrik

import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation

object ShowHideAnimUtil {
    val durationTime: Long = 300

    fun toggle(view: View) {
        startAnimation(view)
    }

    private fun startAnimation(view: View) {
        // INVISIBLE also counts as hidden, so such a view is slid in and made VISIBLE.
        if (view.visibility == View.VISIBLE) {
            closeAnimation(view)
        } else {
            openAnimation(view)
        }
    }

    private fun openAnimation(view: View) {

        // X runs from 1.0 to 0.0 of the view's own width while Y stays fixed. A view 200 px wide
        // starts 200 px to the right of its place.
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            1.0f, Animation.RELATIVE_TO_SELF,
            0.0f, Animation.RELATIVE_TO_SELF,
            0.0f, Animation.RELATIVE_TO_SELF,
            0.0f
        )
        animation.duration = durationTime
        view.startAnimation(animation)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                // Set at the start so the view is drawn during the slide.
                view.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animation?) {}

            override fun onAnimationRepeat(animation: Animation?) {}
        })

    }

    private fun closeAnimation(view: View) {

        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            0.0f, Animation.RELATIVE_TO_SELF,
            1.0f, Animation.RELATIVE_TO_SELF,
            0.0f, Animation.RELATIVE_TO_SELF,
            0.0f
        )
        animation.duration = durationTime
        view.startAnimation(animation)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationRepeat(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                // The slide moves only the drawing, not the layout, and the end position is not
                // kept. Setting GONE is what hides the view.
                view.visibility = View.GONE
            }
        })

    }

}
