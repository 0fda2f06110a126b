/*
 * Builds and shows a dialog listing past orders from the constructor alone, so creating an
 * instance is what opens it. The detail dialog's dismiss listener creates a new instance this way
 * to reopen the list. An empty list swaps the list for a notice; otherwise the orders and the
 * dialog go to an OrderHistoryAdapter. After showing, the window is resized from screen metrics
 * read beforehand.
 */
package pt.aldalor.apic.lists.small_rows_list

import android.app.AlertDialog
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.lists.OrderHistoryAdapter
import pt.aldalor.backend.database.tables.Order

class CreateOrderHistoryDialog(val orderHistoryList: List<Order>){
    init {
        val mainActivity = App.instance.mainActivity
        val li = mainActivity.getLayoutInflater()
        val alertView = li.inflate(R.layout.orderhistory_layout, null)
        val builder =
            AlertDialog.Builder(App.instance.mainActivity)
        builder.setView(alertView)
        val alertDialog = builder.create()
        alertView.findViewById<ImageView>(R.id.close_btn)
            .setOnClickListener(View.OnClickListener { unused ->
                alertDialog.dismiss()
            })
        // With no orders, the empty_history text is shown and the container is set to GONE so it
        // takes no space; no adapter is attached.
        if (orderHistoryList.isEmpty()) {
            (alertView.findViewById<View>(R.id.empty_history) as TextView).visibility = View.VISIBLE
            (alertView.findViewById<View>(R.id.order_container) as RecyclerView).visibility = View.GONE
        } else {
            val llm1 = LinearLayoutManager(mainActivity)
            val llm2 = LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false)
            val recyclerAdapter = OrderHistoryAdapter(orderHistoryList, alertDialog)
            val itemList = alertView.findViewById<RecyclerView>(R.id.order_container)!!
            itemList.setHasFixedSize(true)
            itemList.setLayoutManager(llm1)
            itemList.setAdapter(recyclerAdapter)
            itemList.isNestedScrollingEnabled = false
            // This replaces llm1; both are vertical and not reversed, so the rows lay out the same
            // either way.
            itemList.layoutManager = llm2
            itemList.addItemDecoration(
                DividerItemDecoration(
                    App.instance.mainActivity,
                    DividerItemDecoration.VERTICAL
                )
            )
        }

        //Dialog Stuff
        val displayMetrics = DisplayMetrics()
        App.instance.mainActivity.windowManager
            .defaultDisplay.getMetrics(displayMetrics)
        val window = alertDialog.window
        // Shown first, since showing lays the window out at its content's size.
        alertDialog.show()
        // Takes 90% of the screen each way, truncated by toInt, e.g. 1081 wide gives 972.9, so
        // 972.
        window!!.setLayout(
            (displayMetrics.widthPixels * 0.9).toInt(),
            (displayMetrics.heightPixels * 0.90).toInt()
        )
    }
}
