/*
 * Runs once the media player is prepared: shows the title in audioTitle when that view exists,
 * refreshes progress, re-enables the controls, and starts playback only when autoPlay is set.
 */
package app.player

import android.media.MediaPlayer
import android.widget.TextView
import com.evnono.R
import com.evnono.player.MusicPlayer

class PreparedListener(private val player: MusicPlayer, private val title: String?, private val autoPlay: Boolean) :
    MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer?) {
        val audioTitle = player.findViewById<TextView>(R.id.audioTitle);
        if (audioTitle != null) audioTitle.text = title;
        player.updateProgress()
        player.setControlsEnabled(true)
        if (autoPlay) player.startPlayback()
    }
}
