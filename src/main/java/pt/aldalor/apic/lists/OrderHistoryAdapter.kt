/*
 * Lists past Order records as rows showing the creation date, the last update, the delivery method
 * and the total. Tapping a row dismisses the dialog passed in as alert and then opens the detail
 * dialog for that order.
 */
package pt.aldalor.apic.lists

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.lists.small_rows_list.CreateOrderHistoryDetailDialog
import pt.aldalor.backend.database.tables.Order

class OrderHistoryAdapter(private var myDataset: List<Order>, private var alert: AlertDialog) : RecyclerView.Adapter<OrderHistoryAdapter.MyViewHolder>() {

    class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val orderhistory_date = view.findViewById<TextView>(R.id.orderhistory_date)
        val orderhistory_lastupdate = view.findViewById<TextView>(R.id.orderhistory_lastupdate)
        val orderhistory_deliverymethod = view.findViewById<TextView>(R.id.orderhistory_deliverymethod)
        val orderhistory_total = view.findViewById<TextView>(R.id.orderhistory_total)
        val order_container = view.findViewById<RelativeLayout>(R.id.orders)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.orderhistory_item, parent, false) as RelativeLayout

        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return myDataset.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = myDataset[position]
        holder.orderhistory_date.text = item.createdAt
        holder.orderhistory_lastupdate.text = item.lastUpdateAt
        // A deliveryMethod of 0 shows the delivery_domicilio string; any other value shows
        // delivery_balcao.
        holder.orderhistory_deliverymethod.text = if(item.deliveryMethod == 0) App.instance.mainActivity.resources.getString(R.string.delivery_domicilio) else App.instance.mainActivity.resources.getString(R.string.delivery_balcao)
        // The total is converted to Float before printing, so a total of 12 shows as "12.0€".
        holder.orderhistory_total.text = item.total.toFloat().toString() + "€"

        holder.order_container.setOnClickListener {

            // The list dialog is closed first, and then CreateOrderHistoryDetailDialog is built
            // for the order at the bound position.
            alert.dismiss()
            CreateOrderHistoryDetailDialog(myDataset[position])
        }
    }
}
