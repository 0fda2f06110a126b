/*
 * Shows the "more" menu screen, where each button opens another fragment through
 * MainActivity.performTransaction and usually passes an INFO_THEME argument. Extra menu rows are
 * built from JSON kept in shared preferences. The profile label and picture switch on whether a
 * user id is stored for the current issuer. Order history is fetched from the back office into a
 * list held in the companion object. YouTube results arrive later through the IYoutube callback
 * postExecuteMethod, which opens the video list.
 */
package pt.aldalor.apic.main_menu

import android.os.Bundle
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import pt.aldalor.apic.App
import pt.aldalor.apic.BuildConfig
import pt.aldalor.apic.MainActivity
import pt.aldalor.apic.PHOTO_PERMISSIONS
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic.WebviewSimple
import pt.aldalor.apic.lists.DetailedList
import pt.aldalor.apic.lists.small_rows_list.CreateOrderHistoryDialog
import pt.aldalor.apic.notifications.NotificationsHistory
import pt.aldalor.apic.photos.selfie.TakeAPhoto
import pt.aldalor.apic.social_networks.youtube.IYoutube
import pt.aldalor.apic.social_networks.youtube.VideoItem
import pt.aldalor.apic.social_networks.youtube.Youtube
import pt.aldalor.apic.social_networks.youtube.YoutubeTask
import pt.aldalor.apic.user_profile.UserProfile
import pt.aldalor.backend.database.tables.Order
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener

/**
 * Reads the same entry of the theme array, index 1, as the contacts button below.
 */
val ARTIGOS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[1]

class More : Fragment(), IYoutube {
    /**
     * Assigned in onCreateView; buildDynamicMenus and onResume read it, so they must run after
     * onCreateView or the lateinit access throws.
     */
    private lateinit var v: View
    /**
     * Set in onCreateView, and every use in this class dereferences it with !!.
     */
    private var preferences: SharedPreferences? = null

