package pt.aldalor.apic._libraries

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * A context whose configuration uses the app's chosen language.
 */
class ContextWrapper(base: Context) : android.content.ContextWrapper(base) {

    companion object {
        @JvmStatic
        fun wrap(context: Context, locale: Locale): ContextWrapper {
            Locale.setDefault(locale)
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(locale)
            return ContextWrapper(context.createConfigurationContext(configuration))
        }
    }
}
