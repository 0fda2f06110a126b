/*
 * Shows the ratings of one item as a list, with the signed-in user's own rating moved into a
 * five-star header that can be tapped to rate. performUpdates fetches ratings from the info or
 * agenda endpoint chosen by the Is_Info argument. It puts the user's own entry in the header and
 * the rest in a RatingsAdapter. postRating sends a new star count and, on failure, clears the
 * header and fetches again. Both flows share the active flag, which is false while a request is
 * pending and decides whether the star icons get click listeners.
 */
package pt.aldalor.apic.items_ratings

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.ListFragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.sql.SQLException
import java.text.Collator
import java.text.Normalizer
import java.util.ArrayList
import java.util.Locale
import java.util.regex.Pattern
import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic._libraries.SwipeRefreshCustom
import pt.aldalor.apic.main_menu.EVENTO_THEME
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.services.APIInterface.Rating
import pt.aldalor.backend.services.Listener

/**
 * Needs the arguments INFO_THEME, InfoId and Is_Info; onCreateView reads them through a non-null
 * assertion on the bundle, so a missing bundle throws, while a missing InfoId or Is_Info reads as
 * 0 or false.
 */
class ItemRatings : ListFragment() {

    internal lateinit var swipe: SwipeRefreshCustom
    internal var activity: FragmentActivity? = null
    /**
     * Set false when a fetch or post starts and true when a fetch returns a list or a post
     * succeeds; it stays false after a failed fetch, and setStarsClickListener attaches star
     * listeners only while it is true.
     */
    private var active: Boolean? = null
    private var progressLoad: ProgressDialog? = null
    /**
     * Ratings by users other than the current one; rebuilt empty on every fetch response and
     * handed to a new RatingsAdapter.
     */
    private var items: MutableList<Rating>? = null
    internal lateinit var v: View
    private var theme: String? = null
    private var itemID: Int? = null
    /**
     * True selects the info endpoints and false the agenda endpoints, for both fetching and
     * posting.
     */
    private var is_info: Boolean? = null
    /**
     * Star count shown in the header, 0 for none; set from the user's own fetched rating or from
     * star taps, and read by the one-argument colorStars and by clearStars.
     */
    private var ratingStars: Int? = null


