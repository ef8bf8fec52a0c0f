/*
 * Drives the audio screens under Robolectric against the API replacement: the songs, gospel and
 * radio tabs of the main screen, and the youth songs screen. Each of them is an AudioFragment in
 * R.id.container. Private helpers look up the fragment that is shown now, read its views, the
 * adapter's tracks and the status line, and bind rows by laying the list out. The tests check the
 * language dialog, paging, search, downloading and caching of tracks, failed and repeated page
 * requests, seek clamping and the order of play. The tests share the companion mediaPlayer.
 */
package com.evnono

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.audio.AudioFragment
import app.audio.AudioFragment.Companion.mediaPlayer
import app.dialogs.LanguageDialog
import app.network.ApiService
import app.network.PreferenceStore
import com.evnono.player.MusicPlayer
import com.evnono.ui.youth.YouthSongActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    private lateinit var main: MainActivity
    /**
     * It is looked up again on every read, so after a tab change or showAgain it is the fragment
     * shown now, not one kept from before.
     */
    private val frag get() = main.supportFragmentManager.findFragmentById(R.id.container) as AudioFragment
    /**
     * If the view has no such id, the !! throws instead of returning null.
     */
    private fun <T : View> v(id: Int, f: AudioFragment = frag): T = f.requireView().findViewById<T>(id)!!
    private fun list(f: AudioFragment = frag) = v<RecyclerView>(R.id.rvAudioList, f)
    /**
     * It reads the adapter's list at the moment of the call, so its size grows as pages arrive.
     */
    private fun tracks() = (list().adapter as AudioFragment.AudioAdapter).audioList
    private fun status(f: AudioFragment = frag) = v<TextView>(R.id.tvStatus, f).text.toString()
    /**
     * Only rows laid out by AppHost.rows in its 480 by 4000 box are counted. Rows without the id,
     * such as the header row, are skipped by mapNotNull.
     */
    private fun texts(id: Int, f: AudioFragment = frag) = AppHost.rows(list(f)).mapNotNull { it.findViewById<TextView?>(id)?.text?.toString() }
    private fun label(id: Int) = v<TextView>(id).text.toString()
    /**
     * Both must hold: the shared player is running and the title label shows this title. The
     * player alone does not say which track it has.
     */
    private fun playing(title: String) = mediaPlayer.isPlaying && label(R.id.audioTitle) == title
    /**
     * The cached file's name is toMd5mp3 of the track's URL, inside the app directory. The URL
     * must not be null.
     */
    private fun cached(url: String?) = File(App.getAppDirectory(), ApiService.ApiUtils.toMd5mp3(url!!))
    private fun source(file: File) = DataSource.toDataSource(file.absolutePath)
    private fun image(id: Int) = shadowOf(v<ImageView>(id).drawable).createdFromResId
    /**
     * Moves the main looper's clock forward by ms and runs whatever falls due. This lets progress
     * ticks and track ends happen without real waiting.
     */
    private fun idle(ms: Int) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms.toLong()))
    private fun tap(row: Int) = AppHost.rows(list())[row].performClick()
    private fun click(id: Int) = v<View>(id).performClick()

    /**
     * Only the youth songs test sets this, so that awaitDownloads also checks the player of that
     * second activity.
     */
    private var youth: YouthSongActivity? = null

    /** A download still in flight would load its track into the next test's player: each test waits for its own. */
    @After
    fun awaitDownloads() {
        // main is lateinit and stays unset if a test fails before launching, hence the
        // isInitialized check. A screen without an AudioFragment or without a view adds no player.
        val players = listOfNotNull(if (::main.isInitialized) main else null, youth).mapNotNull {
            (it.supportFragmentManager.findFragmentById(R.id.container) as? AudioFragment)?.view?.findViewById<MusicPlayer>(R.id.musicPlayer)
        }
        // AppHost.waitFor throws after 15 seconds if any player still reports playerLoading.
        AppHost.waitFor("the downloads") { players.none { it.playerLoading } }
    }

    /** A tap on a playing track's button pauses it and shows play; a second tap plays it and shows pause. */
    private fun pausesAndPlays(button: Int, play: Int, pause: Int) {
        click(button)
        // This is checked right after the click with no idling, so the pause has to happen inside
        // the click itself.
        assertFalse(mediaPlayer.isPlaying)
        assertEquals(play, image(button))
        click(button)
        assertTrue(mediaPlayer.isPlaying)
        assertEquals(pause, image(button))
    }

    /** Launches the app with a language stored (English unless told) and opens the bottom-bar tab. */
    private fun open(tab: Int?, language: Int = 0) {
        main = AppHost.launchMain()
        // The language is stored before any tab opens. Tests that use open therefore never have to
        // click the language dialog.
        PreferenceStore(main).run { primaryLanguage = getDeviceDetails()!!.languageList[language] }
        if (tab != null) select(tab)
    }

    private fun select(tab: Int) {
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation)!!.selectedItemId = tab
        // Selecting the item does not swap the fragment at once. Waiting until the container holds
        // an AudioFragment makes frag usable.
        AppHost.waitFor("the tab") { main.supportFragmentManager.findFragmentById(R.id.container) is AudioFragment }
    }

    /** Loads both pages of English songs, binding the rows near the end as a scroll would. */
    private fun twelveSongs() {
        // Ten tracks make up the first page. Laying out the rows then binds the row near the end,
        // and that row asks for the next page.
        AppHost.waitFor("the first page") { tracks().size >= 10 }
        AppHost.rows(list())
        // The status reads "12 English songs" once the second page's two tracks are in.
        AppHost.waitFor("the second page") { status() == "12 English songs" }
        AppHost.rows(list())
        // After the new last rows are bound, the status must still read 12. A further request
        // would show "Loading" instead.
        AppHost.waitFor("the end of the list") { status() == "12 English songs" }
    }

    @Test
    fun audioListAsksTheLanguageLoadsPagesAndSearches() {
        main = AppHost.launchMain()
        select(R.id.menu_songs)
        // With no language stored, opening the songs tab shows the LanguageDialog. A click on its
        // first row's rlParent chooses English.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is LanguageDialog)
        AppHost.rows(dialog.findViewById<RecyclerView>(R.id.rvLanguage)!!)[0].findViewById<View>(R.id.rlParent)!!.performClick()
        twelveSongs()
        // Row 0 is a header with no title, so the track rows start at row 1.
        assertNull(AppHost.rows(list())[0].findViewById<View?>(R.id.tvTitle))
        assertEquals((1..12).map { "Audio Number $it" }, texts(R.id.tvSubtitle))
        AppHost.waitFor("the search box") { frag.searchView != null }
        // Searching "3" matches a single song, and its title is checked below.
        frag.searchView!!.setQuery("3", true)
        AppHost.waitFor("the number search") { status() == "1 English songs" }
        assertEquals(listOf("It Is Well With My Soul"), texts(R.id.tvTitle))
        // A text query matches titles: two songs contain "Jesus", and they are listed in this
        // order.
        frag.searchView!!.setQuery("Jesus", true)
        AppHost.waitFor("the text search") { status() == "2 English songs" }
        assertEquals(listOf("What a Friend We Have in Jesus", "Jesus Loves Me"), texts(R.id.tvTitle))
    }

    @Test
    fun aSearchPagesThroughItsOwnMatchesOnly() {
        open(R.id.menu_gospel)
        AppHost.waitFor("the first page") { tracks().size >= 10 }
        AppHost.rows(list())
        AppHost.waitFor("the whole list") { status() == "12 English gospel" }
        // The matches are taken from the full list of 12 before searching. The search must page
        // through to the same 11 titles in the same order.
        val matches = tracks().map { it.title!! }.filter { it.contains("the", ignoreCase = true) }
        AppHost.waitFor("the search box") { frag.searchView != null }
        frag.searchView!!.setQuery("the", true)
        // The search's first page has come once the status shows neither the loading text nor the
        // count of the full list.
        AppHost.waitFor("the search's first page") { status() != "Loading English gospel" && status() != "12 English gospel" }
        AppHost.rows(list())                 // the row near the end asks for the next page
        // More than 10 tracks means a second page arrived. The check below shows that it holds
        // matches only.
        AppHost.waitFor("the search's next page") { tracks().size > 10 }
        assertEquals(11, matches.size)
        assertEquals(matches, tracks().map { it.title })
    }

    @Test
    fun tracksDownloadOrPlayCachedTogglePauseAndMoveOnOneAtATime() {
        open(R.id.menu_songs)
        // The first track starts by itself once the list has loaded.
        AppHost.waitFor("the first track") { playing("Amazing Grace") }
        // The cache path of the second track is taken before its row is tapped, so a file found
        // there afterwards can only come from this download.
        val holy = cached(tracks()[1].audioUrl)
        // Rows sit one place after their tracks because row 0 is the header, so row 2 is
        // tracks()[1].
        tap(2)
        AppHost.waitFor("the download") { playing("Holy, Holy, Holy") }
        assertTrue(holy.exists())
        assertEquals(source(holy), shadowOf(mediaPlayer).dataSource)
        idle(1500)  // a progress tick comes every 500 ms
        // Labels use mm:ss with whole seconds. 1500 ms in shows 00:01, and the 3000 ms track
        // (TRACK_MILLIS) shows 00:03.
        assertEquals("00:01 / 00:03", label(R.id.currentDurationLabel) + " / " + label(R.id.totalDurationLabel))
        pausesAndPlays(R.id.btnPlayPause, R.drawable.btn_play, R.drawable.btn_pause)
        // Writing any content into the fourth track's cache file makes a tap play from that file.
        // The data source is checked at once, before any waiting, so no download took place.
        val rock = cached(tracks()[3].audioUrl).apply { writeText("cached") }
        tap(4)
        assertEquals(source(rock), shadowOf(mediaPlayer).dataSource)
        AppHost.waitFor("the cached track") { playing("Rock of Ages") }
        // Running past the track's 3000 ms end lets the player move on to the next track by
        // itself.
        idle(AppHost.TRACK_MILLIS + 500)
        AppHost.waitFor("the next track") { playing("Blessed Assurance") }
        idle(AppHost.TRACK_MILLIS + 500)
        AppHost.waitFor("the track after") { playing("Be Thou My Vision") }
    }

    @Test
    fun aTrackThatCannotBeFetchedIsNotKeptAndLeavesThePlayerDisabled() {
        open(R.id.menu_songs, 1)            // Tamil: the server has no file for its fourth song
        AppHost.waitFor("the first track") { playing("அற்புத கிருபை") }
        val missing = tracks()[3]
        tap(3)
        // playerLoading turns false once the download attempt has ended, whether it worked or not.
        AppHost.waitFor("the failed download") { !v<MusicPlayer>(R.id.musicPlayer).playerLoading }
        assertEquals("Invalid Audio File", label(R.id.audioTitle))
        assertFalse(cached(missing.audioUrl).exists())
        assertFalse(v<View>(R.id.btnPlayPause).isEnabled)   // the player is released: nothing to play or pause
    }

    @Test
    fun aFailedPageOrAListShownInANewViewIsFetchedAgain() {
        open(null)
        // The list holds 11 rows once the first page is in: the header and 10 songs. The second
        // page is asked for while offline, so that request fails.
        AppHost.openWithItsSecondPageFailing(main, R.id.ll_song, R.id.rvAudioList, 11)
        list().adapter!!.notifyDataSetChanged()                      // its row is bound again
        // Binding the trigger row again, now back online, fetches the failed page, and the count
        // reaches 12.
        AppHost.waitFor("the failed page") { status() == "12 English songs" }
        AppHost.waitFor("the search box") { frag.searchView != null }
        frag.searchView!!.setQuery("3", true)                        // a list of one page
        AppHost.waitFor("the search") { status() == "1 English songs" }
        // The view is destroyed and rebuilt. The status returning to 12 shows that the new view
        // fetched the full list again instead of keeping the search's single result.
        AppHost.showAgain(main)
        AppHost.waitFor("the list in the new view") { status() == "12 English songs" }
    }

    @Test
    fun radioTabShowsTheFullSizePlayerWithItsOwnPlayButton() {
        open(R.id.menu_radio)
        // On the radio tab the radio layout shows and the track image does not. The play button
        // used is the radio one, with big icons.
        assertEquals(View.VISIBLE, v<View>(R.id.radioLayout).visibility)
        assertEquals(View.GONE, v<View>(R.id.audioImage).visibility)
        AppHost.waitFor("the first broadcast") { playing("Morning Worship") }
        pausesAndPlays(R.id.btnRadioPlayPause, R.drawable.ic_play_big, R.drawable.ic_pause_big)
    }

    @Test
    fun youthSongsTileOpensTheYouthSongsScreen() {
        open(null)
        main.findViewById<View>(R.id.ll_youth_songs)!!.performClick()
        // The tile starts YouthSongActivity, and follow builds that activity from the intent that
        // was started.
        val youth = AppHost.follow(main) as YouthSongActivity
        // Keeping the activity in the field lets awaitDownloads wait for this activity's player as
        // well.
        this.youth = youth
        val f = youth.supportFragmentManager.findFragmentById(R.id.container) as AudioFragment
        AppHost.waitFor("the youth songs") { status(f) == "3 English youth songs" }
        assertEquals(listOf("Walking in the Light", "Young Hearts Rejoice", "Run the Race"), texts(R.id.tvTitle, f))
        assertEquals("YOUTH SONGS", youth.supportActionBar?.title)
    }

    @Test
    fun aRepeatedOffsetSendsNothingSeeksClampAndTheLastTrackEndsTheList() {
        open(R.id.menu_songs)
        twelveSongs()
        // the trigger row's call again, for the offset already asked: no "Loading", so no request
        frag.loadAudioPage(1, tracks().size)
        // Had a request been sent, the status would read "Loading". An unchanged count shows that
        // none was sent.
        assertEquals("12 English songs", status())
        AppHost.waitFor("the first track") { playing("Amazing Grace") }
        idle(1000)
        click(R.id.btnBackward)
        // The backward seek starts from about one second in and stops at 0 instead of going below
        // the start.
        assertEquals(0, shadowOf(mediaPlayer).pendingSeek)
        idle(1000)
        click(R.id.btnForward)
        // About one second after the seek to 0, the forward seek is clamped to the track's end,
        // TRACK_MILLIS = 3000.
        assertEquals(AppHost.TRACK_MILLIS, shadowOf(mediaPlayer).pendingSeek)
        val last = tracks().last().title!!
        // Row 12 holds the last of the 12 songs, because row 0 is the header.
        tap(12)
        AppHost.waitFor("the last track") { playing(last) }
        idle(AppHost.TRACK_MILLIS + 500)  // its end moves on to no track past the list
        assertEquals(last, label(R.id.audioTitle))
        // Once the last track ends, the title and the adapter's currentIndex stay on it: index 11
        // in a list of 12.
        assertEquals(tracks().size - 1, (list().adapter as AudioFragment.AudioAdapter).currentIndex)
    }
}
