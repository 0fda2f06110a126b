/*
 * Supplies two RecyclerView item decorations that space out card lists, one for vertical lists and
 * one for horizontal lists. Each reads its regular gap from the main activity's resources once,
 * when it is created, so App.instance.mainActivity must already be set by then. For each item,
 * getItemOffsets uses the item's adapter position to choose between that regular gap and the wider
 * horizontal_margin at the ends of the list.
 */
package pt.aldalor.apic.lists.small_rows_list

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import pt.aldalor.apic.App
import pt.aldalor.apic.R

class CardViewUtils {
    companion object
    {
        class TopDownCardList : RecyclerView.ItemDecoration()
        {
            private val spaceHeight: Int
            init {
                spaceHeight =
                    App.instance.mainActivity.resources.getDimension(R.dimen.cardview_vertical_margin)
                        .toInt()
            }

            /**
             * Only the bottom edge gets space, so cards stack with a gap between rows.
             */
            override fun getItemOffsets(
                outRect: Rect,
                v: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                outRect.left =
                    0
                outRect.top = 0
                outRect.right = 0
                // The last item (position 4 of 5, for example) gets horizontal_margin below it
                // instead of spaceHeight, which ends the list with a wider gap.
                outRect.bottom =
                    if (parent.getChildAdapterPosition(v) == state.itemCount - 1) App.instance.mainActivity.resources.getDimension(
                        R.dimen.horizontal_margin
                    ).toInt() else spaceHeight
            }
        }

        class LeftRightCardList : RecyclerView.ItemDecoration()
        {
            private val spaceWidth: Int
            init {
                spaceWidth =
                    App.instance.mainActivity.resources.getDimension(R.dimen.cardview_right_margin)
                        .toInt()
            }

            override fun getItemOffsets(
                outRect: Rect,
                v: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Only position 0 gets a leading gap. Every later card relies on the right gap of
                // the card before it.
                outRect.left =
                    if (parent.getChildAdapterPosition(v)
                        == 0
                    ) App.instance.mainActivity.resources.getDimension(R.dimen.horizontal_margin)
                        .toInt() else 0
                // The last card gets horizontal_margin on its right, and every other card gets
                // spaceWidth. With a single item, position 0 gets horizontal_margin on both sides.
                outRect.right = if (parent.getChildAdapterPosition(v) == state.itemCount - 1) App.instance.mainActivity.resources.getDimension(
                    R.dimen.horizontal_margin
                ).toInt() else spaceWidth
                outRect.top = 0
                outRect.bottom = 0
            }
        }
    }
}
