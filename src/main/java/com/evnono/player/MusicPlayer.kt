/*
 * A card view that holds the play controls, seek bar and time labels for the media player kept in
 * AudioFragment's companion. loadAudio swaps in a new player for each URL. Button taps and
 * seek-bar drags go straight to that shared player. Progress is read back from it by handler ticks
 * on the main thread, 500 ms apart, that keep going only while playback runs. Pause, start and
 * completion go to at most one PlayerStateListener. The views come from player_view, so they must
 * be inflated in init before any listener or label is used.
 */
package com.evnono.player

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.SeekBar

import androidx.cardview.widget.CardView

import app.callbacks.TimeFormatter
import app.audio.AudioFragment.Companion.mediaPlayer
import app.network.DownloadListener
import app.network.PreferenceStore
import app.player.PreparedListener
import app.player.UpdateRunnableFactory

import com.evnono.R

import kotlinx.android.synthetic.main.player_view.view.*

class MusicPlayer(
        context: Context,
        attrs: AttributeSet?
): CardView(context, attrs, 0), MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {

    // Playback events for the host. Only one listener is held, replaced by each call to
    // setOnPlayerStateChanged, and every call is skipped while none is set.
    interface PlayerStateListener {
        fun onPlaybackStarted()
        fun onPlaybackCompleted()

        fun onPlaybackPaused()
        fun onPlaybackProgress(position: Int)
        fun onPlaybackStopped()
        fun onPlaybackReset()
    }
    var downloader: DownloadListener? = null
    private val localPreference: PreferenceStore
    // Bound to the main looper, so progress ticks run on the UI thread and may change the labels
    // and the seek bar.
    private val handler = Handler(Looper.getMainLooper())
    var playerLoading: Boolean = false

    private var playerStateListener: PlayerStateListener? = null

    private val timeFormatter: TimeFormatter = TimeFormatter()
    // Built on first use by UpdateRunnableFactory from this view, then reused for every tick that
    // is posted.
    private val processTimer: Runnable by lazy(UpdateRunnableFactory(this))

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating into this view must come first, because the synthetic view references below
        // resolve against the inflated player_view children.
        inflater.inflate(R.layout.player_view, this)

        localPreference = PreferenceStore(context)

        mediaPlayer.setOnCompletionListener(this)

        progressBar.setOnSeekBarChangeListener(this)

        // Chooses pause or start from the player's live isPlaying state, not from any flag kept
        // here.
        btnPlayPause.setOnClickListener {
            if (mediaPlayer.isPlaying) {
                pausePlayback()

            } else {
                startPlayback()
            }
        }

        // Rewinds to the start without touching the labels. They catch up on the next progress
        // tick or seek-bar change.
        btnPrevious.setOnClickListener {
            mediaPlayer.seekTo(0)
        }

        // Only refreshes the labels and seek bar from the current position; it does not seek.
        btnNext.setOnClickListener {
            updateProgress()
        }

        btnBackward.setOnClickListener {
            // Moves back 30 seconds, clamped at 0, then refreshes the display at once.
            val newPosition = clampSeekPosition(this, -30000)
            mediaPlayer.seekTo(newPosition)
            updateProgress()
        }

        btnForward.setOnClickListener {
            // Moves forward 15 seconds, clamped at the track duration.
            val newPosition = clampSeekPosition(this, 15000)
            mediaPlayer.seekTo(newPosition)
            updateProgress()
        }

    }

    // Both time labels go back to 00:00 whether the controls are being enabled or disabled.
    fun setControlsEnabled(enable: Boolean) {
        btnRadioPlayPause.isEnabled = enable
        btnPlayPause.isEnabled = enable
        btnForward.isEnabled = enable
        btnBackward.isEnabled = enable
        btnNext.isEnabled = enable
        btnPrevious.isEnabled = enable
        totalDurationLabel.text = "00:00"
        currentDurationLabel.text = "00:00"

    }

    // The icon changes and the listener call come after pause inside the try. A pause that throws
    // therefore leaves the icons and the listener untouched and only prints the stack trace.
    fun pausePlayback() {
        try {
            mediaPlayer.pause()
            btnRadioPlayPause.setImageResource(R.drawable.ic_play_big)
            btnPlayPause.setImageResource(R.drawable.btn_play)
            playerStateListener?.onPlaybackPaused()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    // Unlike pausePlayback, this has no try, so an exception from start reaches the caller after
    // the pause icons are already shown.
    fun startPlayback() {
        btnRadioPlayPause.setImageResource(R.drawable.ic_pause_big)
        btnPlayPause.setImageResource(R.drawable.btn_pause)
        mediaPlayer.start()
        // First progress tick after 500 ms. From then on, updateProgress reposts itself while
        // playback continues; one tick is pending at a time.
        handler.removeCallbacks(processTimer)
        handler.postDelayed(processTimer, 500)
        playerStateListener?.onPlaybackStarted()
    }

    // Releases the current player and builds a new one for the URL. Controls stay disabled until
    // the prepared callback runs. Any exception shows "Invalid Audio File".
    fun loadAudio(audioUrl: String?, title: String?, autoPlay: Boolean) {
        try {
            println("////////////////////////// ==> $audioUrl")
            releasePlayer()
            audioTitle?.text = "Loading.."
            setControlsEnabled(false)

            // A null or empty URL stops here, with the old player already released and the
            // controls disabled.
            if (audioUrl.isNullOrEmpty()) {
                audioTitle?.text = "Invalid Audio File"
                return
            }

            mediaPlayer = MediaPlayer()
            mediaPlayer.setDataSource(audioUrl);
            mediaPlayer.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setLegacyStreamType(AudioManager.STREAM_MUSIC).build())
            mediaPlayer.prepareAsync()
            mediaPlayer.setOnPreparedListener(PreparedListener(this, title, autoPlay))

        }  catch (ex: Exception) {
            // A load that fails keeps the controls disabled and says so
            audioTitle?.text = "Invalid Audio File"
        }

    }

    // Called by loadAudio before it builds a new player and by onDetachedFromWindow. It stops only
    // a playing player and does not reset the labels or controls itself.
    fun releasePlayer() {
        try {
            if (mediaPlayer.isPlaying) {
                mediaPlayer.stop()
            }
            mediaPlayer.release()
            mediaPlayer.stop()
        } catch (ex: Exception) {
            // Errors from a player in the wrong state are ignored
        }
    }

    // Reads the position and duration in ms and copies them into both time labels, the radio timer
    // and the seek bar. The seek bar's max is the duration, so progress maps one to one onto ms.
    fun updateProgress() {
        try {
            val startTime = mediaPlayer.currentPosition
            val endTime = mediaPlayer.duration
            totalDurationLabel.text = timeFormatter.format(endTime.toLong())
            currentDurationLabel.text = timeFormatter.format(startTime.toLong())
            radioTimer.text = timeFormatter.format(startTime.toLong())
            progressBar.max = endTime
            progressBar.progress = startTime

            println("startTime $startTime == endTime $endTime")

            // Anything within 300 ms of the end counts as finished. At duration 180000 and
            // position 179800 the gap is 200, so playback pauses and completion is reported.
            // Pausing also stops the reposting below, since isPlaying becomes false.
            if (endTime - startTime < 300) {
                pausePlayback()
                playerStateListener?.onPlaybackCompleted()
            }

            // Queues the next tick only while playing and not exactly at the end. Otherwise the
            // ticks stop until startPlayback posts one again.
            if (mediaPlayer.duration != mediaPlayer.currentPosition && mediaPlayer.isPlaying) {
                handler.removeCallbacks(processTimer)
                handler.postDelayed(processTimer, 500)
            }


        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }


    // Fires when the player reaches its end on its own. updateProgress also reports completion
    // when it pauses within 300 ms of the end.
    override fun onCompletion(p0: MediaPlayer?) {
        playerStateListener?.onPlaybackCompleted()

    }


    companion object {
        // Keeps the shifted playback position within the bounds of the track
        @JvmStatic
        fun clampSeekPosition(player: MusicPlayer, offset: Int): Int {
            val currentPosition = mediaPlayer.currentPosition
            val duration = mediaPlayer.duration
            val newPosition = currentPosition + offset

            // A backward offset that goes past the start returns 0. At 10000 ms, an offset of
            // -30000 gives -20000, which is returned as 0.
            if (offset < 0 && newPosition < 0) {
                return 0
            }

            // A forward offset that goes past the end returns the duration. At 100000 ms of
            // 110000, an offset of +15000 gives 115000, which is returned as 110000.
            if (offset >= 0 && newPosition > duration) {
                return duration
            }

            return newPosition
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // A stored play type of 0, which is also the default when none is stored, releases the
        // player once the view leaves the window. Any other value leaves playback running.
        val playType = localPreference.preferences.getInt("", 0)
        if (playType == 0) {
            releasePlayer()
        }
    }

    // Runs for user drags and for the progress set in updateProgress. It only moves the
    // current-time label; the audio seeks when the drag ends.
    override fun onProgressChanged(seekbar: SeekBar?, progress: Int, p2: Boolean) {
        if (seekbar != null) {
            currentDurationLabel.text = timeFormatter.format(seekbar.progress.toLong())

        }
    }

    override fun onStartTrackingTouch(p0: SeekBar?) {
       
    }

    override fun onStopTrackingTouch(seekbar: SeekBar?) {
       // A null seek bar seeks to 0. updateProgress then refreshes the labels and keeps ticking if
       // the player is playing.
       mediaPlayer.seekTo(seekbar?.progress ?: 0)
        updateProgress()
    }

    fun setOnPlayerStateChanged(onPlayerStateChanged: PlayerStateListener) {
        playerStateListener = onPlayerStateChanged
    }

}
