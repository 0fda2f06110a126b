/*
 * Shows a list of items as rows, choosing the row adapter by the theme string and, for one theme,
 * adding a search box that filters rows by title. The items, theme and subcategory are set on a
 * fresh instance by newInstance, written to the bundle in onSaveInstanceState and read back in
 * onCreateView, so onCreateView must run before the adapter exists. onActivityCreated then sets
 * the divider style per theme. A row tap hides the keyboard, then opens either a web view with the
 * item's link or a detail fragment through whichever host activity is present.
 */
package pt.aldalor.apic.lists.small_rows_list

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import java.sql.SQLException
import java.text.Collator
import java.text.Normalizer
import java.util.ArrayList
import java.util.regex.Pattern

import pt.aldalor.apic.BuildConfig
import pt.aldalor.apic.ChildEventMainActivity
import pt.aldalor.apic.MainActivity
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic.WebviewSimple
import pt.aldalor.apic.calendar.CalendarDetailFragment
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item

/**
 * The fragment's listView is only usable after onCreateView has returned a view, which is why
 * divider setup waits for onActivityCreated.
 */
class ListFragment : androidx.fragment.app.ListFragment() {
    /**
     * Holds the rows passed to the adapters; onCreateView replaces a null value with an empty
     * list, so the adapters never get null.
     */
    private var items: List<*>? = null
    /**
     * Selects the adapter, the divider style, whether search is shown and where a tap leads; when
     * it is null no adapter is set at all.
     */
    private var theme: String? = null
    /**
     * Non-null only when the search box was shown, and onListItemClick uses that to decide whether
     * to hide the keyboard.
     */
    private var editText: EditText? = null
    var subcategory: String? = null

    private fun setArrayItemInfo(itemInfo: ArrayList<*>?) {
        items = itemInfo
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Items, theme and subtitle category are stored so onCreateView can read them back after
        // recreation.
        outState.putParcelableArrayList("ITEMS", items as java.util.ArrayList<out Parcelable?>?)
        outState.putString("THEME", theme)
        outState.putString("SUBCATEGORY", subcategory)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without a parent container no view is inflated and nothing is restored.
        if (null == container) return null
        val view = inflater.inflate(R.layout.listview, container, false)
        // Saved state takes precedence over the fields set by newInstance, since those fields are
        // not kept across recreation.
        if (savedInstanceState != null) {
            items = savedInstanceState.getParcelableArrayList<Parcelable>("ITEMS")
            theme = savedInstanceState.getString("THEME")
            subcategory = savedInstanceState.getString("SUBCATEGORY")
        }
        if (items == null) {
            items = ArrayList<Any?>()
        }
        Log.d("LISTA","SIze: " + items!!.size)
        if (theme != null) {
            // Every theme other than the highlights label gets ItemsAdapter, the only adapter with
            // a filter.
            listAdapter = if (theme == getString(R.string.highlights_label)) {
                HighlightsAdapter(activity!!, items!!)
            } else {
                ItemsAdapter(activity!!, items!!)
            }
        }
        val searchLayout =
            view.findViewById<LinearLayout>(R.id.search_layout)
        // The search box appears only when the build flag is on and the theme is exactly
        // "Contactos"; otherwise the layout is hidden.
        if (BuildConfig.SEARCH_LISTVIEW_ACTIVE && theme == "Contactos") {
            searchLayout.visibility = View.VISIBLE
            editText = view.findViewById(R.id.inputSearch)
            editText!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    charSequence: CharSequence,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }

                // Filtering runs on each keystroke. The cast to ItemsAdapter relies on the theme
                // not being the highlights label, which is the case whenever ItemsAdapter was
                // chosen above.
                override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                    (listView.adapter as ItemsAdapter).filter.filter(charSequence.toString())
                }

