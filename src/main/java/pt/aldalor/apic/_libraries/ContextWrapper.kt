package pt.aldalor.apic._libraries

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * A context whose configuration uses the app's chosen language. The default locale stays the device's, which the
 * loading screens read to choose the language of a first run.
 */
class ContextWrapper(base: Context) : android.content.ContextWrapper(base) {

    companion object {
        @JvmStatic
        fun wrap(context: Context, locale: Locale): ContextWrapper {
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(locale)
            return ContextWrapper(context.createConfigurationContext(configuration))
        }
    }
}
