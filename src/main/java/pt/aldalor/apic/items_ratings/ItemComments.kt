/*
 * Shows the comments for one item as a list and lets the signed-in user post comments and delete
 * their own; an argument chooses whether the item is an info entry or a calendar entry.
 * onCreateView reads the arguments, installs an empty CommentsAdapter, wires swipe-to-refresh and
 * the compose dialog, then loads through performUpdates, which hands the back-office response to
 * updateView to swap the adapter's data. Posting and deleting each call the back office and, when
 * the response is null, reload through performUpdates. isInfoType, itemID and the userId read in
 * onCreateView pick which back-office calls run. Each back-office callback checks isAdded,
 * directly or through updateView, before touching views.
 */
package pt.aldalor.apic.items_ratings

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.ListFragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic._libraries.SwipeRefreshCustom
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener

/**
 * Header views (user name, picture, compose prompt) come from the inflated layout, and the rows
 * come from CommentsAdapter through the ListFragment's list.
 */
class ItemComments : ListFragment() {

    /**
     * Root view inflated in onCreateView; it is assigned only when a container is given.
     */
    private lateinit var v: View
    /**
     * Set from the InfoId or CalendarId argument and unwrapped with !! in every back-office call,
     * so it must be set before performUpdates, posting or deleteComment run.
     */
    private var itemID: Int?= null

