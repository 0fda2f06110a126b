/*
 * ItemTouchHelper calls onChildDraw on each frame of a swipe with the row's offset dX. The method
 * paints the red strip and the icon first, then hands over to super, which moves the row. Both
 * drawables are made once, and their bounds are set again on every call.
 */
package pt.aldalor.apic.notifications

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Swipe a row left or right to delete it; the subclass says what deleting means in onSwiped. Rows
 * cannot be dragged. While a row slides, the uncovered side is painted red with a delete icon.
 */
abstract class SwipeToDeleteCallback(context: Context) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    private val background = ColorDrawable(Color.RED)
    private val deleteIcon = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_delete)!!

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return false
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val row = viewHolder.itemView
        // The same margin centres the icon vertically and sets its gap from the row's edge: a 120
        // px row with a 48 px icon gives 36, so the icon spans top+36 to top+84.
        val margin = (row.height - deleteIcon.intrinsicHeight) / 2
        val top = row.top + margin
        val bottom = top + deleteIcon.intrinsicHeight
        // A positive dX is a swipe to the right, so the strip grows from the left edge by dX
        // pixels.
        if (dX > 0) {
            background.setBounds(row.left, row.top, row.left + dX.toInt(), row.bottom)
            deleteIcon.setBounds(row.left + margin, top, row.left + margin + deleteIcon.intrinsicWidth, bottom)
        } else {
            // Here dX is negative: with right 1080 and dX -200, the strip runs from 880 to 1080.
            background.setBounds(row.right + dX.toInt(), row.top, row.right, row.bottom)
            deleteIcon.setBounds(row.right - margin - deleteIcon.intrinsicWidth, top, row.right - margin, bottom)
        }
        // At dX 0 the else branch has set bounds, but nothing is drawn.
        if (dX != 0f) {
            background.draw(c)
            deleteIcon.draw(c)
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
