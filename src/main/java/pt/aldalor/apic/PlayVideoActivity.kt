/*
 * Plays a video bundled in the app's raw resources with standard playback controls. When playback
 * completes, it opens MainActivity, passes along the extras it was launched with, and closes
 * itself.
 */
package pt.aldalor.apic

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView

class PlayVideoActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.play_video_activity)

        val videoView = findViewById<VideoView>(R.id.video_view)
        val controller = MediaController(this)
        controller.setAnchorView(videoView)
        videoView.setMediaController(controller)
        // The URI names the raw resource by its integer id under this app's package.
        videoView.setVideoURI(Uri.parse("android.resource://$packageName/${R.raw.intro_video}"))
        videoView.setOnCompletionListener {
            // putExtras(intent) copies the extras of the intent that started this activity, so
            // MainActivity receives whatever was passed here.
            val mainIntent = Intent(this@PlayVideoActivity, MainActivity::class.java).putExtras(intent)
            startActivity(mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
            // Finishing here means Back from MainActivity does not return to the video.
            finish()
        }
        videoView.start()
    }
}
