/*
 * Shows the user's notification history. onCreateView builds the navigation bar from the
 * INFO_THEME argument, then sets up the list with a layout, a divider and swipe-to-delete. It then
 * asks the back office for the history, and a list response replaces the adapter's contents.
 * Swiping a row reports that notification as read to the back office and removes it from the local
 * list.
 */
package pt.aldalor.apic.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener

class NotificationsHistory : Fragment() {

    /**
     * The adapter is created with the fragment, so if the view is rebuilt the same adapter and its
     * items are attached again.
     */
    private val simpleAdapter = HistoryAdapter(ArrayList())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no container, no view is built and no history request is sent.
        if (container == null) return null

        val view = inflater.inflate(R.layout.notifications_history, container, false)

        // ### Navigation bar with the given theme
        val theme = arguments!!.getString("INFO_THEME") ?: ""
        Utils.navigationBar(view, theme, activity!!)

        // ### List layout
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(activity!!)

        // ### Notifications list
        recyclerView.adapter = simpleAdapter

        // Divider list_item
        recyclerView.addItemDecoration(DividerItemDecoration(activity!!, DividerItemDecoration.VERTICAL))

        // Swipe to delete
        val swipeHandler = object : SwipeToDeleteCallback(activity!!) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val adapter = recyclerView.adapter as HistoryAdapter
                // The item's id is read and reported before removeAt. After the removal, this
                // position would point at the next item.
                App.instance.backOffice.postNotificationReadReport(intArrayOf(adapter.getItem(viewHolder.adapterPosition).notificationId))
                adapter.removeAt(viewHolder.adapterPosition)
            }
        }
        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(recyclerView)

        // ### Get from back office
        App.instance.backOffice.getNotificationHistory(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // A null or non-list response is ignored, and the list keeps its current rows.
                if (response != null && response is List<*>) {
                    val notificationList = response as List<APIInterface.NotificationObj>
                    val adapter = recyclerView.adapter as HistoryAdapter
                    adapter.setItems(notificationList)
                }
            }
        })

        return view
    }
}