    /**
     * Returns null without a container; otherwise builds the header, reads the arguments, wires
     * the progress dialog and pull-to-refresh, and starts the first fetch before returning the
     * view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (container==null) return null
        v = inflater.inflate(R.layout.listview_default_rating, container, false)
        val topview:LinearLayout = v.findViewById(R.id.toplist)
        topview.findViewById<TextView>(com.facebook.R.id.title).setText(getString(R.string.avaliacao))
        ratingStars = 0
        try {
            // The header picture is the profile picture stored per issuer under "ProfilePicture_"
            // plus currentIssuer, or the empty default if none is stored.
            Utils.fillImageViewRatting(this, v.findViewById(com.facebook.R.id.image), App.instance.preferences.getString("ProfilePicture_" + App.instance.backOffice.currentIssuer, ""), false, false,true)
        } catch (e: SQLException) {
            e.printStackTrace()
        }


        // A stored user id of -1 means nobody is signed in for the current issuer, so the login
        // dialog appears instead. The stars only get their listeners on this tap, and only if
        // active is true at that moment.
        topview.setOnClickListener {
            if (App.instance.preferences.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1) == -1) {
                Utils.showLoginNeededDialog(this)
            } else {
                setStarsClickListener(topview)
            }
        }

        activity = getActivity()!!
        swipe = v.findViewById(R.id.swipe_container)
        theme = arguments!!.getString("INFO_THEME")
        itemID = arguments!!.getInt("InfoId")
        is_info = arguments!!.getBoolean("Is_Info")

        Utils.navigationBar(v, theme!!,activity!!)

        progressLoad = ProgressDialog(activity!!)
        progressLoad!!.isIndeterminate = true
        progressLoad!!.setCancelable(true)
        // Cancelling the loading dialog leaves the screen through the back action.
        progressLoad!!.setOnCancelListener { activity!!.onBackPressed() }

        swipe.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {

            override fun onRefresh() {
                // An Int answer from getToken goes to showUpdateDialog; when that returns true the
                // spinner stops and performUpdates runs only from the dialog callback, otherwise
                // the fetch runs at once.
                if (Utils.isOnline(activity!!)) App.instance.backOffice.getToken(object : Listener<Any> {
                    override fun onResponse(response: Any?) {
                        // Skips the work when the answer arrives after the fragment was detached,
                        // where getString and the activity are no longer usable.
                        if (this@ItemRatings.isAdded) {
                            if (response is Int) {
                                if (Utils.showUpdateDialog(response, activity!!, { _, _ -> performUpdates(v) }, v.findViewById(R.id.update_available))) this@ItemRatings.swipe.isRefreshing = false else performUpdates(v)
                            } else
                                performUpdates(v)
                        }
                    }
                }) else {
                    // Offline, the refresh ends at once with a toast.
                    Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    this@ItemRatings.swipe.isRefreshing = false
                }

            }
        })

        performUpdates(v)

        return v
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The list view exists only after onCreateView has returned, so the swipe layout is told
        // here which view it scrolls.
        swipe.setMyScrollableView(listView)
    }



    /**
     * Both branches handle the response the same way and differ only in the backend call they
     * make.
     */
    internal fun performUpdates(v: View) {
        active = false
        if (progressLoad != null) {
            progressLoad!!.show()
            // The wait layout is set after show because the dialog installs its own content when
            // first shown, which would replace anything set earlier.
            progressLoad!!.setContentView(R.layout.wait)
        }

        if (is_info!!) {
            App.instance.backOffice.getRatingsInfo(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (isAdded) {
                        swipe.isRefreshing = false
                        items = ArrayList()
                        if (response is List<*>) {
                            active = true
                            for (o in response) {

                                if (o is Rating) {
                                    // A rating whose user_id equals the stored user id is the
                                    // user's own: it sets ratingStars, repaints the header and
                                    // shows its date, and stays out of the list. With nobody
                                    // signed in the stored id is -1, so every rating goes to the
                                    // list unless one carries user_id -1.
                                    if (App.instance.preferences.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1) == o.user_id) {
                                        ratingStars = o.ratingValue
                                        val topview = v.findViewById<LinearLayout>(R.id.toplist)
                                        colorStars(topview)
                                        v.findViewById<TextView>(R.id.date).text = o.lastUpdt
                                    } else {
                                        items!!.add(o)
                                    }
                                }
                            }
                            // A new adapter is built on every successful fetch, so the list starts
                            // unfiltered again.
                            listAdapter = RatingsAdapter(activity!!, items!!)
                            if (progressLoad != null) {
                                if (progressLoad!!.isShowing) {
                                    progressLoad!!.dismiss()
                                }
                            }

                        } else {
                            // On a non-list response the old adapter stays in place and active
                            // stays false, so the stars cannot be enabled until a later fetch
                            // succeeds.
                            progressLoad?.dismiss()
                            Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }, itemID!!)
        } else {
            App.instance.backOffice.getRatingsAgenda(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (isAdded) {
                        swipe.isRefreshing = false
                        items = ArrayList()
                        if (response is List<*>) {
                            active = true
                            for (o in response) {

                                if (o is Rating) {
                                    if (App.instance.preferences.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1) == o.user_id) {
                                        ratingStars = o.ratingValue
                                        val topview = v.findViewById<LinearLayout>(R.id.toplist)
                                        colorStars(topview)
                                        v.findViewById<TextView>(R.id.date).text = o.lastUpdt
                                    } else {
                                        items!!.add(o)
                                    }
                                }
                            }
                            listAdapter = RatingsAdapter(activity!!, items!!)
                            if (progressLoad != null) {
                                if (progressLoad!!.isShowing) {
                                    progressLoad!!.dismiss()
                                }
                            }

                        } else {
                            progressLoad?.dismiss()
                            Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }, itemID!!)

        }
    }


