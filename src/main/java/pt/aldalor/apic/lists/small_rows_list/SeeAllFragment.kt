package pt.aldalor.apic.lists.small_rows_list

import androidx.fragment.app.Fragment

/**
 * With no layout set, Fragment's default onCreateView returns null, so this shows nothing.
 */
class SeeAllFragment: Fragment() {

}
