package pt.aldalor.apic.social_networks.youtube

/**
 * Receives one page of videos fetched by YoutubeTask, on the main thread.
 */
interface IYoutube {
    /**
     * nextPageToken is null on the last page; isChannel tells whether the YouTube link named a
     * channel id rather than a user name.
     */
    fun postExecuteMethod(videos: ArrayList<VideoItem>, nextPageToken: String?, isChannel: Boolean)
}
