/*
 * Draws a row of dots over the bottom of a RecyclerView, one per adapter item, with the dot for
 * the first completely visible item drawn again in the active colour on top. The two paints are
 * set up once in init from the constructor colours. onDrawOver recomputes every position on each
 * draw from the adapter count and the parent's size, so the dots follow changes in both.
 */
package pt.aldalor.apic.lists.small_rows_list

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max

class RecyclerViewDotIndicatorDecoration(
    val radius: Int,
    val indicatorHeight: Int,
    val indicatorItemPadding: Int,
    val colorInactive: Int,
    val colorActive: Int
) :
    RecyclerView.ItemDecoration() {
    private var inactivePaint = Paint()
    private var activePaint = Paint()

    init {
        // The stroke width is one density-independent pixel, converted to pixels with the system
        // display density.
        val strokeWidth = Resources.getSystem().displayMetrics.density * 1
        inactivePaint.strokeCap = Paint.Cap.ROUND
        inactivePaint.strokeWidth = strokeWidth
        inactivePaint.style = Paint.Style.FILL
        inactivePaint.isAntiAlias = true
        inactivePaint.color = colorInactive
        activePaint.strokeCap = Paint.Cap.ROUND
        activePaint.strokeWidth = strokeWidth
        activePaint.style = Paint.Style.FILL
        activePaint.isAntiAlias = true
        activePaint.color = colorActive
    }



    /**
     * Requires a LinearLayoutManager: any other manager fails the cast, and a missing one fails
     * the forced unwrap. With no adapter nothing is drawn.
     */
    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        val adapter = parent.adapter

        if (adapter != null) {
            val itemCount = adapter.itemCount

            // center horizontally, calculate width and subtract half from center
            val totalLength = (radius * 2 * itemCount).toFloat()
            val paddingBetweenItems = max(0, itemCount - 1) * indicatorItemPadding
            val indicatorTotalWidth = totalLength + paddingBetweenItems
            // For example, radius 4, padding 8, 3 items and a 100-pixel-wide parent give a total
            // width of 24 + 16 = 40 and a start of 30, so the dot centres fall at 34, 50 and 66.
            val indicatorStartX = (parent.width - indicatorTotalWidth) / 2f

            // center vertically in the allotted space
            val indicatorPosY = parent.height - indicatorHeight / 2f

            drawInactiveDots(c, indicatorStartX, indicatorPosY, itemCount)
            val layoutManager = (parent.layoutManager as LinearLayoutManager?)
            val activePosition =
                layoutManager!!.findFirstCompletelyVisibleItemPosition()
            // When no item is completely visible, for example when every visible item is partly
            // cut off, only the inactive dots are drawn.
            if (activePosition == RecyclerView.NO_POSITION) {
                return
            }

            // find the view of the active position
            val activeChild = (parent.layoutManager as LinearLayoutManager?)!!
                .findViewByPosition(activePosition)

            // draw the active position
            if (activeChild != null)
                drawActiveDot(c, indicatorStartX, indicatorPosY, activePosition)
        }

    }

    /** Draws an inactive dot for every item.  */
    private fun drawInactiveDots(
        c: Canvas,
        indicatorStartX: Float,
        indicatorPosY: Float,
        itemCount: Int
    ) {
        // width of item indicator including padding
        val itemWidth = radius * 2 + indicatorItemPadding
        var start = indicatorStartX + radius
        for (i in 0 until itemCount) {
            c.drawCircle(start, indicatorPosY, radius.toFloat(), inactivePaint)
            start += itemWidth
        }
    }

    /** Method drawing for the selected dot indicator  */
    private fun drawActiveDot(
        c: Canvas,
        indicatorStartX: Float,
        indicatorPosY: Float,
        highlightPosition: Int
    ) {
        // Uses the same spacing as drawInactiveDots, so the active dot lands exactly over the
        // inactive dot at highlightPosition.
        val activeStart = indicatorStartX + radius + (radius * 2 + indicatorItemPadding) * highlightPosition
        c.drawCircle(activeStart, indicatorPosY, radius.toFloat(), activePaint)
    }
}
