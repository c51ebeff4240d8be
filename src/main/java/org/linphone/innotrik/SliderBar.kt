/*
 * A custom view that draws 27 index labels evenly down its height and turns touch positions into
 * one of those labels. Down and move events report a label only when it differs from the last one
 * reported. Up or cancel reports the end of the gesture and clears that memory.
 */
package org.linphone.innotrik

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * The vertical letter index beside the contact list ("#" then A to Z, the order PinyinComparator
 * sorts in). Reports the letter under the finger and when the finger lifts.
 */
class SliderBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * 27 entries: index 0 is "#" and indices 1 to 26 are A to Z.
     */
    private val letters = listOf("#") + ('A'..'Z').map { it.toString() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var listener: OnIndexChangeListener? = null
    /**
     * -1 means no label has been reported yet, so the first touch always reports one.
     */
    private var current = -1

    fun setOnIndexChangeListener(listener: OnIndexChangeListener) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Each label gets an equal slice of the height. For example, a height of 540 gives cells
        // of 20 px and text of 14 px.
        val cell = height.toFloat() / letters.size
        paint.color = Color.GRAY
        paint.textSize = cell * 0.7f
        paint.textAlign = Paint.Align.CENTER
        // Text is centred horizontally, with the baseline at 0.8 of each cell, so "A" (index 1)
        // sits at y = 36 in that example.
        letters.forEachIndexed { i, letter -> canvas.drawText(letter, width / 2f, cell * (i + 0.8f), paint) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Maps y to a cell. With a height of 540, y = 100 gives 100 / 540 × 27 = 5, which
                // is "E". Touches above or below the view are clamped to "#" or "Z".
                val index = (event.y / height * letters.size).toInt().coerceIn(0, letters.size - 1)
                if (index != current) {
                    current = index
                    listener?.onIndexChange(letters[index])
                }
            }
            // Resetting current means the next touch reports its label again, even if it is the
            // same one.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                current = -1
                listener?.onFinish()
            }
        }
        // Returning true consumes the down event, which lets the view receive the move and up
        // events that follow.
        return true
    }
}
