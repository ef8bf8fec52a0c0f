/*
 * Robolectric tests of the lyrics screen. They cover choosing the primary and lyric languages in
 * two dialogs, paging the list as rows are bound, number and text search, and opening a lyric in
 * the details pager with its text-size buttons. They also cover the guards on repeated or failed
 * page requests. Progress is read from the action bar subtitle, which shows both language names
 * and the row count, so most waits compare that text. The helpers follow the screen's order:
 * openLyrics, then pick for each dialog, then search, with titles reading the bound rows.
 */
package com.evnono

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.audio.LyricsFragment
import app.dialogs.LanguageDialog
import app.network.PreferenceStore
import com.evnono.network.apiv2.Language
import com.evnono.network.apiv2.Lyric
import com.evnono.ui.LyricDetailsActivity
import com.evnono.ui.fragments.LyricsDetailsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LyricsTest {
    private lateinit var main: MainActivity
    private val subtitle get() = main.supportActionBar?.subtitle?.toString()

    /**
     * Clicks a dashboard tile, so the main activity must be showing its dashboard; the list is
     * returned only once LyricsFragment fills the container.
     */
    private fun openLyrics(): RecyclerView {
        main.requireViewById<View>(R.id.ll_lyrics).performClick()
        AppHost.waitFor("the lyrics") { main.supportFragmentManager.findFragmentById(R.id.container) is LyricsFragment }
        return main.requireViewById(R.id.rvLyrics)
    }

    /**
     * Waiting for the dialog's own title keeps the second pick from clicking a row of the first
     * dialog while it is still the latest one.
     */
    private fun pick(title: String, row: Int) {
        AppHost.waitFor("the dialog '$title'") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.title)?.text == title }
        AppHost.rows(ShadowDialog.getLatestDialog().requireViewById(R.id.rvLanguage))[row].performClick()
    }

    /**
     * setQuery with submit true sends the query as if typed and confirmed in the toolbar's
     * SearchView.
     */
    private fun search(query: String) =
        (main.requireViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView).setQuery(query, true)

    private fun titles(list: RecyclerView) = AppHost.rows(list).map { it.requireViewById<TextView>(R.id.lyricTitle).text.toString() }

    @Test
    fun asksBothLanguagesListsSearchesAndOpensTheLyricPager() {
        main = AppHost.launchMain()
        val list = openLyrics()
        pick("Select Language", 1)          // Tamil, the primary language
        pick("Select Lyric Language", 0)    // English, the lyrics' language
        // By the time the condition is checked the second page may already have arrived, so either
        // the first-page count or the full count of 12 is accepted.
        AppHost.waitFor("the first page") { subtitle == "Tamil - English (10)" || subtitle == "Tamil - English (12)" }
        AppHost.rows(list)                   // binding the rows asks for the next page
        AppHost.waitFor("the second page") { subtitle == "Tamil - English (12)" }
        assertEquals("Amazing Grace", titles(list).first())

        // A query of digits is searched as a lyric number, so 7 gives a single row.
        search("7")
        AppHost.waitFor("the number search") { subtitle == "Tamil - English (1)" }
        assertEquals(listOf("What a Friend We Have in Jesus"), titles(list))
        search("grace")
        AppHost.waitFor("the text search") { subtitle == "Tamil - English (2)" }
        assertEquals(listOf("Amazing Grace", "Come, Thou Fount"), titles(list))

        AppHost.rows(list)[1].performClick()
        val details = AppHost.follow(main) as LyricDetailsActivity
        val pager = details.requireViewById<ViewPager>(R.id.lyricsViewpager)
        // The pager holds all 12 lyrics of the full list, not the 2 search results, and opens on
        // index 9, where the clicked lyric sits in that list.
        assertEquals(12, pager.adapter!!.count)
        assertEquals(9, pager.currentItem)
        // Finds the pager's fragment whose lyricItem argument carries that lyric number, or null
        // if that page has no fragment yet.
        fun page(number: Int): View? = details.supportFragmentManager.fragments.filterIsInstance<LyricsDetailsFragment>()
            .firstOrNull { it.arguments?.getParcelable<Lyric>("lyricItem")?.number == number }?.view
        AppHost.waitFor("the placeholder page fetched by number") {
            page(11)?.findViewById<TextView>(R.id.lyricTitle)?.text == "Nearer, My God, to Thee"
        }
        // Lyric number 10 is on index 9, the page the pager opened on.
        val current = page(10)!!
        val text = current.requireViewById<TextView>(R.id.lyricDescription)
        assertTrue(text.text.startsWith("Come, Thou Fount of every blessing"))
        val size = text.textSize
        current.requireViewById<View>(R.id.increment).performClick()
        // The ratios fit a start of 14 units moved by 2 per click: 16 after one increment, then 12
        // after two decrements.
        assertEquals(size * 16 / 14, text.textSize, 0.01f)
        current.requireViewById<View>(R.id.decrement).performClick()
        current.requireViewById<View>(R.id.decrement).performClick()
        assertEquals(size * 12 / 14, text.textSize, 0.01f)
    }

    @Test
    fun aSearchPagesThroughItsOwnMatchesOnly() {
        main = AppHost.launchMain()
        // Both languages are set before the screen opens, so openLyrics is used without pick and
        // no language dialog is answered.
        PreferenceStore(main).run { primaryLanguage = getDeviceDetails()!!.languageList[2]; lyricLanguage = primaryLanguage }
        val list = openLyrics()
        val lyrics = { (main.supportFragmentManager.findFragmentById(R.id.container) as LyricsFragment).lyricList }
        AppHost.waitFor("the first page") { lyrics().size >= 10 }
        AppHost.rows(list)
        AppHost.waitFor("the whole list") { subtitle == "Hindi - Hindi (13)" }
        // The matches are taken from the full 13-row list before searching, so they are the result
        // the paged search must reproduce, in the same order.
        val matches = lyrics().filter { "प्रभु" in it.title + it.lyrics }.map { it.title }
        search("प्रभु")
        AppHost.waitFor("the search's first page") { subtitle != "Loading.." && subtitle != "Hindi - Hindi (13)" }
        AppHost.rows(list)                   // the row near the end asks for the next page
        AppHost.waitFor("the search's next page") { subtitle != "Loading.." && subtitle != "Hindi - Hindi (10)" }
        assertEquals(11, matches.size)
        // Eleven matches need a second page; the list equalling matches shows that page came from
        // the search and not from the unsearched list.
        assertEquals(matches, lyrics().map { it.title })
    }

    @Test
    fun aFailedPageIsAskedForAgainAndANewSearchEmptiesTheRowsAtOnce() {
        main = AppHost.launchMain()
        PreferenceStore(main).run { primaryLanguage = getDeviceDetails()!!.languageList[0]; lyricLanguage = primaryLanguage }
        val list = AppHost.openWithItsSecondPageFailing(main, R.id.ll_lyrics, R.id.rvLyrics, 10)
        // Rebinding the rows makes the list ask again for the page that failed; reaching 12 shows
        // it did.
        list.adapter!!.notifyDataSetChanged()                        // its row is bound again
        AppHost.waitFor("the failed page") { subtitle == "English - English (12)" }
        search("grace")
        list.scrollBy(0, 2000)              // before the reply: no row of the old list is bound
        AppHost.waitFor("the search") { subtitle == "English - English (2)" }
    }

    @Test
    fun pagingGuardNumberOrTextAndTheLanguageDialogWithoutLanguages() {
        main = AppHost.launchMain()
        val store = PreferenceStore(main)
        // An empty languageList, with both languages set directly, lets the list load while the
        // language menu has nothing to offer.
        store.putDeviceDetails(store.getDeviceDetails()!!.copy(languageList = arrayListOf()))
        store.primaryLanguage = Language(1, "English", "English")
        store.lyricLanguage = Language(1, "English", "English")
        val list = openLyrics()
        AppHost.waitFor("the first page") { list.adapter!!.itemCount >= 10 && subtitle != "Loading.." }
        AppHost.rows(list)
        AppHost.waitFor("all pages") { subtitle == "English - English (12)" }
        // rows bound again ask for the page already asked for: no second request
        list.adapter!!.notifyDataSetChanged()
        AppHost.rows(list)
        assertEquals("English - English (12)", subtitle)

        // digits past the Int range are searched as text (as a number the filter would be dropped)
        search("99999999999")
        AppHost.waitFor("the search") { subtitle != "Loading.." && subtitle != "English - English (12)" }
        // 99999999999 has 11 digits and exceeds Int.MAX_VALUE of 2147483647, so the query goes as
        // text and matches nothing.
        assertEquals("English - English (0), No Lyrics found", subtitle)

        // With no languages stored, the menu item shows a toast and no LanguageDialog.
        shadowOf(main).clickMenuItem(R.id.menu_original_language)
        assertEquals("No Languages found, Please restart the app.", ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getShownDialogs().none { it is LanguageDialog && it.isShowing })
    }
}
