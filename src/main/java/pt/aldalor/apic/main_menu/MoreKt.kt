package pt.aldalor.apic.main_menu

import pt.aldalor.apic.BuildConfig

/**
 * Index 1, the same entry that More uses for the contacts button.
 */
val ARTIGOS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[1]
