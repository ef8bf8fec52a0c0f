/*
 * Shows a paged list of audio tracks of one type, fetched from the server for the chosen language,
 * and plays them through the MusicPlayer view in the layout. loadAudioPage sends a request, and
 * its AudioListCallback fills AudioAdapter and starts the first track. Binding a row near the end
 * of the list asks for the next offset, and a search or a language pick starts again at offset 0.
 * Player events drive the list: a completion or reset moves to the next track and a stop moves to
 * the previous one, each through playAudio, which loads a cached file or downloads it first.
 * currentPage, listQuery and the adapter's currentIndex are the shared state, and the player's
 * playerLoading flag holds off any track change while a track is being prepared.
 */
package app.audio

import android.content.Context
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.evnono.App
import com.evnono.R
import com.evnono.network.apiv2.Audio
import com.evnono.player.MusicPlayer
import com.startapp.sdk.ads.banner.Banner
import com.startapp.sdk.ads.banner.Mrec
import app.dialogs.LanguageDialog
import app.network.ApiService
import app.network.DownloadListener
import app.network.FileDownloadCallback
import app.network.PreferenceStore
import app.player.PlayToggleListener
import app.player.TrackLoadCallback
import app.util.setAdsEnabled
import java.io.File
import java.util.Locale

class AudioFragment : BaseAdFragment(), MusicPlayer.PlayerStateListener {
    companion object {
        var mediaPlayer: MediaPlayer = MediaPlayer()
        /**
         * Stores the type under "audio_type". onViewCreated reads it back and falls back to
         * "youth_songs" when it is null.
         */
        fun newInstance(audioType: String?): AudioFragment {
            val args = Bundle()
            args.putString("audio_type", audioType)
            val fragment = AudioFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Set in onAttach, so it is ready before onViewCreated, the menu and the callbacks read the
     * language, device id and token from it.
     */
    lateinit var localPreference: PreferenceStore
    private var audioType = "youth_songs"
    /**
     * Kept so QueryListener can clear its focus after a submit. Only the non-radio menu assigns
     * it.
     */
    var searchView: SearchView? = null
    /**
     * The context must be a FragmentActivity, or the cast throws. savePlayType(0) runs on every
     * attach.
     */
    public override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        val window = (context as FragmentActivity).window
        window.addFlags(FLAG_KEEP_SCREEN_ON)
        localPreference = PreferenceStore(context)
        localPreference.savePlayType(0)
    }

    /**
     * Hands one track to the player. With no URL the track goes straight to loadAudio and loading
     * ends at once. Otherwise the player is flagged as loading, paused and locked, and the track
     * reaches it through TrackLoadCallback, either at once from the cached file or after
     * FileDownloadCallback has fetched it. Nothing happens when the view or its player is gone.
     */
    fun playAudio(audio: Audio) {
        val player = view?.findViewById<MusicPlayer>(R.id.musicPlayer)
        player?.run {
            val url = audio.audioUrl
            val audioTitle = audio.title
            if (url.isNullOrEmpty()) {
                loadAudio(url, audioTitle, true)
                playerLoading = false
            } else {
                val player = this
                // While playerLoading is true, playNext, onPlaybackStopped and row taps all leave
                // the current track alone.
                player.playerLoading = true
                player.findViewById<TextView>(R.id.audioTitle)?.text = "Loading.."
                player.pausePlayback()
                player.setControlsEnabled(false)
                val downloader = DownloadListener()
                val cb = TrackLoadCallback(player, audioTitle, audioTitle, true)
                // Reset before the download starts. onViewCreated sets it to true on a downloader
                // the player still holds.
                downloader.completed = false
                // Cached downloads are reused; otherwise the file is fetched first
                val localFile = File("${App.getAppDirectory()}${File.separator}${ApiService.ApiUtils.toMd5mp3(url)}")
                localFile.run {
                    if (exists()) cb.onDownloaded(this)
                    else ApiService.create().fetchUrl(url)
                        .enqueue(FileDownloadCallback(downloader, url, cb))
                }
                // Stored on the player so that a later onViewCreated can reach it.
                player.downloader = downloader
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops any items already in the menu, so only this fragment's set shows.
        menu.clear()
        // Only the non-radio menu wires a SearchView to QueryListener.
        if (audioType != "radio") {
            inflater.inflate(R.menu.audio_settings, menu)
            searchView = menu.findItem(R.id.action_search)?.actionView as SearchView
            searchView?.apply {
                setOnQueryTextListener(QueryListener(this@AudioFragment))
                setIconifiedByDefault(true)
            }
        } else inflater.inflate(R.menu.radio_settings, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_audio, container, false)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Returns false for every item, so the selection is never reported as handled, even after the
     * language dialog opens.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_settings -> LanguageDialog(mContext).apply {
                listener = AudioLanguageListener(this@AudioFragment)
                show()
            }
            else -> {
            }
        }
        return false
    }

    override fun onPlaybackCompleted() {
        // Completion and reset both advance to the next track through the adapter. With no adapter
        // set, nothing happens.
        val adapter = requireView().findViewById<RecyclerView>(R.id.rvAudioList).adapter as AudioAdapter?
        adapter?.playNext()
    }

    override fun onPlaybackReset() {
        val adapter = requireView().findViewById<RecyclerView>(R.id.rvAudioList).adapter as AudioAdapter?
        adapter?.playNext()
    }

    override fun onPlaybackStarted() {
    }

    /**
     * Steps back one track. With currentIndex 3, track 2 plays. At index 0 or -1, lastIndex falls
     * below 0 and nothing changes. The step is skipped while a track is loading.
     */
    override fun onPlaybackStopped() {
        val adapter = requireView().findViewById<RecyclerView>(R.id.rvAudioList).adapter as AudioAdapter?
        adapter?.run {
            val lastIndex = currentIndex - 1
            if (lastIndex > -1) {
                val player = this@AudioFragment.view?.findViewById<MusicPlayer>(R.id.musicPlayer)
                if (player?.playerLoading != true) {
                    currentIndex = lastIndex
                    val audio = audioList[currentIndex]
                    this@AudioFragment.playAudio(audio)
                    notifyDataSetChanged()
                }
            }
        }
    }

    override fun onPlaybackProgress(progress: Int) {
    }

    override fun onPlaybackPaused() {
    }

    override fun onBackPressed(): Boolean {
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any downloader left on the player is marked completed before a new list is built.
        val player = requireView().findViewById<MusicPlayer>(R.id.musicPlayer)
        player?.run {
            downloader?.run {
                if (!completed) {
                    completed = true
                }
            }
        }
        // Read before the title, the radio checks and the first request, all of which depend on
        // it.
        audioType = arguments?.getString("audio_type") ?: "youth_songs"
        // Every type except radio starts paused.
        if (audioType != "radio") requireView().findViewById<MusicPlayer>(R.id.musicPlayer)?.pausePlayback()

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rvAudioList)

        recyclerView.adapter = AudioAdapter()
        // The new adapter is empty, so its first page is fetched even if an earlier view had it
        currentPage = -1
        (activity as AppCompatActivity).supportActionBar?.title = audioType.replace("_", " ").toUpperCase()
        // With a saved language the first offset is fetched right away. Without one the language
        // dialog opens, and no request is sent here.
        localPreference.primaryLanguage?.run {
            loadAudioPage(this.id)
        } ?: LanguageDialog(mContext).apply {
            listener = AudioLanguageListener(this@AudioFragment)
            show()
        }
        requireView().findViewById<MusicPlayer>(R.id.musicPlayer).setOnPlayerStateChanged(this)
        // Radio mode stretches the player over the whole frame and stacks it vertically. It also
        // hides the cover card, centres the title, shows the radio controls and wires their
        // play/pause button to PlayToggleListener.
        if (audioType == "radio") {
            val player = requireView().findViewById<MusicPlayer>(R.id.musicPlayer)
            if (player != null) {
                val showsAds = startAppAdManager.adsEnabled
                val playerLayout = player.findViewById<RelativeLayout>(R.id.playeLayout)
                playerLayout.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                val audioLayout = player.findViewById<LinearLayout>(R.id.audioLayout)
                audioLayout.layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                player.findViewById<LinearLayout>(R.id.audioLayout).orientation = LinearLayout.VERTICAL
                val audioImage = player.findViewById<CardView>(R.id.audioImage)
                audioImage.visibility = View.GONE
                val audioTitle = player.findViewById<TextView>(R.id.audioTitle)
                audioTitle.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                player.findViewById<LinearLayout>(R.id.radioLayout).visibility = View.VISIBLE
                // The radio banner follows the same ad flag as the main banner below.
                player.findViewById<Mrec?>(R.id.radioStartAppBanner)?.setAdsEnabled(showsAds)
                player.findViewById<FloatingActionButton>(R.id.btnRadioPlayPause).apply { setOnClickListener(PlayToggleListener(player)) }
            }
        }
        requireView().findViewById<Mrec>(R.id.startAppBanner).apply {
            visibility = if (startAppAdManager.adsEnabled) View.VISIBLE else View.GONE
        }
    }

    /**
     * Offset of the last request sent, or -1. Callers set it to -1 to force a new fetch of an
     * offset that was already asked for.
     */
    var currentPage = -1
    // The search of the request that started the list (none for a language pick or the first load)
    private var listQuery: String? = null

    /**
     * `page` is the item offset to fetch from, not a page number. The adapter passes the number of
     * tracks it holds here.
     */
    fun loadAudioPage(languageId: Int, page: Int = 0, query: String? = null) {
        // A repeat of the last offset is dropped, so a row bound twice near the end does not send
        // the same request twice. AudioListCallback.onFailure, QueryListener and onViewCreated
        // reset currentPage to -1 so the request can go out again.
        if (page != currentPage) {
            currentPage = page
            // Only a fresh list records its query. Later offsets reuse listQuery from
            // onBindViewHolder.
            if (page == 0) listQuery = query
            val languageName = localPreference.primaryLanguage?.en
            (activity as AppCompatActivity).supportActionBar?.subtitle = languageName
            val typeName = audioType.replace("_", " ").toLowerCase(Locale.getDefault())
            val loadingStatus = "Loading $languageName $typeName"
            requireView().findViewById<TextView>(R.id.tvStatus)
                .apply { text = loadingStatus }
            // A whole-number query searches by song number and sends no text. For example, "42"
            // sends 42 and null, while "rain" sends null and "rain".
            val songNumber = query?.toIntOrNull()
            ApiService.create().run {
                val deviceId = localPreference.deviceId
                // The callback gets the offset and the lower-case type name, so it can tell a
                // fresh list from an appended one and word the status text.
                getAudioFiles(3, deviceId, localPreference.serverToken,
                    audioType, page, languageId, songNumber, if (songNumber == null) query else null
                ).enqueue(
                    AudioListCallback(this@AudioFragment, page, typeName)
                )
            }
        }
    }

    /**
     * Holds the fetched tracks and which one is playing. It is an inner class so it can call
     * playAudio and loadAudioPage on the fragment. currentIndex is an index into audioList and is
     * -1 before anything plays.
     */
    inner class AudioAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val audioList = ArrayList<Audio>()
        var currentIndex = -1
        val loadThreshold = 10
        val bannerInterval = 5
        val audioViewType = 1
        override fun getItemCount(): Int {
            val count = audioList.size
            // From five tracks on, one banner row is added. For example, 4 tracks give 4 rows and
            // 12 tracks give 13.
            val typedCount = if (count >= bannerInterval) count + 1 else count
            return typedCount
        }

        /**
         * Type 0 is the banner, shown only at position 0 once there are at least five tracks.
         * Every other row is type 1.
         */
        override fun getItemViewType(position: Int): Int {
            val size = audioList.size

            return when {
                size < bannerInterval -> audioViewType
                // The one banner row is position 0.
                position == 0 -> 0
                else -> audioViewType
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // With a banner, every row is shifted by one, so position 5 shows audioList[4].
            // Position 0 yields null, so the banner holder binds nothing.
            val current = when {
                audioList.size < bannerInterval -> audioList[position]
                position != 0 -> audioList[position - 1]
                else -> null
            }
            when (holder) {
                is ItemHolder -> {
                    current?.run {
                        holder.bind(this)
                    }
                }
                else -> {

                }
            }
            // Binding the row loadThreshold rows from the end fetches more. For example, with 13
            // rows, binding position 3 requests offset 12, after the 12 tracks held.
            // The request keeps the search that started the list.
            if (itemCount - loadThreshold == position) {
                // Runs only when a language is saved. With fewer than ten rows the test above
                // never matches, so a short list asks for nothing more.
                localPreference.primaryLanguage?.run {
                    loadAudioPage(id, audioList.size, listQuery)
                }
            }
        }

        /**
         * Maps type 0 to a holder around a new Banner ad view and type 1 to an inflated track row.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            when (viewType) {
                0 -> BannerHolder(
                    Banner(requireContext()).apply {
                        layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                    })
                audioViewType -> AudioHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.view_list_item, parent, false)
                )
                else -> ItemHolder(View(requireContext()))
            }

        /**
         * Advances one track if one is left and the player is not loading. With 12 tracks and
         * currentIndex 11, nextIndex 12 is out of range, so playback stops at the end.
         * notifyDataSetChanged rebinds the rows so the highlight follows.
         */
        fun playNext() {
            val nextIndex = currentIndex + 1
            if (nextIndex < audioList.size) {
                val player = this@AudioFragment.view?.findViewById<MusicPlayer>(R.id.musicPlayer)
                if (player?.playerLoading != true) {
                    currentIndex = nextIndex
                    val audio = audioList[currentIndex]
                    this@AudioFragment.playAudio(audio)
                    notifyDataSetChanged()
                }
            }
        }

        /**
         * Base holder. Its empty bind is what the banner row gets.
         */
        open inner class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
            open fun bind(audio: Audio?) {}
        }

        inner class BannerHolder(banner: Banner) : ItemHolder(banner)

        /**
         * Binds a track row: title, number, a tap handler, and the highlight for the playing
         * track.
         */
        inner class AudioHolder(view: View) : ItemHolder(view) {
            val titleView = view.findViewById<TextView>(R.id.tvTitle)
            val subtitleView = view.findViewById<TextView>(R.id.tvSubtitle)
            val thumbView = view.findViewById<ImageView>(R.id.view)
            val parentLayout = view.findViewById<RelativeLayout>(R.id.rlParent)

            override fun bind(audio: Audio?) {
                titleView.text = audio?.title
                subtitleView.text = "Audio Number ${audio?.number}"
                // A new listener is set on each bind, so a recycled row plays the track it shows
                // now.
                parentLayout.setOnClickListener {
                    val player = this@AudioFragment.view?.findViewById<MusicPlayer>(R.id.musicPlayer)
                    if (player?.playerLoading != true) {
                        // currentIndex stores the tapped track's index into audioList, which
                        // playNext uses.
                        currentIndex = audioList.indexOf(audio)
                        audio?.run { this@AudioFragment.playAudio(this) }
                        this@AudioAdapter.notifyDataSetChanged()
                    }
                }
                // indexOf compares by equality, so if two entries are equal, both rows match the
                // lower index.
                if (currentIndex == audioList.indexOf(audio)) {
                    thumbView.setImageResource(R.drawable.bg_music_small_selected)
                    titleView.setTypeface(null, Typeface.BOLD)
                } else {
                    thumbView.setImageResource(R.drawable.bg_music_small)
                    titleView.setTypeface(null, Typeface.NORMAL)
                }
            }
        }
    }

}