                override fun afterTextChanged(editable: Editable) {}
            })
        } else {
            searchLayout.visibility = View.GONE
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // "Classificação" keeps the default divider drawable at 5dp. "Oradores" uses a transparent
        // 5dp gap. The highlights theme keeps the list's default divider, and every other theme
        // gets no divider. These run before super.
        if (theme == "Classificação") {
            listView.dividerHeight = Utils.dpToPx(5, activity)
        } else if (theme == "Oradores") {
            listView.divider = ColorDrawable(Color.TRANSPARENT)
            listView.dividerHeight = Utils.dpToPx(5, activity)
        } else if (theme != getString(R.string.highlights_label)) {
            //No divider
            listView.dividerHeight = 0
        }
        listView.isScrollContainer = false
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Each adapter item must be an Item, or the cast below throws.
     */
    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        // The keyboard is hidden only when a search box exists, using its window token.
        if (editText != null) {
            val imm =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(editText!!.windowToken, 0)
        }
        val args = Bundle()
        val item =
            listView.adapter.getItem(position) as Item
        args.putInt("id", item.id)
        args.putString("theme", theme)
        val destiny: Array<String> = BuildConfig.THEMES_ARRAY_NOT_PARSED
        val childEventDestiny: Array<String> = BuildConfig.CHILD_EVENT_THEMES_ARRAY_NOT_PARSED
        // Both comparisons run, because `or` does not short-circuit. The index reads need at least
        // four entries in the first array and five in the second.
        if (theme.equals(destiny[3]) or theme.equals(childEventDestiny[4])) {
            val webArgs = Bundle()
            webArgs.putString("URL", item.link)
            val webviewSimpleFragment = WebviewSimple()
            webviewSimpleFragment.arguments = webArgs
            // The web view goes through MainActivity only for the first theme. Otherwise the host
            // is cast to ChildEventMainActivity, which throws if it is any other type.
            if (theme.equals(destiny[3])) {
                (activity as MainActivity?)!!.performTransaction(webviewSimpleFragment)
            } else {
                (activity as ChildEventMainActivity?)!!.performTransaction(webviewSimpleFragment)
            }
        } else {
            // Calendar items open the calendar detail, and all other items open the info detail.
            // Both receive the id and theme in args.
            val fragment: DetailFragment = if (item is CalendarItem) {
                CalendarDetailFragment()
            } else {
                InfoDetailFragment()
            }
            fragment.arguments = args
            // If the host is neither activity type, the detail fragment is created but never
            // shown.
            if (activity is MainActivity) {
                (activity as MainActivity?)!!.performTransaction(fragment)
            } else if (activity is ChildEventMainActivity) {
                (activity as ChildEventMainActivity?)!!.performTransaction(fragment)
            }
        }
    }

    private fun setSubCategory(subcategory: String?) {
        this.subcategory = subcategory
    }

    /**
     * Keeps the full list in itemsAdaptor and the rows currently shown in itemsAdaptorFiltered.
     * The filter only ever replaces the latter.
     */
    inner class ItemsAdapter(
        private val context: Context,
        private val itemsAdaptor: List<*>
    ) : BaseAdapter(), Filterable {
        /**
         * Starts as the full list, so every row shows before any search.
         */
        private var itemsAdaptorFiltered: List<*>? = itemsAdaptor
        private var directoryFilter: DirectoryFilter? = null

        override fun getCount(): Int {
            return itemsAdaptorFiltered?.size ?: 0
        }

        override fun getItem(position: Int): Any? {
            return itemsAdaptorFiltered?.get(position)
        }

        /**
         * Creates the filter once and reuses it, so every keystroke goes through the same
         * DirectoryFilter.
         */
        override fun getFilter(): Filter {
            if (directoryFilter == null) {
                directoryFilter = DirectoryFilter()
            }
            return directoryFilter!!
        }

        /**
         * Builds the filter eagerly when the adapter is created.
         */
        init {
            this.getFilter()
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.listview_item, parent, false)
            }
            // Rows alternate backgrounds. For example, positions 0 and 2 get the translucent
            // primary color, and positions 1 and 3 get white.
            when (position % 2) {
                1 -> {
                    view!!.setBackgroundColor(Color.WHITE)
                }
                else -> {
                    view!!.setBackgroundColor(resources.getColor(R.color.colorPrimary_transp_2))
                }
            }
            // Every row here must be an InfoItem, because the title, category and stored options
            // are read from that type.
            val item = getItem(position) as Item
            //insert image to the left
            val info = item as InfoItem
            // Rows in the "Oradores" category pass true as the last image flag, and all others
            // pass false. A database error while loading the image is only printed, and the row
            // still renders.
            if (info.category == "Oradores") {
                try {
                    Utils.fillImageView(
                        this@ListFragment,
                        view.findViewById<View>(R.id.image) as ImageView,
                        item,
                        false,
                        false,
                        true
                    )
                } catch (e: SQLException) {
                    e.printStackTrace()
                }
            } else {
                try {
                    Utils.fillImageView(
                        this@ListFragment,
                        view.findViewById<View>(R.id.image) as ImageView,
                        item,
                        false,
                        false,
                        false
                    )
                } catch (e: SQLException) {
                    e.printStackTrace()
                }
            }
            val title =
                view.findViewById<View>(R.id.title) as TextView
            title.text = info.title
            // Only "Oradores" rows have their title color set here; other rows keep whatever color
            // the view already has.
            if (info.category == "Oradores") {
                title.setTextColor(resources.getColor(R.color.black))
            }

            //Show the subtitle under the title only when one is stored
            val subtitle = Utils.getValueFrom(info.optionsStored, "Subtitle") as CharSequence?
            if (subtitle == null || subtitle.length == 0) {
                view.findViewById<View>(R.id.subtitle).visibility = View.GONE
            } else {
                (view.findViewById<View>(R.id.subtitle) as TextView).text = subtitle
                view.findViewById<View>(R.id.subtitle).visibility = View.VISIBLE
            }
            return view!!
        }

        /**
         * Matches the typed text against titles, ignoring case and accents.
         */
        private inner class DirectoryFilter : Filter() {
            private val ACCENTS_PATTERN =
                Pattern.compile("\\p{InCombiningDiacriticalMarks}+")

            /**
             * Both sides are stripped of accents and lowercased before a plain substring test. For
             * example, needle "JOSE" becomes "jose", and title "José Silva" becomes "jose silva",
             * so it matches.
             */
            internal fun containsIgnoreCaseAndAccents(haystack: String, needle: String): Boolean {
                val haystackWithoutAccents = removeAccents(haystack)
                    .lowercase(java.util.Locale.getDefault())
                val needleWithoutAccents = removeAccents(needle)
                    .lowercase(java.util.Locale.getDefault())
                return haystackWithoutAccents.contains(
                    needleWithoutAccents
                )
            }

            //Decomposes the text (NFD) and strips the combining diacritical marks
            internal fun removeAccents(string: String): String {
                // For example, "é" decomposes into "e" followed by a combining acute accent, and
                // the pattern then removes the accent.
                return ACCENTS_PATTERN
                        .matcher(
                            Normalizer.normalize(
                                string,
                                Normalizer.Form.NFD
                            )
                        )
                        .replaceAll("")
            }

            /**
             * Runs on the filter's worker thread and only builds results; the shown list changes
             * later in publishResults.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()
                val collator =
                    Collator.getInstance()
                collator.strength = Collator.PRIMARY
                // A null or empty query returns the full list, so clearing the search box restores
                // every row.
                if (constraint != null && constraint.length > 0) {
                    val matches: MutableList<Any> = ArrayList()
                    // Always scans the unfiltered list, so narrowing or widening a query never
                    // depends on the previous result. A null title throws here.
                    for (entry in itemsAdaptor) {
                        val title = (entry as Item).title
                        if (containsIgnoreCaseAndAccents(
                                title!!, constraint.toString()
                            )
                        ) {
                            matches.add(entry)
                        }
                    }
                    results.count = matches.size
                    results.values = matches
                } else {
                    results.count = itemsAdaptor.size
                    results.values = itemsAdaptor
                }
                return results
            }

            /**
             * Swaps in the matched rows and tells the list view to redraw.
             */
            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                itemsAdaptorFiltered = filterResults.values as ArrayList<*>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Renders highlight rows with an image, an optional title and a date, and has no filtering.
     */
    inner class HighlightsAdapter(
        private val context: Context,
        private val itemsAdaptor: List<*>
    ) : BaseAdapter() {
        /**
         * Always refers to the same list as itemsAdaptor, because nothing in this adapter
         * reassigns it.
         */
        private var itemsAdaptorFiltered: List<*>? = itemsAdaptor

        override fun getCount(): Int {
            return itemsAdaptorFiltered?.size ?: 0
        }

        override fun getItem(position: Int): Any? {
            return itemsAdaptorFiltered?.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                view =
                    LayoutInflater.from(context).inflate(R.layout.listview_item_highlight, parent, false)
            }
            // Every row must be an Item. Info items may hide their title, and other items always
            // show it.
            val item = getItem(position) as Item
            try {
                Utils.fillImageView(
                    this@ListFragment,
                    view!!.findViewById<View>(R.id.image) as ImageView,
                    item,
                    false,
                    false,
                    false
                )
            } catch (e: SQLException) {
                e.printStackTrace()
            }
            val title =
                view!!.findViewById<View>(R.id.title) as TextView
            // A recycled row may carry the margin of a hidden title; a shown title has none.
            (view.findViewById<View>(R.id.date_parent).layoutParams as RelativeLayout.LayoutParams).bottomMargin = 0
            if (item is InfoItem) {
                if (item.isShowTitle) {
                    title.text = item.title
                    title.visibility = View.VISIBLE
                } else {
                    // When the title is hidden, the date block gets a 10dp bottom margin instead.
                    // The reset above clears this margin again when the view is reused for a row
                    // that shows its title.
                    title.visibility = View.GONE
                    val positionDate: RelativeLayout.LayoutParams =
                        view.findViewById<View>(R.id.date_parent).layoutParams as RelativeLayout.LayoutParams
                    positionDate.bottomMargin = Utils.dpToPx(10, activity)
                    view.findViewById<View>(R.id.date_parent).layoutParams = positionDate
                }
            } else {
                title.text = item.title
                title.visibility = View.VISIBLE
            }
            val date: TextView = view.findViewById<View>(R.id.date) as TextView
            // getDimension already returns pixels, so the size is applied in pixel units.
            date.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.row_text_normal))
            date.text = item.getFormatedDate()
            return view!!
        }
    }

    /**
     * Both factories assign the private fields directly, which they can do because the companion
     * object is inside the class.
     */
    companion object {
        /**
         * Fields are set directly on the new instance, so after recreation items, theme and
         * subcategory come back only from the saved state.
         */
        fun newInstance(itemInfo: ArrayList<*>?, theme: String, subcategory: String?): ListFragment {
            val f =
                ListFragment()
            f.theme = theme
            f.setArrayItemInfo(itemInfo)
            f.setSubCategory(subcategory)
            return f
        }

        /**
         * Leaves subcategory null, so only the three-argument form sets it.
         */
        fun newInstance(itemInfo: ArrayList<*>, theme: String): ListFragment {
            val f =
                ListFragment()
            f.theme = theme
            f.setArrayItemInfo(itemInfo)
            return f
        }
    }
}
