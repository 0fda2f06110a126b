@file:JvmName("MainMenuKt")

package pt.aldalor.apic.main_menu

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import pt.aldalor.apic.BuildConfig

//Generic
internal lateinit var v: View

// Time of the last refresh, in milliseconds
internal var mRefresh = 0L

//RecyclerView
internal lateinit var viewManager: RecyclerView.LayoutManager

/**
 * One copy per process; each new MainMenu overwrites these.
 */
internal lateinit var recyclerView: RecyclerView

/**
 * Milliseconds, compared with differences of System.currentTimeMillis().
 */
internal const val TIME_INTERVAL = 5000

internal lateinit var viewAdapterChildEvent: RecyclerView.Adapter<*>

const val MAX_ELEMENTS: Long = 5

const val SUBTITLE = "Subtitle"

const val NEWS_LINK = "Video Link"

/**
 * Indexed when this file's class loads, so a shorter array throws then; index 2 needs at least
 * three entries.
 */
val EVENTO_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val ORADORES_THEME = BuildConfig.CHILD_EVENT_THEMES_ARRAY_NOT_PARSED[2]
val INFO_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val GALERIA_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val CONVITE_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val APRESENTACOES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val COMUNICACOES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val POSTERES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val PATROCINADORES_THEME = BuildConfig.CHILD_EVENT_THEMES_ARRAY_NOT_PARSED[0]
val NEWS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
