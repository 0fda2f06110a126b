/*
 * Shows a list of social posts from the back office: either every post or, when the
 * "isPersonalFeed" argument is true, only the logged-in user's posts. Each time the fragment
 * resumes, and on each pull-to-refresh, updateFeedItems asks for a token, then fetches posts and
 * installs a fresh ListAdapter. The adapter binds each row (text, approval state, likes, first
 * image, first two comments) and wires like, comment and options actions that call the back office
 * and then update the row in place. Login state, user id, name and photo come from App preferences
 * keyed by the current issuer. Deleting a post re-runs updateFeedItems, and editing hands the post
 * to EditPost through preferences.
 */
package pt.aldalor.apic.social_feed

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.ListFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import java.util.Calendar
import pt.aldalor.apic.App
import pt.aldalor.apic.ChildEventMainActivity
import pt.aldalor.apic.FullScreenImage
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic._libraries.SwipeRefreshCustom
import pt.aldalor.backend.services.APIInterface.FeedComment
import pt.aldalor.backend.services.APIInterface.FeedElement
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener

class SocialFeed : ListFragment() {

    /**
     * Set once in onCreateView. It picks getFeedByUser or getFeedPosts, hides the top bar, and is
     * passed to the adapter so approval labels appear only in the personal feed.
     */
    private var isPersonalFeed = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // True only when arguments exist, contain the key and hold true; a missing bundle yields
        // null, which the == true comparison turns into false.
        isPersonalFeed = arguments?.run { containsKey("isPersonalFeed") && getBoolean("isPersonalFeed") } == true
        val view = inflater.inflate(R.layout.social_feed, container, false)
        var title = getString(R.string.feed)
        if (isPersonalFeed) {
            title = getString(R.string.mypost)
            view.findViewById<RelativeLayout>(R.id.topbar).visibility = View.GONE
        }
        // activity!! throws if the fragment is not attached when the view is created.
        Utils.navigationBar(view, title, activity!!)

