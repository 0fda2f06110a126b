/*
 * Fills a RecyclerView inside an AlertDialog with Address records, one row each. A row shows the
 * friendly name, street, postal code and city, plus a primary marker and an out-of-range notice
 * when they apply. Tapping a row stores that address as the main activity's selectedAddress and
 * then dismisses the dialog passed to the constructor, so the adapter works as a picker; it never
 * creates or shows the dialog itself.
 */
package pt.aldalor.apic.lists

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.backend.database.tables.Address

class AddressAdapter(
    private var myDataset: MutableList<Address>,
    private var alert: AlertDialog
) :
    RecyclerView.Adapter<AddressAdapter.MyViewHolder>() {

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        // Your holder should contain a member variable
        // for any view that will be set as you render a column
        val address_id = view.findViewById<TextView>(R.id.address_id)
        val address_street = view.findViewById<TextView>(R.id.address_street)
        val address_postal_code = view.findViewById<TextView>(R.id.address_postal_code)
        val address_district = view.findViewById<TextView>(R.id.address_district)
        val primaryCheckmark = view.findViewById<ImageView>(R.id.primary_address_checkmark)
        val address_container = view.findViewById<RelativeLayout>(R.id.address_container)
        val outofrange = view.findViewById<TextView>(R.id.address_out_of_range)
        val primary_address_label = view.findViewById<TextView>(R.id.primary_address_label)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // The cast requires the root of address_item to be a LinearLayout; otherwise it throws
        // ClassCastException.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.address_item, parent, false) as LinearLayout

        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val address = myDataset[position]

        holder.address_id.text = address.friendlyName
        holder.address_street.text = address.streetAddress
        holder.address_postal_code.text = address.postalCode
        holder.address_district.text = address.city

        // Both branches set visibility because holders are recycled. Setting it in only one branch
        // would leave a previous row's checkmark or label on screen.
        if (address.isPrimary) {
            holder.primaryCheckmark.visibility = View.VISIBLE
            holder.primary_address_label.visibility = View.VISIBLE
        } else {
            holder.primaryCheckmark.visibility = View.GONE
            holder.primary_address_label.visibility = View.GONE
        }

        // The same reset applies to the out-of-range notice, whose state comes from
        // isDeliveryOutOfRange on the address.
        if (address.isDeliveryOutOfRange()) {
            holder.outofrange.visibility = View.VISIBLE
        } else {
            holder.outofrange.visibility = View.GONE
        }

        // The listener captures the Address object itself rather than the position, so the
        // selection is always the address bound to this row.
        holder.address_container.setOnClickListener {
            App.instance.mainActivity.selectedAddress = address
            alert.dismiss()
        }
    }

    override fun getItemCount() = myDataset.size
}
