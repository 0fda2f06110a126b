/*
 * Shows cart entries as rows, each pair holding a quantity and a Product, with a line total
 * computed from the two. Tapping a row closes the given dialog and opens the product's detail
 * view.
 */
package pt.aldalor.apic.lists

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.Pair
import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.backend.database.tables.Product

class CarrinhoAdapter(
    private var myDataset: MutableList<Pair<Int, Product>>,
    private var alert: AlertDialog
) :
    RecyclerView.Adapter<CarrinhoAdapter.MyViewHolder>() {

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        val product_n = view.findViewById<TextView>(R.id.product_n)
        val product_name = view.findViewById<TextView>(R.id.product_name)
        val product_total_price = view.findViewById<TextView>(R.id.product_total_price)
        val container = view.findViewById<RelativeLayout>(R.id.orders)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.order_item, parent, false) as RelativeLayout

        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val order = myDataset[position]

        holder.product_n.text = order.first.toString()
        holder.product_name.text = order.second.name
        // The total is quantity times unit price, followed by a euro sign, with no number
        // formatting. Quantity 3 at price 4 gives the product 12 before the €, written in the
        // default string form of the price's type.
        holder.product_total_price.text = "${order.first * order.second.price}€"

        holder.container.setOnClickListener {
            // The dialog is dismissed first; then the detail view is started on the main activity,
            // with the product and its name as the title.
            alert.dismiss()
            Utils.startDetailFragment(App.instance.mainActivity, order.second, order.second.name)
        }
    }

    override fun getItemCount() = myDataset.size
}
