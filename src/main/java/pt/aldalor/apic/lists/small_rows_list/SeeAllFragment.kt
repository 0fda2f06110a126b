package pt.aldalor.apic.lists.small_rows_list

/**
 * "See all" of a theme with a filter (Utils.startSeeAllFragment): the products of a tag, as
 * CardListFragment lists them.
 */
typealias SeeAllFragment = CardListFragment
