/*
 * Connects a download to the music player. Progress reports show a percentage in the title view.
 * Completion clears the loading flag, re-enables the controls, and loads the downloaded file with
 * the original path and the autoStart flag.
 */
package app.player

import android.app.Activity
import android.widget.TextView
import app.network.DownloadListener
import com.evnono.R
import com.evnono.player.MusicPlayer
import java.io.File

class TrackLoadCallback(private val player: MusicPlayer,
                             private val path: String?,
                             private val title: String?,
                             private val autoStart: Boolean
) : DownloadListener.DownloadCallback {
    override fun onDownloaded(file: File?) {
        (player.context as Activity).runOnUiThread {
            player.playerLoading = false
            player.setControlsEnabled(true)
            // A null file passes a null local path on to loadAudio.
            player.loadAudio(file?.absolutePath, path, autoStart)
        }
    }

    override fun onProgress(progress: Int?) {
        (player.context as Activity).runOnUiThread {
            val audioTitle = player.findViewById<TextView>(R.id.audioTitle);
            // For example, progress 42 shows "Loading.. 42%".
            if (audioTitle != null) audioTitle.text = "Loading.. $progress%";
        }
    }

}
