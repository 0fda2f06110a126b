package pt.aldalor.apic.user_profile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.Switch

import androidx.fragment.app.Fragment

import pt.aldalor.apic.App
import pt.aldalor.apic.LoadingScreen
import pt.aldalor.apic.R
import pt.aldalor.apic.Utils

/**
 * Settings, titled by the "theme" argument: push notifications on or off ("UseNotifications", read
 * by the messaging service, on by default) and the language pt/en/es ("Language"). Choosing another
 * language sets "ChangingLanguage" and restarts the app from LoadingScreen, which then downloads the
 * content again and shows the screens in that language.
 */
class ConfigurationFragment : Fragment() {

    private val languages = mapOf(R.id.language_pt to "pt", R.id.language_en to "en", R.id.language_es to "es")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.configuration, container, false)
        Utils.navigationBar(rootView, arguments?.getString("theme") ?: "", requireActivity())
        val preferences = App.getInstance().preferences

        val notifications = rootView.findViewById<Switch>(R.id.notifications_switch)
        notifications.isChecked = preferences.getBoolean("UseNotifications", true)
        notifications.setOnCheckedChangeListener { _, checked ->
            preferences.edit().putBoolean("UseNotifications", checked).apply()
        }

        // The current language is checked before the listener is set, so only a new choice restarts.
        val language = rootView.findViewById<RadioGroup>(R.id.language_group)
        val current = preferences.getString("Language", "pt")
        language.check(languages.entries.firstOrNull { it.value == current }?.key ?: R.id.language_pt)
        language.setOnCheckedChangeListener { _, checkedId ->
            val chosen = languages[checkedId]
            if (chosen != null && chosen != preferences.getString("Language", "pt")) changeLanguage(chosen)
        }
        return rootView
    }

    private fun changeLanguage(language: String) {
        App.getInstance().preferences.edit()
                .putString("Language", language)
                .putBoolean("ChangingLanguage", true)
                .apply()
        val activity = requireActivity()
        activity.startActivity(Intent(activity, LoadingScreen::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        activity.finish()
    }
}
