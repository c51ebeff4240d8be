package org.linphone.innotrik

import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation

object ShowHideAnimUtil {
    val durationTime: Long = 300

    fun toggle(v1: View) {
        startAnimation(v1)
    }

    private fun startAnimation(v1: View) {
        // Any state other than VISIBLE, including INVISIBLE, counts as hidden and opens.
        if (v1.visibility == View.VISIBLE) {
            closeAnimation(v1)
        } else {
            openAnimation(v1)
        }
    }

    private fun openAnimation(v1: View) {

        // Slides in from one own width to the right back to its place; vertical position is
        // unchanged.
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            1.0f, Animation.RELATIVE_TO_SELF,
            0.0f, Animation.RELATIVE_TO_SELF,
            0.0f, Animation.RELATIVE_TO_SELF,
            0.0f
        )
        animation.duration = durationTime
        v1.startAnimation(animation)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                // Made visible when the slide starts so the movement is seen.
                v1.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animation?) {}

            override fun onAnimationRepeat(animation: Animation?) {}
        })

    }

    private fun closeAnimation(v1: View) {

        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            0.0f, Animation.RELATIVE_TO_SELF,
            1.0f, Animation.RELATIVE_TO_SELF,
            0.0f, Animation.RELATIVE_TO_SELF,
            0.0f
        )
        animation.duration = durationTime
        v1.startAnimation(animation)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationRepeat(animation: Animation?) {}

            // Hidden only at the end, so the view keeps its layout space while sliding out.
            override fun onAnimationEnd(animation: Animation?) {
                v1.visibility = View.GONE
            }
        })

    }

}