    /**
     * Posts the stored user id, itemID and the given star count; 0 is what a tap on the already
     * selected star sends. Success is a null response; anything else takes the else branch below.
     */
    private fun postRating(rating: Int) {
        active = false
        if (progressLoad != null) {
            progressLoad!!.show()
            progressLoad!!.setContentView(R.layout.wait)
        }
        if (is_info!!) {
            App.instance.backOffice.postItemRatingInfo(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (isAdded) {

                        if (response == null) {
                            // Success does not refetch, so the header keeps the stars drawn at tap
                            // time.
                            active = true
                            if (progressLoad != null) {
                                if (progressLoad!!.isShowing) {
                                    progressLoad!!.dismiss()
                                }
                            }

                        } else {
                            Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                            // The unsaved stars are cleared and the saved rating is read again.
                            ratingStars = 0
                            clearStars(v)
                            performUpdates(v)
                        }
                    }
                }
            }, App.instance.preferences.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1), itemID!!, rating)
        } else {
            App.instance.backOffice.postItemRatingAgenda(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (isAdded) {

                        if (response == null) {
                            active = true
                            if (progressLoad != null) {
                                if (progressLoad!!.isShowing) {
                                    progressLoad!!.dismiss()
                                }
                            }

                        } else {
                            Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                            // The unsaved stars are cleared and the saved rating is read again.
                            ratingStars = 0
                            clearStars(v)
                            performUpdates(v)
                        }
                    }
                }
            }, App.instance.preferences.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1), itemID!!, rating)
        }
    }

    /**
     * Looks up each star by the resource name ratingIcon plus its number, fills 1 to rating with
     * the full icon and the rest up to 5 with the empty one; for rating 3, icons 1 to 3 are full
     * and 4 and 5 empty, and for 0 all five are empty.
     */
    private fun colorStars(v: View, rating: Int) {
        var i = 1
        while (i <= rating) {
            (v.findViewById<ImageView>(this.resources.getIdentifier("ratingIcon$i", "id", getActivity()!!.packageName))).setImageResource(R.drawable.star_full)
            i++
        }
        while (i <= 5) {
            (v.findViewById<ImageView>(this.resources.getIdentifier("ratingIcon$i", "id", getActivity()!!.packageName))).setImageResource(R.drawable.star)
            i++
        }
    }


    /**
     * Same as the two-argument form but takes the count from ratingStars, which must be non-null
     * when called.
     */
    private fun colorStars(topview: View) {
        var i = 1
        while (i <= ratingStars!!) {
            (topview.findViewById<ImageView>(this.resources.getIdentifier("ratingIcon$i", "id", getActivity()!!.packageName))).setImageResource(R.drawable.star_full)
            i++
        }
        while (i <= 5) {
            (topview.findViewById<ImageView>(this.resources.getIdentifier("ratingIcon$i", "id", getActivity()!!.packageName))).setImageResource(R.drawable.star)
            i++
        }
    }

    /**
     * Both loops set the empty icon, so all five stars end up empty whatever ratingStars holds,
     * though it must still be non-null.
     */
    private fun clearStars(topview: View) {
        var i = 1
        while (i <= ratingStars!!) {
            (topview.findViewById<ImageView>(this.resources.getIdentifier("ratingIcon$i", "id", getActivity()!!.packageName))).setImageResource(R.drawable.star)
            i++
        }
        while (i <= 5) {
            (topview.findViewById<ImageView>(this.resources.getIdentifier("ratingIcon$i", "id", getActivity()!!.packageName))).setImageResource(R.drawable.star)
            i++
        }
    }

    /**
     * Each star's tag is parsed as an integer and used as that star's count. With active false all
     * five listeners are removed instead of set.
     */
    private fun setStarsClickListener(topview: View) {

        // Example: with 3 stars shown, tapping the third star clears them and posts 0, while
        // tapping the fifth fills all five and posts 5.
        val listener = View.OnClickListener { v ->
            if (ratingStars != 0 && ratingStars == v.tag.toString().toInt()) {
                ratingStars = 0
                clearStars(topview)
                postRating(ratingStars!!)
            } else {
                ratingStars = v.tag.toString().toInt()
                colorStars(topview)
                postRating(ratingStars!!)
            }
        }
        if (active!!) {
            topview.findViewById<ImageView>(R.id.ratingIcon1).setOnClickListener(listener)
            topview.findViewById<ImageView>(R.id.ratingIcon2).setOnClickListener(listener)
            topview.findViewById<ImageView>(R.id.ratingIcon3).setOnClickListener(listener)
            topview.findViewById<ImageView>(R.id.ratingIcon4).setOnClickListener(listener)
            topview.findViewById<ImageView>(R.id.ratingIcon5).setOnClickListener(listener)
        } else {
            topview.findViewById<ImageView>(R.id.ratingIcon1).setOnClickListener(null)
            topview.findViewById<ImageView>(R.id.ratingIcon2).setOnClickListener(null)
            topview.findViewById<ImageView>(R.id.ratingIcon3).setOnClickListener(null)
            topview.findViewById<ImageView>(R.id.ratingIcon4).setOnClickListener(null)
            topview.findViewById<ImageView>(R.id.ratingIcon5).setOnClickListener(null)
        }
    }

    /**
     * Keeps itemsAdaptor as the full list and itemsAdaptorFiltered as the list that getCount,
     * getItem and getView read; they start as the same list.
     */
    inner class RatingsAdapter(private val context: Context, private val itemsAdaptor: List<Rating>) : BaseAdapter(), Filterable {

        private var itemsAdaptorFiltered: List<*>? = null
        private var directoryFilter: DirectoryFilter? = null


        init {
            itemsAdaptorFiltered = itemsAdaptor
            // Reading filter calls getFilter, which creates the DirectoryFilter up front.
            filter
        }

        override fun getCount(): Int {
            return itemsAdaptorFiltered?.size ?: 0
        }

        override fun getItem(position: Int): Any? {
            return itemsAdaptorFiltered?.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            // A recycled row is reused when given, so each field set below overwrites what the
            // previous row left.
            val convertView = view ?: LayoutInflater.from(context).inflate(R.layout.listview_rating, parent, false)

            val data = itemsAdaptorFiltered!![position] as Rating


            try {
                Utils.fillImageViewRatting(this@ItemRatings, convertView.findViewById(com.facebook.R.id.image), data.picture, false, false,true)
            } catch (e: SQLException) {
                e.printStackTrace()
            }

            convertView.findViewById<TextView>(com.facebook.R.id.title).text = data.name
            // Under EVENTO_THEME the row shows the Subtitle option from the item's stored options;
            // a missing or empty one is hidden with INVISIBLE, which keeps its space in the
            // layout.
            if (theme == EVENTO_THEME) {
                val subtitle = Utils.getValueFrom((data as InfoItem).optionsStored, "Subtitle")
                if (subtitle == null || subtitle.isEmpty()) convertView.findViewById<TextView>(R.id.subtitle).visibility = View.INVISIBLE
                else {
                    convertView.findViewById<TextView>(R.id.subtitle).text = subtitle
                    convertView.findViewById<TextView>(R.id.subtitle).visibility = View.VISIBLE
                }

            }

            convertView.findViewById<TextView>(R.id.date).text = data.lastUpdt

            // Row stars use this rating's own value and leave ratingStars untouched.
            colorStars(convertView, data.ratingValue)

            return convertView
        }

        override fun getFilter(): Filter {
            if (directoryFilter == null)
                directoryFilter = DirectoryFilter()
            return directoryFilter!!
        }

        private inner class DirectoryFilter : Filter() {
            private val ACCENTS_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")

            /**
             * Example: "Évora" and "evo" lose the accent and lowercase to "evora" and "evo", so
             * the check is true.
             */
            internal fun containsIgnoreCaseAndAccents(haystack: String, needle: String): Boolean {
                val normalizedHaystack = removeAccents(haystack).lowercase(Locale.getDefault())
                val normalizedNeedle = removeAccents(needle).lowercase(Locale.getDefault())
                return normalizedHaystack.contains(normalizedNeedle)
            }

            internal fun removeAccents(string: String): String {
                // NFD splits an accented letter into its base letter plus combining marks, and the
                // pattern deletes those marks.
                return ACCENTS_PATTERN.matcher(Normalizer.normalize(string, Normalizer.Form.NFD))
                        .replaceAll("")
            }

            /**
             * A null or empty constraint returns the full itemsAdaptor; otherwise only ratings
             * whose title contains the constraint, ignoring case and accents, are kept. Filter
             * runs this on a worker thread, and it only reads itemsAdaptor.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {

                val results = FilterResults()
                val collator = Collator.getInstance()
                collator.strength = Collator.PRIMARY        // ignore case and accents

                if (!(constraint == null || constraint.isEmpty())) {
                    val filteredRatings = ArrayList<Rating>()
                    for (data in itemsAdaptor) {

                        // The title is read through a non-null assertion, so a rating without a
                        // title throws during filtering.
                        val title: String = (data as Item).title!!

                        if (containsIgnoreCaseAndAccents(title, constraint.toString()))
                            filteredRatings.add(data)

                    }

                    results.count = filteredRatings.size
                    results.values = filteredRatings
                } else {
                    results.count = itemsAdaptor.size
                    results.values = itemsAdaptor
                }

                return results
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // The unfiltered result is itemsAdaptor itself, so this cast relies on it being an
                // ArrayList, as the list built in performUpdates is.
                itemsAdaptorFiltered = filterResults.values as ArrayList<*>
                notifyDataSetChanged()
            }
        }
    }
}
