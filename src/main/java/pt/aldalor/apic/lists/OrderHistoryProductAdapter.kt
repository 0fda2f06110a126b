/*
 * Lists the products of an order as rows showing quantity, name and line total; the adapter sets
 * no click listeners.
 */
package pt.aldalor.apic.lists

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import pt.aldalor.apic.R
import pt.aldalor.backend.database.tables.Product

class OrderHistoryProductAdapter(private var myDataset: List<Product>, private var alert: AlertDialog) : RecyclerView.Adapter<OrderHistoryProductAdapter.MyViewHolder>() {

    class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * product_n shows the item's quantity, not its position in the list.
         */
        val product_n = view.findViewById<TextView>(R.id.product_n)
        val product_name = view.findViewById<TextView>(R.id.product_name)
        val product_total_price = view.findViewById<TextView>(R.id.product_total_price)
        val container = view.findViewById<RelativeLayout>(R.id.orders)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.order_item, parent, false) as RelativeLayout

        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return myDataset.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val item = myDataset[position]
        holder.product_n.text = item.quantity.toString()
        holder.product_name.text = item.name
        // The line total is quantity times price, computed at bind time. For example, quantity 3
        // and price 2 multiply to 6 before the euro sign is appended, and nothing rounds the
        // result.
        holder.product_total_price.text = (item.quantity * item.price).toString() + "€"
    }
}