    companion object {
        /**
         * Lives in the companion, so it is shared by every instance and survives between openings
         * of the screen; when a request returns "403", the dialog shows whatever list was loaded
         * before.
         */
        val orderHistory : MutableList<Order> = mutableListOf()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        preferences = App.instance.preferences
        v = inflater.inflate(R.layout.fragment_more, container, false)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fetch user picture
        val userPhoto = view.findViewById<ImageView>(R.id.userimage)
        // The picture is loaded here and loaded again in onResume.
        fetchUserPicture(userPhoto)
        // Dynamic Menus
        buildDynamicMenus()
        //NotificationsHistory Button
        view.findViewById<ImageButton>(R.id.notification_history).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                val args = Bundle()
                args.putString("INFO_THEME", getString(R.string.menu_form))
                val fr = NotificationsHistory()
                fr.arguments = args
                (activity as MainActivity).performTransaction(fr)
            }
        })
        //Order History with alert dialog
        view.findViewById<LinearLayout>(R.id.order_history_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The dialog is dismissed only inside the response callback.
                val progressDialog = Utils.progressDialog(App.instance.mainActivity)
                progressDialog.show()
                App.instance.backOffice.getUserOrders(object : Listener<Any> {
                    override fun onResponse(response: Any?) {
                        progressDialog.dismiss()
                        // Any response other than the string "403" is cast to List<Order> and
                        // replaces the cached list; the dialog is built in both cases.
                        if (response != "403") {
                            orderHistory.clear()
                            orderHistory.addAll(response as List<Order>)
                        }
                        CreateOrderHistoryDialog(orderHistory)
                    }
                })
            }
        })

        //CHEFS Layout with Extra Argument
        val chefsTheme  = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
        // Theme indices 0 to 3 feed, in order, the chefs, contacts, about and delivery places
        // buttons; all four open DetailedList.
        view.findViewById<LinearLayout>(R.id.chefs_btn).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                val args = Bundle()
                args.putString("INFO_THEME", chefsTheme)
                val fr = DetailedList()
                fr.arguments = args
                (activity as MainActivity).performTransaction(fr)
            }
        })
        //CONTATOS Layout with Extra Argument
        val contactosTheme  = BuildConfig.THEMES_ARRAY_NOT_PARSED[1]
        view.findViewById<LinearLayout>(R.id.contacts_btn).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                val args = Bundle()
                args.putString("INFO_THEME", contactosTheme)
                val fr = DetailedList()
                fr.arguments = args
                (activity as MainActivity).performTransaction(fr)
            }
        })
        //ACERCA Layout with Extra Argument
        val acercaTheme   = BuildConfig.THEMES_ARRAY_NOT_PARSED[2]
        view.findViewById<LinearLayout>(R.id.about_btn).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                val args = Bundle()
                args.putString("INFO_THEME", acercaTheme)
                val fr = DetailedList()
                fr.arguments = args
                (activity as MainActivity).performTransaction(fr)
            }
        })
        //FACEBOOK Layout with Extra Argument
        view.findViewById<LinearLayout>(R.id.facebook_btn).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                // The link is stored per issuer under "PARAMS_FACEBOOKLINK_" plus currentIssuer; a
                // missing key yields the "" default, so the toast is shown instead.
                if(preferences!!.getString("PARAMS_FACEBOOKLINK_" + App.instance.backOffice.currentIssuer,"")!= ""){
                    val args = Bundle()
                    args.putString("INFO_THEME", "Facebook")
                    args.putString("URL", preferences!!.getString("PARAMS_FACEBOOKLINK_" + App.instance.backOffice.currentIssuer,""))
                    val fr = WebviewSimple()
                    fr.arguments = args
                    (activity as MainActivity).performTransaction(fr)
                }
                else{
                    Toast.makeText(App.instance.mainActivity,"Temporariamente Indesponivel",Toast.LENGTH_SHORT).show()
                }
            }
        })
        //YOUTUBE Layout: the event's channel, whose videos come back in postExecuteMethod
        view.findViewById<LinearLayout>(R.id.youtube_btn).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                // The Boolean from execute decides the toast; on a false result nothing else
                // happens here.
                if (!YoutubeTask(this@More, null).execute()) {
                    Toast.makeText(App.instance.mainActivity, getString(R.string.not_available), Toast.LENGTH_SHORT).show()
                }
            }
        })
        //LOCAIS DE ENTREGA CHANGE
        val locaisDeEntregaTheme   = BuildConfig.THEMES_ARRAY_NOT_PARSED[3]
        view.findViewById<LinearLayout>(R.id.delivery_places).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                val args = Bundle()
                args.putString("INFO_THEME", locaisDeEntregaTheme)
                val fr = DetailedList()
                fr.arguments = args
                (activity as MainActivity).performTransaction(fr)
            }
        })
        //USER PROFILE
        view.findViewById<ImageView>(R.id.userimage).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                (activity as MainActivity).performTransaction(UserProfile())
            }
        })
        view.findViewById<LinearLayout>(R.id.login_bt).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                (activity as MainActivity).performTransaction(UserProfile())
            }
        })
    }

    /* Dynamic Buttons Builder */
    private fun buildDynamicMenus() {
        //The menus are stored as JSON in the DynamicMenus preference
        val dynamicMenus : List<APIInterface.DynamicMenus>
        // A missing key returns "", which skips the block, so no dynamic rows are added.
        val result = preferences!!.getString("DynamicMenus","")
        val gson = Gson()
        val dynamicMenuContainer : LinearLayout = v.findViewById(R.id.dynamic_menu_container)
        if(result != "") {
            // The anonymous TypeToken subclass keeps the generic type List<DynamicMenus> so that
            // Gson can build the list elements.
            dynamicMenus = gson.fromJson(result,object : TypeToken<List<APIInterface.DynamicMenus>>() {}.type)
            for (menu in dynamicMenus) {
                // Because this is set inside the loop, the container becomes visible only when the
                // list has at least one entry.
                dynamicMenuContainer.visibility = View.VISIBLE
                val inflater = LayoutInflater.from(App.instance.mainActivity)
                //call dynamicmenu_item.xml
                val convertView =  inflater.inflate(R.layout.dynamicmenu_item, dynamicMenuContainer,false)
                // A menu whose name is null throws here through !!.
                convertView.findViewById<TextView>(R.id.menu_name).text = menu.name!!
                Glide.with(App.instance.mainActivity)
                    .load(menu.image_url)
                    .into(convertView.findViewById<ImageView>(R.id.menu_image))
                convertView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val args = Bundle()
                        // The title is upper-cased with the device's default locale; the menu url
                        // must be non-null, or !! throws on click.
                        args.putString("INFO_THEME", menu.name!!.uppercase(java.util.Locale.getDefault()))
                        args.putString("URL", menu.url!!)
                        val fr = WebviewSimple()
                        fr.arguments = args
                        (activity as MainActivity).performTransaction(fr)
                    }
                })
                dynamicMenuContainer.addView(convertView)
            }
        }
    }

    override fun onResume() {
        // The user counts as logged in when an id is stored under "UserId_" plus currentIssuer; -1
        // is the default when it is absent.
        if(preferences!!.getInt("UserId_" + App.instance.backOffice.currentIssuer, -1) != -1){
            // Reads the same preferences object that onCreateView stored in preferences.
            v.findViewById<TextView>(R.id.username_label).text = App.instance.preferences.getString("Username_" + App.instance.backOffice.currentIssuer,"")
            // Logged in shows "see profile" and hides the plain profile label; the else branch
            // reverses both.
            v.findViewById<TextView>(R.id.see_profile_label).visibility = View.VISIBLE
            v.findViewById<TextView>(R.id.profile_label).visibility = View.GONE
            fetchUserPicture(v.findViewById<ImageView>(R.id.userimage))
        }else{
            // With no user, the name label falls back to the perfil string.
            v.findViewById<TextView>(R.id.username_label).text = getText(R.string.perfil)
            v.findViewById<TextView>(R.id.see_profile_label).visibility = View.GONE
            v.findViewById<TextView>(R.id.profile_label).visibility = View.VISIBLE
            fetchUserPicture(v.findViewById<ImageView>(R.id.userimage))
        }
        // super.onResume is called after the views are updated.
        super.onResume()
    }

    /**
     * Builds the arguments for the Youtube fragment from the task's results; the ArrayList is
     * stored as a Serializable.
     */
    override fun postExecuteMethod(videos: ArrayList<VideoItem>, nextPageToken: String?, isChannel : Boolean) {
        val args = Bundle()
        args.putSerializable("VIDEOS", videos)
        args.putString("INFO_THEME", "YOUTUBE")
        args.putBoolean("IS_CHANNEL",isChannel)
        // NEXT_PAGE_TOKEN is put only when a token exists, so the receiving fragment sees no key
        // when there is no next page.
        if (nextPageToken != null) {
            args.putString("NEXT_PAGE_TOKEN", nextPageToken)
        }
        val fr = Youtube()
        fr.arguments = args
        (activity as MainActivity).performTransaction(fr)
    }

    /**
     * Loads the picture stored under "ProfilePicture_" plus currentIssuer into the view, cropped
     * to a circle, with user_white as the placeholder.
     */
    private fun fetchUserPicture(userPhoto : ImageView?){
        val profilePicture = preferences!!.getString("ProfilePicture_" + App.instance.backOffice.currentIssuer,"")
        // A null view throws here through !!; clearing the color filter removes any tint before
        // the new image is drawn.
        userPhoto!!.colorFilter = null
        userPhoto.colorFilter = null
        userPhoto.invalidate()
        // DiskCacheStrategy.ALL lets Glide cache both the original and the circle-cropped image on
        // disk.
        Glide.with(this)
            .load(profilePicture)
            .apply(RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.user_white)
                .circleCrop())
            .into(userPhoto)
    }

    /**
     * Same loading as fetchUserPicture, but reads the "ProfilePicture" key with no issuer suffix
     * and leaves the color filter unchanged.
     */
    private fun fetchDefaultUserPicture(userPhoto : ImageView?){
        val profilePicture = preferences!!.getString("ProfilePicture","")
        Glide.with(this)
            .load(profilePicture)
            .apply(RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.user_white)
                .circleCrop())
            .into(userPhoto!!)

    }

    /**
     * Handles only the PHOTO_PERMISSIONS request code; TakeAPhoto opens only when
     * Utils.checkGrantedPermissions accepts the results.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(requestCode == PHOTO_PERMISSIONS){
            if (Utils.checkGrantedPermissions(grantResults)) {
                (activity as MainActivity).performTransaction(TakeAPhoto())
            }
        }
    }

}
