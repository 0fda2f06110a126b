package pt.aldalor.apic._libraries

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Pull to refresh that starts only when the list it serves is scrolled to the top; that list need not be its
 * direct child.
 */
class SwipeRefreshCustom @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwipeRefreshLayout(context, attrs) {

    private var scrollableView: View? = null

    fun setMyScrollableView(view: View) {
        scrollableView = view
    }

    override fun canChildScrollUp(): Boolean {
        return scrollableView?.canScrollVertically(-1) ?: super.canChildScrollUp()
    }
}
