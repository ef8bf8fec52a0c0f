/*
 * Toggles playback on click, pausing through the player when the shared AudioFragment media player
 * is playing and otherwise starting it.
 */
package app.player

import android.view.View
import app.audio.AudioFragment
import com.evnono.player.MusicPlayer

class PlayToggleListener(
    private val player: MusicPlayer
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (AudioFragment.mediaPlayer.isPlaying) player.pausePlayback()
        else player.startPlayback()
    }
}