    private lateinit var swipe: SwipeRefreshCustom
    private var theme: String? = null
    private var activity: FragmentActivity? = null
    /**
     * Picks the info or calendar endpoint for loading, posting and deleting alike; it defaults to
     * true until the arguments are read.
     */
    private var isInfoType: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With no container nothing is inflated or wired, and none of the lateinit fields are
        // assigned.
        if (container == null) {
            return null
        } else {
            v = inflater.inflate(R.layout.listview_default_comment, container, false)
            activity = getActivity()
            swipe = v.findViewById(R.id.swipe_container)
            // The arguments bundle is required, and INFO_THEME must be present because theme is
            // unwrapped with !! for the navigation bar.
            theme = arguments!!.getString("INFO_THEME")
            isInfoType = arguments!!.getBoolean("IsInfoType")
            // Bundle.getInt returns 0 for a missing key, so IsInfoType true with no InfoId gives
            // itemID 0 rather than null.
            itemID = if (isInfoType)arguments!!.getInt("InfoId")else arguments!!.getInt("CalendarId")
            Utils.navigationBar(v, theme!!, activity!!)
            // The user id is stored per issuer under "UserId_" plus currentIssuer; -1 means no
            // session and is used below to gate posting.
            val userId = App.getInstance().getPreferences().getInt("UserId_" + App.getInstance().backOffice.currentIssuer, -1)
            // Starts with an empty list so the fragment has a CommentsAdapter before the first
            // response, and later loads only swap its data.
            setListAdapter(CommentsAdapter(activity!!, ArrayList<APIInterface.Comment>(), userId))
            // Offline refreshes show a toast and stop the spinner at once. Online ones first fetch
            // a token: an Int response may trigger the update dialog, and the reload runs either
            // directly or from that dialog's button. A null or non-Int response reloads straight
            // away.
            swipe.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    if (Utils.isOnline(activity!!)) {
                        App.getInstance().backOffice.getToken(object : Listener<Any> {
                            override fun onResponse(response: Any?) {
                                if (isAdded) {
                                    if (response != null && response is Int) {
                                        if (!Utils.showUpdateDialog(
                                                response,
                                                activity!!,
                                                { _, _ -> performUpdates(userId,true) },
                                                v.findViewById(R.id.update_available)
                                            )) {
                                            performUpdates(userId,true)
                                        }
                                        else{
                                            // The update dialog is showing, so the spinner stops
                                            // here and reloading waits for the dialog's button.
                                            swipe.setRefreshing(false)
                                        }
                                    } else performUpdates(userId,true)
                                }
                            }
                        })
                    } else {
                        Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                            .show()
                        swipe.setRefreshing(false)
                    }
                }
            })
            // First load; scrollUp true moves the list to its top once data arrives.
            performUpdates(userId,true)

            val text = v.findViewById(R.id.comment_text) as TextView
            val image = v.findViewById(R.id.comment_image) as ImageView
            // One listener serves both the compose text and its icon: signed-out users get the
            // login prompt, signed-in users get the compose dialog.
            val onClickListener: View.OnClickListener = View.OnClickListener {
                if (userId == -1) {
                    Utils.showLoginNeededDialog(this)
                } else {
                    val caixaComentario = layoutInflater.inflate(R.layout.layout_comment_view, null)
                    val et = (caixaComentario.findViewById(R.id.comment_edittext) as EditText?)!!
                    val charCounter = caixaComentario.findViewById(R.id.caracteres_count) as TextView
                    // The positive button gets its own click listener below, so the dialog stays open until the comment is posted
                    val builderSingle = AlertDialog.Builder(activity!!)
                        .setView(caixaComentario)
                        .setPositiveButton(getString(R.string.send), DialogInterface.OnClickListener {
                                _, _ ->
                        })
                        .setNegativeButton(getString(R.string.cancelar),null)
                    val dialog=builderSingle.create()
                    dialog.show()
                    // getButton is called after show(), because the dialog's buttons are only
                    // available once it is shown.
                    val buttonpos = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    // Stays disabled until the TextWatcher below sees at least five characters.
                    buttonpos.isEnabled = false
                    buttonpos.setOnClickListener {
                        val str = et.text.toString().trim()
                        // Not cancelable, so the user waits for the post to finish; only the
                        // response callback dismisses it.
                        val progressPost = ProgressDialog(this!!.activity)
                        progressPost.isIndeterminate = true
                        progressPost.setCancelable(false)
                        progressPost.show()
                        progressPost.setContentView(R.layout.wait)
                        // A null response means success: the compose dialog closes and the list
                        // reloads. Any other response shows an error and leaves the dialog open
                        // with the typed text.
                        if (isInfoType) App.getInstance().backOffice.postInfoComment(object :
                            Listener<Any> {
                            override fun onResponse(response: Any?) {

                                if (isAdded) {
                                    progressPost.dismiss()
                                    if (response == null) {
                                        dialog.dismiss()
                                        performUpdates(userId,true)
                                    } else
                                        Toast.makeText(
                                            activity,
                                            getText(R.string.error_message),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                }
                            }
                        }, userId, itemID!!, str)
                        else App.getInstance().backOffice.postCalendarComment(object :
                            Listener<Any> {
                            override fun onResponse(response: Any?) {

                                if (isAdded) {
                                    progressPost.dismiss()
                                    if (response == null) {
                                        dialog.dismiss()
                                        performUpdates(userId,true)
                                    } else
                                        Toast.makeText(
                                            activity,
                                            getText(R.string.error_message),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                }
                            }
                        }, userId, itemID!!, str)

                    }
                    // Attached after the dialog is shown, so the send button it toggles already
                    // exists.
                    et.addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(
                            s: CharSequence,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {
                        }

                        override fun onTextChanged(
                            s: CharSequence?,
                            start: Int,
                            before: Int,
                            count: Int
                        ) {
                            val length = s?.length ?: 0
                            // For example, "abcd" gives 4 and keeps send disabled, while "abcde"
                            // gives 5, enables it and shows "5/250". This code only displays the
                            // 250; it does not check the length against it.
                            buttonpos.isEnabled = length >= 5
                            charCounter.text = length.toString() + "/250"
                        }

                        override fun afterTextChanged(s: Editable) {}
                    })
                }
            }
            // Without a session the header shows the no-session label, the default picture and
            // gray styling. The same click listener is still attached, so tapping leads to the
            // login prompt.
            if (userId == -1) {
                (v.findViewById(R.id.user_name) as TextView).text=getString(R.string.no_session)
                fetchDefaultUserPicture(v.findViewById(R.id.user_image))
                val color = resources.getColor(R.color.gray)
                image.clearColorFilter()
                image.setColorFilter(color)
                text.setTextColor(color)
                image.setOnClickListener(onClickListener)
                text.setOnClickListener(onClickListener)
            } else {
                // The name is read under the same per-issuer suffix as the user id and falls back
                // to an empty string.
                val name = App.getInstance().getPreferences().getString(
                    "Username_" + App.getInstance().backOffice.currentIssuer,
                    ""
                )
                (v.findViewById(R.id.user_name) as TextView).text=name
                fetchUserPicture(v.findViewById(R.id.user_image))
                val color = resources.getColor(R.color.colorAccent)
                image.clearColorFilter()
                image.setColorFilter(color)
                text.setTextColor(color)
                image.setOnClickListener(onClickListener)
                text.setOnClickListener(onClickListener)
            }
            return v
        }
    }

    /**
     * Shows a cancelable wait dialog and fetches the comments for itemID from the endpoint chosen
     * by isInfoType. Both branches pass the response to updateView, which dismisses the dialog.
     * scrollUp is true after first load, refresh or posting, and false after a delete so the list
     * keeps its position.
     */
    fun performUpdates(userId: Int, scrollUp: Boolean) {
        val progressLoad = ProgressDialog(activity)
        progressLoad.isIndeterminate = true
        progressLoad.setCancelable(true)
        // Cancelling the wait dialog leaves the screen instead of just hiding the spinner.
        progressLoad.setOnCancelListener {
            activity!!.onBackPressed()
        }
        progressLoad.show()
        // setContentView must follow show(); it replaces the progress dialog's default content
        // with the wait layout.
        progressLoad.setContentView(R.layout.wait)
        if (isInfoType)
            App.getInstance().backOffice.getInfoComments(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    updateView(response, progressLoad, userId, scrollUp)
                }
            }, itemID!!)
        else
            App.getInstance().backOffice.getCalendarComments(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    updateView(response, progressLoad, userId, scrollUp)
                }
            }, itemID!!)
    }

    /**
     * Stops both spinners, then either reports an error or puts the new list into the adapter.
     */
    private fun updateView(
        response: Any?,
        progressLoad: ProgressDialog,
        userId: Int,
        scrollUp: Boolean
    ) {
        // Everything below uses activity!!, getString and listView, which need the fragment to be
        // attached.
        if (isAdded) {
            swipe.setRefreshing(false)
            progressLoad.dismiss()
            // A null or non-List response shows an error and keeps the rows already displayed.
            if (response == null || response !is List<*>) {
                Toast.makeText(activity!!, getString(R.string.error_message), Toast.LENGTH_SHORT)
                    .show()
            } else if (listAdapter == null || listAdapter !is CommentsAdapter) {
                setListAdapter(
                    CommentsAdapter(
                        activity!!,
                        response,
                        userId
                    )
                )
            } else {
                val adapter = listAdapter as CommentsAdapter
                adapter.setData(response)
                adapter.notifyDataSetChanged()
                if (scrollUp) {
                    // Posting defers the jump until the list has taken in the new data;
                    // setSelectionAfterHeaderView selects the first row after any header views.
                    listView.post {
                        listView.setSelectionAfterHeaderView()
                    }
                }
            }
        }
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreateView, so swipe is set whenever a view was created, and the
        // ListFragment's listView exists by now.
        swipe!!.setMyScrollableView(listView)
    }


    private fun fetchUserPicture(userPhoto: ImageView) {
        // Reads the picture URL under the per-issuer key, defaulting to an empty string; the
        // placeholder shows until the load completes.
        val photoUrl = App.getInstance().getPreferences().getString("ProfilePicture_" + App.getInstance().backOffice.currentIssuer, "")
        // Clears any tint left on the view before the photo loads.
        userPhoto.colorFilter = null
        userPhoto.invalidate()
        // Glide.with(this) ties the request to the fragment's lifecycle.
        Glide.with(this)
            .load(photoUrl)
            .apply(
                RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.login_template)
                    .circleCrop()
            )
            .into(userPhoto)
    }

    private fun fetchDefaultUserPicture(userPhoto: ImageView) {
        // Reads the ProfilePicture preference without the issuer suffix that fetchUserPicture
        // uses. The placeholder is shown until the load completes.
        val photoUrl = App.getInstance().getPreferences().getString("ProfilePicture", "")
        val requestOptions = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.login_template)
            .circleCrop()
        Glide.with(this)
            .load(photoUrl)
            .apply(requestOptions)
            .into(userPhoto)
    }

    /**
     * Called from the confirm dialog of a row's delete icon. A null response counts as success and
     * reloads with scrollUp false, so the list stays where the user was; any other response shows
     * an error.
     */
    fun deleteComment(commentId:Int, userId: Int) {
        val progressLoad = ProgressDialog(activity)
        progressLoad.isIndeterminate = true
        progressLoad.setCancelable(true)
        progressLoad.setOnCancelListener {
            activity!!.onBackPressed()
        }
        progressLoad.show()
        progressLoad.setContentView(R.layout.wait)
        if(isInfoType) App.getInstance().backOffice.deleteInfoComment(object:Listener<Any>{
            override fun onResponse(response: Any?) {
                if(isAdded) {
                    progressLoad.dismiss()
                    if (response == null) {
                        performUpdates(userId, false)
                    } else
                        Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                }
            }
        },commentId, userId)
        else App.getInstance().backOffice.deleteCalendarComment(object:Listener<Any>{
            override fun onResponse(response: Any?) {
                if(isAdded) {
                    progressLoad.dismiss()
                    if (response == null) {
                        performUpdates(userId, false)
                    } else
                        Toast.makeText(activity, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                }
            }
        },commentId, userId)
    }


    /**
     * Inner class so rows can call deleteComment, use the fragment's activity and tie Glide loads
     * to the fragment. userId decides which rows show the pending notice and the delete icon.
     */
    inner class CommentsAdapter(private val context: Context, itemsAdaptor: List<*>,val userId:Int) :
        BaseAdapter() {

        private var items: List<*>? = itemsAdaptor

        override fun getCount(): Int {
            // A null list counts as zero rows.
            return items?.size ?: 0
        }

        override fun getItem(position: Int): Any? {
            // Indexes the list directly, so a position outside 0 until getCount throws.
            return items!![position]
        }

        override fun getItemId(position: Int): Long {
            // The id is just the position, so it does not stay with a comment when a reload
            // reorders the list.
            return position.toLong()
        }

        /**
         * Keeps the given list as is and tells the list view to redraw.
         */
        fun setData(itemsAdaptor: List<*>) {
            this.items=itemsAdaptor
            notifyDataSetChanged()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows are recycled, so every field and visibility below is set on each call;
            // otherwise a reused row would keep the previous comment's values.
            var v = convertView
            if (v == null) {
                v = LayoutInflater.from(context).inflate(R.layout.itemcomments_list_item, parent, false)
            }
            // Every element must be an APIInterface.Comment; any other element makes this cast
            // throw.
            val item = getItem(position) as APIInterface.Comment
            Glide.with(this@ItemComments)
                .load(item.picture)
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.login_template)
                        .circleCrop()
                )
                .into(v!!.findViewById<ImageView>(R.id.user_image)!!)
            v.findViewById<TextView>(R.id.user_name).text = item.name
            v.findViewById<TextView>(R.id.date).text = item.createdOn
            v.findViewById<TextView>(R.id.comment).text = item.text
            // The pending notice shows only when a comment is unapproved and was written by this
            // user. For example, with userId 7, an unapproved comment by user 7 shows it, while an
            // unapproved comment by user 9 or an approved one by user 7 hides it.
            if(item.approved) v.findViewById<TextView>(R.id.waiting_for_approval).visibility=View.GONE
            else if(item.user_id==userId) v.findViewById<TextView>(R.id.waiting_for_approval).visibility=View.VISIBLE
            else v.findViewById<TextView>(R.id.waiting_for_approval).visibility=View.GONE
            val deleteIc = v.findViewById<ImageView>(R.id.remove_bt)
            // Only the user's own comments get a visible delete icon. Other rows hide it, so any
            // listener left from a recycled row cannot be tapped.
            if(item.user_id==userId){
                deleteIc.visibility=View.VISIBLE
                deleteIc.setOnClickListener{
                    // Asks for confirmation first; deleteComment runs only on the yes button.
                    activity!!.let { it1 ->
                        AlertDialog.Builder(it1)
                            .setTitle(R.string.delete_comment)
                            .setMessage(R.string.confirm_delete_comment)
                            .setPositiveButton(R.string.yes) { _, _ ->
                                deleteComment(item.commentId, userId)
                            }
                            .setNegativeButton(R.string.no, null)
                            .show()
                    }
                }
            }else deleteIc.visibility=View.GONE
            return v
        }
    }
}