        view.findViewById<LinearLayout>(R.id.back_bt).setOnClickListener { activity!!.supportFragmentManager.popBackStack() }
        view.findViewById<LinearLayout>(R.id.add_post).setOnClickListener {
            // The permission check runs and NewPost is pushed in the same click, so the
            // transaction does not wait for the check's outcome.
            Utils.checkPhotoPermissions(this@SocialFeed)
            (activity as ChildEventMainActivity).performTransaction(NewPost())
        }
        // A non-empty stored username for the current issuer counts as logged in, the same test
        // checkUserHasSession uses. Without it the add-post button is hidden, so guests cannot
        // open NewPost from here.
        if (App.instance.preferences!!.getString("Username_" + App.instance.backOffice.currentIssuer, "") != "") {
            view.findViewById<TextView>(R.id.user_name).text = App.instance.preferences!!.getString("Username_" + App.instance.backOffice.currentIssuer, "")
            val photo = App.instance.preferences!!.getString("ProfilePicture_" + App.instance.backOffice.currentIssuer, "")
            // The login_template drawable stays in the avatar until the stored photo URL loads.
            Glide.with(context!!)
                    .load(photo)
                    .apply(RequestOptions()
                            .centerCrop()
                            .placeholder(R.drawable.login_template))
                    .into(view.findViewById(R.id.profile_image))
        } else view.findViewById<LinearLayout>(R.id.add_post).visibility = View.GONE
        return view
    }

    override fun onResume() {
        super.onResume()
        // Refreshes on every resume, including returns from NewPost, EditPost or PostComments. A
        // null refresh control means there is no spinner to stop.
        updateFeedItems(view, null)
    }

    /**
     * Two-step async chain: the token call must complete before either feed request is sent, and
     * the token response itself is not read. rootView must be non-null by the time a feed response
     * arrives, because it is dereferenced with !! there.
     */
    fun updateFeedItems(rootView: View?, refreshCustom: SwipeRefreshCustom?) {
        App.instance.backOffice.getToken(App.instance.backOffice.currentKID, App.instance.backOffice.currentIssuer, object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (isPersonalFeed) {//get posts of the logged user
                    App.instance.backOffice.getFeedByUser(object : Listener<Any> {
                        override fun onResponse(response: Any?) {
                            // The response can arrive after the fragment is detached; without this
                            // guard, getString and activity!! would throw.
                            if (isAdded) {
                                // Stops the spinner only for pull-to-refresh calls; resume and
                                // delete calls pass null.
                                if (refreshCustom != null) refreshCustom.isRefreshing = false
                                // Any non-list response, null included, is shown as "no internet",
                                // and the previous adapter stays in place.
                                if (response != null && response is List<*>) {
                                    // Unchecked cast: the elements are assumed to be FeedElement,
                                    // and a wrong type would only fail when a row is bound.
                                    val elements = response as List<FeedElement>
                                    // Each successful fetch replaces the adapter with a new one
                                    // over this list instead of updating the old one.
                                    listAdapter = ListAdapter(isPersonalFeed, elements, activity!!, this@SocialFeed, rootView!!)
                                    // An empty list still installs an adapter, so stale rows
                                    // disappear, and the status text explains the blank screen.
                                    if (elements.isEmpty()) {
                                        val status = rootView.findViewById<TextView>(R.id.status_message)
                                        status.text = getString(R.string.no_personal_publishes_yet)
                                        status.visibility = View.VISIBLE
                                    } else {
                                        val status = rootView.findViewById<TextView>(R.id.status_message)
                                        status.visibility = View.GONE
                                    }
                                } else {//NO CONNECTION
                                    val status = rootView!!.findViewById<TextView>(R.id.status_message)
                                    status.text = getString(R.string.no_internet)
                                    status.visibility = View.VISIBLE
                                }
                            }
                        }
                    }, 0, 100)
                } else
                    App.instance.backOffice.getFeedPosts(object : Listener<Any> {
                        // Same handling as the personal branch; only the empty-list message
                        // differs.
                        override fun onResponse(response: Any?) {
                            if (isAdded) {
                                if (refreshCustom != null) refreshCustom.isRefreshing = false
                                if (response != null && response is List<*>) {
                                    val elements = response as List<FeedElement>
                                    listAdapter = ListAdapter(isPersonalFeed, elements, activity!!, this@SocialFeed, rootView!!)
                                    if (elements.isEmpty()) {
                                        val status = rootView.findViewById<TextView>(R.id.status_message)
                                        status.text = getString(R.string.no_publishes_yet)
                                        status.visibility = View.VISIBLE
                                    } else {
                                        val status = rootView.findViewById<TextView>(R.id.status_message)
                                        status.visibility = View.GONE
                                    }
                                } else {//NO CONNECTION
                                    val status = rootView!!.findViewById<TextView>(R.id.status_message)
                                    status.text = getString(R.string.no_internet)
                                    status.visibility = View.VISIBLE
                                }
                            }
                        }
                    }, 0, 100)
            }
        })
    }

    override fun onViewCreated(createdView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(createdView, savedInstanceState)
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            // pull-to-refresh is only enabled while the list is scrolled to the top
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // An empty list counts as top 0, so pull-to-refresh stays enabled when nothing is
                // shown.
                val topRowVerticalPosition = if (listView.childCount == 0) 0 else listView.getChildAt(0).top
                // Example: firstVisibleItem 0 with the first row's top at -20 (partly scrolled)
                // gives false; at 0 or above it gives true.
                val enable = firstVisibleItem == 0 && topRowVerticalPosition >= 0
                createdView.findViewById<SwipeRefreshCustom>(R.id.refresh).isEnabled = enable
            }

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
        })

        // Passes the refresh view so updateFeedItems can clear its spinner when the response comes
        // back.
        createdView.findViewById<SwipeRefreshCustom>(R.id.refresh).setOnRefreshListener { updateFeedItems(createdView, createdView.findViewById(R.id.refresh)) }
    }

    /**
     * Nested, not inner, so it receives the fragment and root view explicitly. The like and
     * comment handlers mutate FeedElement objects in this list in place and then rebind with
     * notifyDataSetChanged.
     */
    class ListAdapter(private val isPersonalFeed: Boolean, private val elements: List<FeedElement>, val context: Activity, private val fragment: SocialFeed, private val mainview: View) : BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            // Rows are recycled, so every visibility and listener set below is set in both
            // branches; otherwise state from an earlier post would show on this one.
            if (convertView == null) convertView = LayoutInflater.from(context).inflate(R.layout.social_feed_item, parent, false)
            val item = getItem(position)
            // The options icon shows only for the user's own posts. With no stored user id the
            // default -1 is compared.
            if (item.user_id == App.instance.preferences!!.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1))
                (convertView!!.findViewById<View>(R.id.options) as ImageView).visibility = View.VISIBLE
            else (convertView!!.findViewById<View>(R.id.options) as ImageView).visibility = View.GONE

            //--------------------TEXT
            (convertView.findViewById<View>(R.id.text) as TextView).text = item.text
            // Shown only in the personal feed. In that feed a state of 1 hides it; for the user's
            // own posts, 0 shows "waiting" and -1 shows "not approved".
            val waitingForApprove = convertView.findViewById<TextView>(R.id.waiting_for_approval)

            if (isPersonalFeed) {
                if (item.state == 1) waitingForApprove.visibility = View.GONE //APPROVED
                else if (item.user_id == App.instance.preferences!!.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1)) {
                    if (item.state == 0) {//WAITING FOR APROOVE
                        waitingForApprove.text = context.getString(R.string.waiting_for_approval)
                    } else if (item.state == -1) {//APROOVE FAILED
                        waitingForApprove.text = context.getString(R.string.not_approved)
                    }
                    waitingForApprove.visibility = View.VISIBLE
                }
            } else waitingForApprove.visibility = View.GONE
            (convertView.findViewById<View>(R.id.post_date) as TextView).text = item.date

            //--------like_post---------
            (convertView.findViewById<View>(R.id.likes) as TextView).text = if (item.likes > 0) "" + item.likes + " " + context.getString(R.string.likes) else context.getString(R.string.no_likes)
            // Read once per bind and captured by the comment handler. The like and dislike calls
            // read the id from preferences again at click time.
            val userId = App.instance.preferences!!.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1)
            // Picks which of the liked or not-liked icons is visible, based on item.liked.
            toggleLike(item.liked, convertView)
            loadPostImage(item, convertView)
            loadPostUserPhoto(item, convertView)
            (convertView.findViewById<View>(R.id.post_user_name) as TextView).text = item.user_name + " " + context.getString(R.string.shared)
            showComments(item, convertView)
            setLikeAndCommentButtons(convertView, item, userId)
            (convertView.findViewById<View>(R.id.options) as ImageView).setOnClickListener {
                // The options icon itself is the anchor the dropdown opens under.
                val popUpView = convertView!!.findViewById<ImageView>(R.id.options)
                OptionsDialog(popUpView, context, item, mainview, fragment)
            }
            return convertView!!
        }

        /**
         * Tints the like button gray when liked and white otherwise. Both click handlers check
         * connectivity first, then the session; failing either shows a dialog instead of calling
         * the back office.
         */
        private fun setLikeAndCommentButtons(convertView: View?, item: FeedElement, userId: Int) {
            if (item.liked) (convertView!!.findViewById<View>(R.id.like_post) as ImageView).setColorFilter(ContextCompat.getColor(context, R.color.gray_text))
            else (convertView!!.findViewById<View>(R.id.like_post) as ImageView).setColorFilter(ContextCompat.getColor(context, R.color.white))
            (convertView.findViewById<View>(R.id.like_post) as ImageView).setOnClickListener {
                if (Utils.isOnline(context)) {
                    if (checkUserHasSession()) {
                        // Toggle behaviour: a liked post sends dislikePost, anything else sends
                        // likePost.
                        if (item.liked) {
                            App.instance.backOffice.dislikePost(item.post_id, App.instance.preferences!!.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1), object : Listener<Any> {
                                override fun onResponse(response: Any?) {
                                    // A null response means success. Example: likes 3 and liked
                                    // true becomes likes 2 and liked false, and the rebind shows
                                    // "2" plus the likes string with the not-liked icon.
                                    if (response == null && convertView != null) {
                                        item.likes = item.likes - 1
                                        item.liked = false
                                        (convertView.findViewById<View>(R.id.like_post) as ImageView).setColorFilter(ContextCompat.getColor(context, R.color.white))
                                        // Triggers getView for visible rows, which recomputes the
                                        // likes text and the liked icons from the mutated item.
                                        notifyDataSetChanged()
                                    } else Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                                }
                            })
                        } else {
                            App.instance.backOffice.likePost(item.post_id, App.instance.preferences!!.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1), object : Listener<Any> {
                                override fun onResponse(response: Any?) {
                                    // Mirror of the dislike path: count plus one, liked true, gray
                                    // tint.
                                    if (response == null && convertView != null) {
                                        item.likes = item.likes + 1
                                        item.liked = true
                                        (convertView.findViewById<View>(R.id.like_post) as ImageView).setColorFilter(ContextCompat.getColor(context, R.color.gray_text))
                                        notifyDataSetChanged()
                                    } else Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                                }
                            })
                        }
                    } else UserNeedsAuthenticationDialog(context)
                } else AlertDialog.Builder(context).setMessage(context.getString(R.string.no_internet)).setNeutralButton(context.getString(R.string.ok), null).show()
            }
            (convertView.findViewById<View>(R.id.comment_post) as ImageView).setOnClickListener(View.OnClickListener {
                if (Utils.isOnline(context)) {
                    if (checkUserHasSession()) {
                        val inflater = LayoutInflater.from(context)
                        // convertView is the parent only for layout params (not attached), and the
                        // cast requires it to be a ViewGroup.
                        val commentBox = inflater.inflate(R.layout.social_feed_comment_box, convertView as ViewGroup, false)
                        (commentBox.findViewById<View>(R.id.comment_box) as EditText).addTextChangedListener(object : TextWatcher {
                            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                            override fun afterTextChanged(editable: Editable) {
                                // Keeps the comment at 300 characters by removing the last
                                // character. The delete fires this watcher again, so pasting up to
                                // 305 characters trims one at a time down to 300, dropping
                                // trailing text. The counter only updates once the length is
                                // within the limit.
                                if (editable.length > 300) editable.delete(editable.length - 1, editable.length)
                                else (commentBox.findViewById<View>(R.id.character_count) as TextView).text = "" + editable.length + "/" + 300
                            }
                        })
                        // A new dialog and comment box are built on every click, so no text
                        // carries over between comments.
                        val alertDialog = AlertDialog.Builder(context)
                                .setTitle(context.getString(R.string.new_post))
                                .setView(commentBox)
                                .setPositiveButton(context.getString(R.string.comment)) { dialog, _ ->
                                    val mensagem = (commentBox.findViewById<View>(R.id.comment_box) as EditText).text.toString()
                                    // An empty comment gets a prompt and is not sent; the positive
                                    // button has already closed the input dialog.
                                    if (mensagem.length == 0) AlertDialog.Builder(context).setMessage(context.getString(R.string.write_something)).setNeutralButton(context.getString(R.string.close), null).show()
                                    else {
                                        // Sends with the userId captured at bind time, not a fresh
                                        // read from preferences.
                                        App.instance.backOffice.commentPost(item.post_id, userId, mensagem, object : Listener<Any> {
                                            override fun onResponse(response: Any?) {
                                                // On success the new comment is inserted at index 0
                                                // and shown without a refetch. It is built from the
                                                // stored name and photo and the device clock,
                                                // formatted with BackOffice.dateAndTimeFormat.
                                                if (response == null) {
                                                    val profilePhoto = App.instance.preferences!!.getString("ProfilePicture_" + App.instance.backOffice.currentIssuer, "")
                                                    val userName = App.instance.preferences!!.getString("Username_" + App.instance.backOffice.currentIssuer, "")
                                                    val dateFormat = BackOffice.dateAndTimeFormat
                                                    val c = Calendar.getInstance()
                                                    val date = dateFormat.format(c!!.time)
                                                    item.comments.add(0, FeedComment().setComment(0, profilePhoto, (commentBox.findViewById<View>(R.id.comment_box) as EditText).text.toString(), userName, date))
                                                    // Rebinding makes the new comment appear in the
                                                    // comment1 slot and pushes the earlier first comment
                                                    // to comment2.
                                                    notifyDataSetChanged()
                                                } else Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                                                dialog.dismiss()
                                            }
                                        })
                                    }
                                }.setNegativeButton(context.getString(R.string.cancelar), null)
                        alertDialog.show()
                    } else UserNeedsAuthenticationDialog(context)
                } else AlertDialog.Builder(context).setMessage(context.getString(R.string.no_internet)).setNeutralButton(context.getString(R.string.ok), null).show()
            })
        }

        /**
         * Shows the first two comments in list order. The "see all" row appears with the total
         * count once there are at least two comments. With none, that same row shows the
         * no-comments text and its click is a no-op.
         */
        private fun showComments(item: FeedElement, convertView: View?) {
            if (item.comments.isNotEmpty()) {
                (convertView!!.findViewById<View>(R.id.comment1) as LinearLayout).visibility = View.VISIBLE
                (convertView.findViewById<View>(R.id.comment1_text) as TextView).text = item.comments[0].text
                (convertView.findViewById<View>(R.id.comment1_username) as TextView).text = item.comments[0].user_name + ":"
                (convertView.findViewById<View>(R.id.comment1_date) as TextView).text = item.comments[0].created
                Glide.with(context)
                        .load(item.comments[0].user_photo)
                        .apply(RequestOptions()
                                .centerCrop())
                        .into(convertView.findViewById(R.id.comment1_userphoto))
                // Example: with one comment, comment1 is shown and comment2 and the see-all row
                // are hidden; with three, both slots are shown and the see-all text ends with 3
                // followed by ")".
                if (item.comments.size >= 2) {
                    (convertView.findViewById<View>(R.id.comment2) as LinearLayout).visibility = View.VISIBLE
                    (convertView.findViewById<View>(R.id.comment2_text) as TextView).text = item.comments[1].text
                    (convertView.findViewById<View>(R.id.comment2_username) as TextView).text = item.comments[1].user_name + ":"
                    (convertView.findViewById<View>(R.id.comment2_date) as TextView).text = item.comments[1].created
                    Glide.with(context)
                            .load(item.comments[1].user_photo)
                            .apply(RequestOptions()
                                    .centerCrop())
                            .into(convertView.findViewById(R.id.comment2_userphoto))
                } else (convertView.findViewById<View>(R.id.comment2) as LinearLayout).visibility = View.GONE
                if (item.comments.size >= 2) {
                    (convertView.findViewById<View>(R.id.ver_mais_text) as TextView).text = context.getString(R.string.see_all_comments) + item.comments.size + ")"
                    (convertView.findViewById<View>(R.id.ver_mais) as LinearLayout).visibility = View.VISIBLE
                    (convertView.findViewById<View>(R.id.ver_mais) as LinearLayout).setOnClickListener {
                        // The progress dialog is attached to ChildEventMainActivity.instance, not
                        // to this adapter's context.
                        val dialog = Utils.progressDialog(ChildEventMainActivity.instance)
                        dialog.show()
                        App.instance.backOffice.getAllComments(item.post_id, 0, 100, object : Listener<Any> {
                            override fun onResponse(response: Any?) {
                                // The dialog is dismissed before the result is checked, so it
                                // closes on failure too.
                                dialog.dismiss()
                                if (response != null) {
                                    val bundle = Bundle()
                                    // Cast assumes the response is an ArrayList<FeedComment>; it
                                    // is passed to PostComments as a Parcelable array under
                                    // "Comments".
                                    bundle.putParcelableArray("Comments", (response as ArrayList<FeedComment>).toTypedArray())
                                    val postComments = PostComments()
                                    postComments.arguments = bundle
                                    (context as ChildEventMainActivity).performTransaction(postComments)
                                } else Toast.makeText(ChildEventMainActivity.instance, ChildEventMainActivity.instance.getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                            }
                        })
                    }
                } else (convertView.findViewById<View>(R.id.ver_mais) as LinearLayout).visibility = View.GONE
            } else {
                (convertView!!.findViewById<View>(R.id.comment1) as LinearLayout).visibility = View.GONE
                (convertView.findViewById<View>(R.id.comment2) as LinearLayout).visibility = View.GONE
                (convertView.findViewById<View>(R.id.ver_mais) as LinearLayout).visibility = View.VISIBLE
                (convertView.findViewById<View>(R.id.ver_mais_text) as TextView).text = context.getString(R.string.no_comments)
                (convertView.findViewById<View>(R.id.ver_mais) as LinearLayout).setOnClickListener {  }
            }
        }

        /**
         * Only one of the two heart icons is visible at a time.
         */
        private fun toggleLike(liked: Boolean, convertView: View?) {
            if (liked) {
                (convertView!!.findViewById<View>(R.id.liked) as ImageView).visibility = View.VISIBLE
                (convertView.findViewById<View>(R.id.not_liked) as ImageView).visibility = View.GONE
            } else {
                (convertView!!.findViewById<View>(R.id.liked) as ImageView).visibility = View.GONE
                (convertView.findViewById<View>(R.id.not_liked) as ImageView).visibility = View.VISIBLE
            }
        }

        private fun loadPostUserPhoto(item: FeedElement, convertView: View?) {
            Glide.with(context)
                    .load(item.user_photo)
                    .apply(RequestOptions()
                            .centerCrop())
                    .into(convertView!!.findViewById(R.id.post_user_photo))
        }

        /**
         * Only the first photo is shown and opened full screen. The spinner stays visible until
         * one of the Glide listener callbacks hides it.
         */
        private fun loadPostImage(item: FeedElement, convertView: View?) {
            val photos = item.photo
            if (photos != null && photos.isNotEmpty()) {
                (convertView!!.findViewById<View>(R.id.image) as ImageView).visibility = View.VISIBLE
                (convertView.findViewById<View>(R.id.loading) as ProgressBar).visibility = View.VISIBLE
                (convertView.findViewById<View>(R.id.image) as ImageView).setOnClickListener {
                    val intent = Intent(context, FullScreenImage::class.java)
                    // Reads item.photo again at click time; the earlier check covered the value at
                    // bind time.
                    intent.putExtra("ImagePath", item.photo!![0].imageUrl)
                    context.startActivity(intent)
                }
                Glide.with(context)
                        .load(photos[0].imageUrl)
                        .apply(RequestOptions().placeholder(R.drawable.image_not_found))
                        .listener(object : RequestListener<Drawable?> {
                            // Returning true tells Glide the result was handled, so the drawable
                            // must be set on the view manually here.
                            override fun onResourceReady(resource: Drawable, model: Any, target: com.bumptech.glide.request.target.Target<Drawable?>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                                (convertView.findViewById<View>(R.id.loading) as ProgressBar).visibility = View.GONE
                                (convertView.findViewById<View>(R.id.image) as ImageView).setImageDrawable(resource)
                                Log.e("image", "success")
                                return true
                            }

                            // Returning true also stops Glide from applying an error drawable; the
                            // image view is hidden instead of showing a broken image.
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: com.bumptech.glide.request.target.Target<Drawable?>, isFirstResource: Boolean): Boolean {
                                (convertView.findViewById<View>(R.id.image) as ImageView).visibility = View.GONE
                                (convertView.findViewById<View>(R.id.loading) as ProgressBar).visibility = View.GONE
                                Log.e("image", "failed")
                                return true
                            }
                        })
                        .into((convertView.findViewById<View>(R.id.image) as ImageView))
            } else {
                (convertView!!.findViewById<View>(R.id.image) as ImageView).visibility = View.GONE
                (convertView.findViewById<View>(R.id.loading) as ProgressBar).visibility = View.GONE
                (convertView.findViewById<View>(R.id.image) as ImageView).setOnClickListener {  }
            }
        }

        override fun getItem(position: Int): FeedElement {
            return elements[position]
        }

        override fun getItemId(position: Int): Long {
            // Row ids are post ids, so two elements with the same post_id share an id.
            return elements[position].post_id.toLong()
        }

        override fun getCount(): Int {
            return elements.size
        }


        /**
         * Builds an Edit/Delete dropdown and shows it under the anchor, shifted 4 px left. The
         * labels must match the strings OptionsOnItemClickListener compares against, since choices
         * are matched by text.
         */
        fun OptionsDialog(view: View, activity: Activity, item: FeedElement, rootView: View, fragment: SocialFeed) {
            val removeTxt = fragment.getString(R.string.delete)
            val editTxt = fragment.getString(R.string.edit)
            val arrayContent = arrayOf(
                    editTxt,
                    removeTxt)

            val popup = popupWindow(arrayContent, -1, activity, item, rootView, fragment)
            popup.showAsDropDown(view, -4, 0)
        }


        /**
         * The list is the popup's only content. It is 160 dp wide, its height wraps its rows, and
         * it is focusable so it takes input while open.
         */
        fun popupWindow(popUpContents: Array<String>, colorId: Int, activity: Activity, item: FeedElement, rootView: View, fragment: SocialFeed): PopupWindow {

            // initialize a pop up window type
            val windowManager = activity.windowManager
            val size = Point()
            windowManager.defaultDisplay.getSize(size)
            val popupWindow = PopupWindow(activity)

            // the drop down list is a list view
            val optionsList = ListView(activity)

            // set our adapter and pass our pop up window contents
            optionsList.adapter = popupAdapter(popUpContents, activity)

            // set the item click listener
            optionsList.onItemClickListener = OptionsOnItemClickListener(popupWindow, activity, item, rootView, fragment)

            // some other visual settings for popup window
            popupWindow.isFocusable = true
            // dpToPx converts density-independent pixels to the device's pixel count.
            popupWindow.width = Utils.dpToPx(160, activity)
            popupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT

            // set the list view as pop up window content
            popupWindow.contentView = optionsList

            return popupWindow
        }


        private fun popupAdapter(contentArray: Array<String>, context: Context): ArrayAdapter<String> {

            // Each row is a fresh TextView, not a recycled one, with white 18 sp text, 10 px side
            // padding and 8 dp top and bottom padding; fine for a two-item menu.
            return object : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, contentArray) {

                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

                    val listItem = getItem(position)

                    val listItemText = TextView(context)
                    listItemText.text = listItem
                    listItemText.textSize = 18f
                    listItemText.setPadding(10, Utils.dpToPx(8, context), 10, Utils.dpToPx(8, context))
                    listItemText.setTextColor(Color.WHITE)
                    return listItemText
                }
            }
        }


        /**
         * Built per popup, holding the post and views that the delete and edit actions need.
         */
        class OptionsOnItemClickListener(
                private val popupWindow: PopupWindow, val activity: Activity, val item: FeedElement, val rootView: View, val fragment: SocialFeed) : AdapterView.OnItemClickListener {

            override fun onItemClick(parent: AdapterView<*>, v: View, position: Int, id: Long) {

                // Menu choices are matched by label text, not by position, so reordering the array
                // does not change which action runs.
                val selectedItemText = (v as TextView).text

                // check selected menu item
                if (selectedItemText == activity.getString(R.string.delete)) {
                    popupWindow.dismiss()
                    deletePost(activity, item, rootView, fragment)
                }
                if (selectedItemText == activity.getString(R.string.edit)) {
                    popupWindow.dismiss()
                    editPost(activity, item)
                }
            }

            /**
             * Passes the post's text and id to EditPost by writing them to preferences under
             * issuer-scoped keys. apply updates the in-memory values at once, before the
             * transaction starts.
             */
            private fun editPost(activity: Activity, item: FeedElement) {
                val editor = App.instance.preferences!!.edit()
                editor.putString("PostComment_" + App.instance.backOffice.currentIssuer, item.text)
                editor.putInt("PostId_" + App.instance.backOffice.currentIssuer, item.post_id)
                editor.apply()
                (activity as ChildEventMainActivity).performTransaction(EditPost())
            }

            /**
             * Asks for confirmation first. After the back office confirms the delete, the whole
             * feed is refetched rather than the row being removed locally.
             */
            private fun deletePost(activity: Activity, item: FeedElement, rootView: View, fragment: SocialFeed) {
                AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.delete_post))
                        .setNegativeButton(activity.getString(R.string.nao), null)
                        .setPositiveButton(activity.getString(R.string.sim)) { dialog, _ ->
                            dialog.dismiss()
                            App.instance.backOffice.deletePost(item.post_id, App.instance.preferences!!.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1), object : Listener<Any> {
                                override fun onResponse(response: Any?) {
                                    // A null response is success here. rootView is a non-null
                                    // parameter, so only the response decides the branch.
                                    if (response == null && rootView != null) {
                                        fragment.updateFeedItems(rootView, null)
                                    } else Toast.makeText(activity, activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                                }
                            })
                        }.show()
            }

        }
    }

    companion object {
        /**
         * Shared by both action buttons when checkUserHasSession fails.
         */
        internal fun UserNeedsAuthenticationDialog(context: Context) {
            AlertDialog.Builder(context).setMessage(context.getString(R.string.login_needed)).setPositiveButton(context.getString(R.string.ok), null).show()
        }

        /**
         * A missing key returns the default "", so a user who never logged in for this issuer has
         * no session.
         */
        internal fun checkUserHasSession(): Boolean {
            return App.instance.preferences!!.getString("Username_" + App.instance.backOffice.currentIssuer, "") != ""
        }
    }
}
