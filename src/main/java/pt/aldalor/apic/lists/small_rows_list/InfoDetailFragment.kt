/*
 * Builds the detail screen for one info item, loaded by the id in the arguments. onCreateView
 * fetches the item and settles the theme first. A notification takes on its item's category as
 * theme. The theme decides whether the ORADORES_THEME layout is used. setContent and
 * setBottomButtons then fill the title, subtitle, image and video button from that same item.
 */
package pt.aldalor.apic.lists.small_rows_list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.sql.SQLException

import pt.aldalor.apic.App
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils
import pt.aldalor.apic.main_menu.ORADORES_THEME
import pt.aldalor.backend.database.tables.InfoItem

class InfoDetailFragment : DetailFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no parent container, no view is built and null is returned.
        container ?: return null
        var rootView = inflater.inflate(R.layout.detail_view, container, false)

        try {
            val args  = arguments ?: return null
            val theme = args.getString("theme")
            this.theme  = theme!!
            item = App.instance.database.infoDao.queryForId(args.getInt("id"))
            // A notification takes its item's category as theme, so one whose category equals
            // ORADORES_THEME gets the oradores layout below.
            if (this.theme == getString(R.string.notifications) && item is InfoItem) {
                this.theme = (item as InfoItem).category
            }

        } catch (e: SQLException) {
            // A failed query is only printed, and the layout is still built with whatever theme
            // and item are set.
            e.printStackTrace()
        }
        // The oradores branch returns its own inflated layout and never sets up the upper menu.
        if (this.theme == ORADORES_THEME) {
            setLayout(inflater.inflate(R.layout.detail_view_oradores, container, false)
                .also { rootView = it }, activity!!)
        } else {
            setLayout(rootView, activity!!)
            super.setUpperMenu(rootView = rootView)
        }

        return rootView
    }

    override fun setContent(rootView: View) {
        super.setContent(rootView)
        (item as InfoItem).apply {
            if (theme == ORADORES_THEME) Utils.fillImageView(
                this@InfoDetailFragment, rootView.findViewById(R.id.image), this,false,
                false, true)
            if (isShowTitle) {
                rootView.findViewById<TextView>(R.id.title_main).run {
                    text = item.title
                    visibility = View.VISIBLE
                }
            } else rootView.findViewById<TextView>(R.id.title_main).visibility = View.GONE

            // The subtitle is read from the item's stored options, and a null or empty value hides
            // the field.
            val subtitle = Utils.getValueFrom(optionsStored, "Subtitle")
            val tvSubtitle = rootView.findViewById<TextView>(R.id.subtitle)
            if (!subtitle.isNullOrEmpty()) {
                tvSubtitle.text = subtitle
                tvSubtitle.visibility = View.VISIBLE
            } else {
                tvSubtitle.visibility = View.GONE
            }
        }
    }

    override fun setBottomButtons(v: View) {
        super.setBottomButtons(v)
        (item as InfoItem).apply {
            // The video button is driven by the item's "Video Link" option.
            Utils.startYoutubeWithFullscreenOption(
                activity!!, this, v.findViewById(R.id.video_button_icon),
                v.findViewById(R.id.video_button), optionValue = "Video Link")
        }
    }
}
