// Stands in for the YouTube Android Player API (not served): the player's intent becomes a view intent for
// the video's watch page, with the player's settings kept as extras.
package com.google.android.youtube.player

import android.app.Activity
import android.content.Intent
import android.net.Uri

object YouTubeStandalonePlayer {

    @JvmStatic
    fun createVideoIntent(activity: Activity, developerKey: String?, videoId: String, timeMillis: Int, autoplay: Boolean, lightboxMode: Boolean): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + Uri.encode(videoId)))
            .putExtra("developer_key", developerKey)
            .putExtra("video_id", videoId)
            .putExtra("start_time_millis", timeMillis)
            .putExtra("autoplay", autoplay)
            .putExtra("lightbox_mode", lightboxMode)
}
