/*
 * Shows the users returned by the backend as a swipe-to-refresh list, leaving out the logged-in
 * user, with per-row actions for profile, call and email. onCreateView creates the shared user
 * list, the wait dialog and the adapter that reads that same list. onViewCreated then calls
 * update. update asks getToken whether an app update is pending, and either shows the update
 * dialog or goes on to performUpdates. performUpdates refills the shared list in place, notifies
 * the adapter and dismisses the wait dialog.
 */
package pt.aldalor.apic.networking

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.ListFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import pt.aldalor.apic.App
import pt.aldalor.apic.ChildEventMainActivity
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic._libraries.SwipeRefreshCustom
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener

class NetworkingList : ListFragment() {
    /**
     * The adapter holds this same list instance, so performUpdates must clear and refill it rather
     * than replace it, or the adapter would keep showing the old list.
     */
    private var allUsers: MutableList<User>? = null
    private var listAdapter: UsersAdapter? = null
    /**
     * Created only when onCreateView builds a fresh list, so every later use checks it for null.
     */
    private var progress: ProgressDialog? = null
    lateinit var swipe: SwipeRefreshCustom
    lateinit var v: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.listview_default, container, false)

        //check for parceled data; none is kept, so a restored fragment builds its list too
        if (savedInstanceState == null || allUsers == null) {
            allUsers = ArrayList()
            progress = ProgressDialog(activity as Context?)
            progress!!.isIndeterminate = true
            progress!!.setCancelable(true)
            progress!!.setCanceledOnTouchOutside(false)
            progress!!.show()
            // setContentView is called after show, replacing the dialog's own content with the
            // wait layout.
            progress!!.setContentView(R.layout.wait)
            progress!!.setOnCancelListener(object : DialogInterface.OnCancelListener {
                override fun onCancel(di: DialogInterface) {
                    // Cancelling the wait dialog also leaves this screen, so the user is not left
                    // on a list that is still empty.
                    progress!!.dismiss()
                    requireActivity().onBackPressed()
                }
            })
            setListAdapter(UsersAdapter(requireActivity(), allUsers))
        }
        Utils.navigationBar(v, getString(R.string.rede), requireActivity())
        swipe = v.findViewById<View>(R.id.swipe_container) as SwipeRefreshCustom
        // When offline no request is made, so nothing else would clear the spinner; it is stopped
        // here by hand.
        swipe!!.setOnRefreshListener{
            if(Utils.isOnline(requireActivity())){
                update()
            }
            else{
                Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                swipe!!.isRefreshing = false
            }
        }
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        if (swipe!!.isEnabled) {
            swipe!!.setMyScrollableView(listView)
        }
        // The first load starts here rather than in onCreateView because the callbacks use v,
        // swipe and listView, which must exist by then.
        update()
    }

    /**
     * A non-null Int response is handed to Utils.showUpdateDialog with performUpdates as the
     * dialog action. If that returns false the load goes ahead at once; if true, the spinner is
     * stopped and loading waits on the dialog. Any other response loads directly.
     */
    private fun update() {
        App.instance.backOffice.getToken(App.instance.backOffice.currentKID,
                App.instance.backOffice.currentIssuer, object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // The backend answers asynchronously, so the fragment may already be detached;
                // using activity!! or views then would throw.
                if (isAdded) {
                    if (response != null && response is Int) {
                        if (!Utils.showUpdateDialog(response, activity!!, { _, _ -> performUpdates() }, v.findViewById<View>(R.id.update_available) as TextView)) {
                            performUpdates()
                        } else {
                            swipe!!.isRefreshing = false
                        }
                    } else {
                        performUpdates()
                    }
                }
            }
        })
    }

    /**
     * Public because the update dialog also calls it as its action.
     */
    fun performUpdates() {
        if (Utils.isOnline(requireActivity()) && isAdded) {
            App.instance.backOffice.getAllUsers(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (isAdded) {
                        // The spinner is stopped on any response, even one that is not a list, so
                        // a failed call does not leave it running.
                        swipe!!.isRefreshing = false
                        if (response != null && response is List<*>) {
                            allUsers!!.clear()
                            for (apiUser in response) {
                                // Elements that are not APIInterface.User are skipped without
                                // error.
                                if (apiUser is APIInterface.User) {
                                    val user = User()
                                    user.id = apiUser.user_id
                                    user.name = apiUser.name
                                    user.email = apiUser.email
                                    user.phone = apiUser.phone
                                    user.picture = apiUser.picture
                                    // skip the currently logged-in user
                                    if (user.id != App.instance.preferences.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1)) {
                                        allUsers!!.add(user)
                                    }
                                }
                            }
                            if (getListView() != null && listView.adapter != null) (listView.adapter as UsersAdapter).notifyDataSetChanged()
                        }
                        // The wait dialog closes after the first response of any kind; later
                        // refreshes find it already dismissed.
                        if (progress != null) progress!!.dismiss()
                    }
                }
            })
        }
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        (listView.adapter as UsersAdapter).setSelectedIndex(position)
    }

    /**
     * An inner class because it needs the fragment itself for Glide, startActivity and getString.
     */
    inner class UsersAdapter(val context: Context, val data: List<User>?) : BaseAdapter() {
        /**
         * -1 means no row is expanded.
         */
        private var selectedIndex = -1
        override fun getCount(): Int {
            return if (data != null) data.size else 0
        }

        override fun getItem(position: Int): Any? {
            return if (data != null) data[position] else null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Rows are recycled through convertView, so each call re-sets text, visibility and click
         * listeners for the current user.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var row = convertView
            if (row == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                row = inflater.inflate(R.layout.listview_item_networking, parent, false)
            }
            val user = data!![position]
            val icon = row!!.findViewById<View>(R.id.image) as ImageView
            // Glide bound to the fragment drops the load when the fragment goes away; the image is
            // cropped to a circle.
            Glide.with(this@NetworkingList).load(user.picture).apply(RequestOptions.circleCropTransform()).into(icon)
            val name = row.findViewById<View>(R.id.title) as TextView
            name.text = user.name
            val listener: View.OnClickListener = object : View.OnClickListener {
                override fun onClick(v: View) {
                    val args = Bundle()
                    args.putString("nome", user.name)
                    args.putString("empresa", user.option1)
                    args.putString("cargo", user.option2)
                    args.putString("foto", user.picture)
                    args.putString("email", user.email)
                    args.putString("telefone", user.phone)
                    val fragment = UserDetail()
                    fragment.arguments = args
                    (context as ChildEventMainActivity).performTransaction(fragment)
                }
            }
            row.findViewById<View>(R.id.perfis_bt).setOnClickListener(listener)
            val phoneBt = row.findViewById<View>(R.id.call_bt)
            // A null or empty phone hides the button. ACTION_DIAL only opens the dialer with the
            // number filled in and does not place the call.
            if (user.phone == null || user.phone!!.length == 0) {
                phoneBt.visibility = View.GONE
            } else {
                phoneBt.visibility = View.VISIBLE
                phoneBt.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val callPhoneIntent = Intent(Intent.ACTION_DIAL)
                        callPhoneIntent.data = Uri.parse("tel:" + user.phone)
                        startActivity(callPhoneIntent)
                    }
                })
            }
            val emailBt = row.findViewById<View>(R.id.email_bt)
            // A null or empty email hides the button. Otherwise a chooser is shown for apps that
            // take message/rfc822, and if none can handle it a toast is shown.
            if (user.email == null || user.email!!.length == 0) {
                emailBt.visibility = View.GONE
            } else {
                emailBt.visibility = View.VISIBLE
                emailBt.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val i = Intent(Intent.ACTION_SEND)
                        i.putExtra(Intent.EXTRA_EMAIL, arrayOf(user.email))
                        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                        i.type = "message/rfc822"
                        try {
                            startActivity(Intent.createChooser(i, getString(R.string.info_mail_chooser)))
                        } catch (ex: ActivityNotFoundException) {
                            Toast.makeText(activity, getString(R.string.compatible_apps), Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }
            val childDetails = row.findViewById<View>(R.id.child)
            // Only the selected row shows its details; tapping it again collapses it (setSelectedIndex).
            if (selectedIndex == position) {
                childDetails.visibility = View.VISIBLE
            } else {
                childDetails.visibility = View.GONE
            }
            return row
        }

        fun setSelectedIndex(index: Int) {
            // With selectedIndex 2, tapping row 2 sets -1 and collapses it, while tapping row 5
            // sets 5. notifyDataSetChanged redraws the rows so getView applies the new visibility.
            selectedIndex = if (selectedIndex == index) -1 else index
            notifyDataSetChanged()
        }

    }
}
