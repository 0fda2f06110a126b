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
import pt.aldalor.apic.lists.OrderHistoryProductAdapter
import pt.aldalor.apic.main_menu.More
import pt.aldalor.backend.database.tables.Order

// Dialog showing the products, notes and prices of a single past order
class CreateOrderHistoryDetailDialog(val order: Order) {
    /**
     * Building this object creates and shows the dialog at once; nothing needs to be called
     * afterwards.
     */
    init {
        val mainActivity = App.instance.mainActivity
        val li = mainActivity.getLayoutInflater()
        val alertView = li.inflate(R.layout.orderhistorydetail_layout, null)
        val builder =
            AlertDialog.Builder(App.instance.mainActivity)
        builder.setView(alertView)
        val alertDialog = builder.create()
        alertView.findViewById<ImageView>(R.id.close_btn)
            .setOnClickListener(View.OnClickListener { unused ->
                alertDialog.dismiss()
            })
        val llm1 = LinearLayoutManager(mainActivity)
        val llm2 = LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false)
        val recyclerAdapter =
            OrderHistoryProductAdapter(order.products, alertDialog)
        val itemList = alertView.findViewById<RecyclerView>(R.id.order_container)!!
        itemList.setHasFixedSize(true)
        itemList.setLayoutManager(llm1)
        itemList.setAdapter(recyclerAdapter)
        itemList.isNestedScrollingEnabled = false
        // This replaces llm1 set above, so the list uses the vertical, non-reversed llm2.
        itemList.layoutManager = llm2
        itemList.addItemDecoration(
            DividerItemDecoration(
                App.instance.mainActivity,
                DividerItemDecoration.VERTICAL
            )
        )

        // Show the subtotal, delivery fee and total prices
        val subtotalText = alertView.findViewById<TextView>(R.id.subtotal_price)
        // The subtotal is the total minus the delivery fee, e.g. 12.5 - 2.5 shows "10.0€", taken
        // in decimals so 17.3 - 2.5 shows "14.8€"; abs keeps it non-negative if the fee exceeds
        // the total.
        val subtotalTotal = (order.total.toBigDecimal() - order.deliveryFee.toBigDecimal()).abs()
        subtotalText.setText(subtotalTotal.toString() + "€")
        val deliveryPrice = alertView.findViewById<TextView>(R.id.delivery_fee_price)
        deliveryPrice.setText(order.deliveryFee.toString() + "€")
        val textViewFinal = alertView.findViewById<TextView>(R.id.total_price)
        textViewFinal.setText(
            java.lang.String.valueOf(
                order.total.toFloat()
            ) + "€"
        )
        // An empty notes string shows "N/A" instead of a blank field.
        val additionalNotes = if (order.notes == "") "N/A" else order.notes
        (alertView.findViewById<View>(R.id.additional_notes) as TextView).text = additionalNotes


        //Dialog Stuff
        val displayMetrics = DisplayMetrics()
        App.instance.mainActivity.windowManager
            .defaultDisplay.getMetrics(displayMetrics)
        val window = alertDialog.window
        // Reopen the order history list when the detail view is closed
        alertDialog.setOnDismissListener {
            // Any dismissal, including the close button, opens a fresh history dialog built from
            // More.orderHistory.
            CreateOrderHistoryDialog(More.orderHistory)
        }
        alertDialog.show()
        // The dialog is sized to 90% of the screen each way, e.g. 1080x2400 gives 972x2160. Set
        // once shown, since showing lays the window out at its content's size.
        window!!.setLayout(
            (displayMetrics.widthPixels * 0.9).toInt(),
            (displayMetrics.heightPixels * 0.90).toInt()
        )
    }
}
