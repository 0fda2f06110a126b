package pt.aldalor.apic

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat

/**
 * The version shown when the toolbar title is tapped.
 */
object AboutApp {

    @JvmStatic
    fun app_version(context: Context): String {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return context.getString(R.string.app_name) + " " + info.versionName + " (" + PackageInfoCompat.getLongVersionCode(info) + ")"
    }
}
