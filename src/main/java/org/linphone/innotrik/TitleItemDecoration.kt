/*
 * Draws a grey header band above each contact whose firstSpell differs from the previous
 * contact's. It reads the contact list it is given at draw time. getItemOffsets makes room above
 * those rows and onDraw paints the header into that gap, so the list must be in the same order as
 * the adapter's rows.
 */
package org.linphone.innotrik

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View
import org.linphone.db.Contact

/**
 * A letter header (the contact's firstSpell) above the first row of each letter group.
 */
class TitleItemDecoration(context: Context, private val contacts: List<Contact>) : RecyclerView.ItemDecoration() {

    private val density = context.resources.displayMetrics.density
    /**
     * 24 dp; for example, 48 px at a density of 2.0.
     */
    private val titleHeight = (24 * density).toInt()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Positions outside the list, such as RecyclerView.NO_POSITION (-1) for a row being removed,
     * get no header.
     */
    private fun hasTitle(position: Int) = position in contacts.indices &&
            (position == 0 || contacts[position].firstSpell != contacts[position - 1].firstSpell)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Reserves titleHeight above a row that starts a group and nothing above the others.
        outRect.set(0, if (hasTitle(parent.getChildAdapterPosition(view))) titleHeight else 0, 0, 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Only rows on screen are visited, so only visible headers are drawn.
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (!hasTitle(position)) continue
            val bottom = child.top.toFloat()
            paint.color = Color.LTGRAY
            // The band fills the reserved gap, from titleHeight above the child's top down to that
            // top, between the list's side paddings.
            c.drawRect(parent.paddingLeft.toFloat(), bottom - titleHeight, (parent.width - parent.paddingRight).toFloat(), bottom, paint)
            paint.color = Color.DKGRAY
            paint.textSize = 14 * density
            // The baseline is a third of the header height above the row. With a 48 px header, the
            // text sits 16 px above the row and 16 dp in from the left padding.
            c.drawText(contacts[position].firstSpell, parent.paddingLeft + 16 * density, bottom - titleHeight / 3f, paint)
        }
    }
}
