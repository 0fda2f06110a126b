package pt.aldalor.apic.social_networks.youtube

import java.io.Serializable

/**
 * One video of a channel as its list row shows it. Serializable, because the list travels in the
 * Youtube fragment's arguments. The defaults give Gson a no-argument constructor.
 */
class VideoItem(
    var id: String = "",
    var title: String = "",
    var thumbnail: String? = null,
    var date: String? = null
) : Serializable
