/*
 * Adapts a list of ProductCategory entries for an AdapterView, drawing each one as a mood_card
 * with a title, description, gradient and a Glide-loaded image. getItem and getItemId read the
 * same index of the list, and the item id is the category's id. A tap is routed by category key:
 * MENU and PRATOSDODIA open a category list fragment, and every other key opens a filtered list
 * fragment.
 */
package pt.aldalor.apic.lists

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.backend.database.tables.ProductCategory

class CategoryListAdapter(
    private val context: Context,
    private val dataSource: List<ProductCategory>) : BaseAdapter() {

    override fun getItem(position: Int): Any {
        return dataSource[position]
    }

    override fun getItemId(position: Int): Long {
        return dataSource[position].id.toLong()
    }

    override fun getCount(): Int {
        return dataSource.size
    }

    /**
     * Inflates a new mood_card on every call with no parent root. As a result, convertView is not
     * reused and the root's layout attributes are not applied against the parent.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Get view for row item
        val inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var rowView = inflater.inflate(R.layout.mood_card, null)

        val name = rowView.findViewById<TextView>(R.id.tag_name)
        val subtitle = rowView.findViewById<TextView>(R.id.tag_name_subtitle)
        val image = rowView.findViewById<ImageView>(R.id.tag_image)
        val gradientLayout = rowView.findViewById<View>(R.id.gradient)
        val moodLayout = rowView.findViewById(R.id.mood_container) as LinearLayout

        name.text = dataSource[position].title
        subtitle.text = dataSource[position].description
        gradientLayout.setBackgroundResource(R.drawable.detailview_gradient)

        val options = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.image_not_found)

        val imgUrl = dataSource[position].image.url

        // The image load is skipped when the layout has no tag_image view.
        if (image != null) {
            Glide.with(context)
                .load(imgUrl)
                .apply(options)
                .into(image)
        }

        moodLayout.setOnClickListener {
            // Only these two keys pass the key along; all other categories are opened by title and
            // id alone.
            if(dataSource[position].key != "MENU" && dataSource[position].key != "PRATOSDODIA") {
                Utils.startFilteredListFragment(App.instance.mainActivity, dataSource[position].title, dataSource[position].id)
            } else {
                Utils.startCategoryListFragment(App.instance.mainActivity, dataSource[position].title, dataSource[position].key, dataSource[position].id)
            }
        }

        return rowView
    }
}
