/*
 * Robolectric tests of the news feed. They cover its rows and formatted dates, search, the details
 * screen with its images, paging of a search, fetching again a failed page or a list shown in a
 * new view, and an empty date. openNews launches the main activity, sets the primary language, and
 * opens the feed tile. It then binds the rows until the expected count appears, so each test
 * starts from a list with both pages loaded.
 */
package com.evnono

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.network.PreferenceStore
import com.evnono.network.apiv2.Language
import com.evnono.network.apiv2.News
import com.evnono.ui.ImageFullScreenActivity
import com.evnono.ui.NewsDetailsActivity
import com.startapp.sdk.ads.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.NewsListFragment

@RunWith(RobolectricTestRunner::class)
class NewsTest {
    /**
     * rows is the adapter count expected after the second page, banner row included: 12 by
     * default, and 14 for the Hindi test, whose newsList holds 13 news.
     */
    private fun openNews(language: Language = Language(1, "English", "English"), rows: Int = 12): Pair<MainActivity, RecyclerView> {
        val main = AppHost.launchMain()
        PreferenceStore(main).primaryLanguage = language
        main.requireViewById<View>(R.id.ll_news_feed).performClick()
        AppHost.waitFor("the news") { main.supportFragmentManager.findFragmentById(R.id.container) is NewsListFragment }
        val list = main.requireViewById<RecyclerView>(R.id.rvNewsList)
        AppHost.waitFor("the first page") { list.adapter!!.itemCount > 0 }
        AppHost.rows(list)                   // binding the rows asks for the next page
        AppHost.waitFor("the second page") { list.adapter!!.itemCount == rows }
        return main to list
    }

    private fun search(main: MainActivity, query: String) =
        (main.requireViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView).setQuery(query, true)

    private fun text(row: View, id: Int) = row.requireViewById<TextView>(id).text.toString()

    @Test
    fun newsFeedListsFormattedDatesSearchesAndOpensDetailsAndImages() {
        val (main, list) = openNews()
        assertEquals("News / Feed", main.supportActionBar?.title)
        val rows = AppHost.rows(list)
        assertEquals(12, rows.size)         // a banner row, then 11 news, newest first
        assertTrue(rows[0] is Banner)
        assertEquals("Radio programme", text(rows[1], R.id.tvTitle))
        // Dates are shown as day, short month and year, two spaces, then 12-hour time with AM or
        // PM: 18:10 becomes 06:10 PM.
        assertEquals("13 Nov 2024  06:10 PM", text(rows[1], R.id.tvDate))    // sent as "2024-11-13 18:10:00"
        assertEquals("Sunday service timings", text(rows[11], R.id.tvTitle))    // from the second page
        assertEquals("03 Jan 2024  12:30 PM", text(rows[11], R.id.tvDate))   // noon's hour 12 is no midnight

        search(main, "prayer")
        AppHost.waitFor("the search") { list.adapter!!.itemCount == 1 }
        val found = AppHost.rows(list).single()
        assertEquals("Prayer meeting", text(found, R.id.tvTitle))

        found.performClick()
        val details = AppHost.follow(main) as NewsDetailsActivity
        assertEquals("Prayer meeting", details.requireViewById<TextView>(R.id.tvNewsTitle).text.toString())
        assertTrue(details.requireViewById<TextView>(R.id.tvNewsText).text.contains("A special prayer meeting will be held this Friday."))
        // The details screen lists the news images; clicking the second must start
        // ImageFullScreenActivity with that image's URL in the imageUrl extra.
        val images = AppHost.rows(details.requireViewById(R.id.rvNewsImage))
        assertEquals(2, images.size)
        images[1].performClick()
        val image = AppHost.follow(details) as ImageFullScreenActivity
        assertTrue(image.intent.getStringExtra("imageUrl")!!.endsWith("/media/images/green.png"))
    }

    @Test
    fun aSearchPagesThroughItsOwnMatchesOnly() {
        val (main, list) = openNews(Language(3, "Hindi", "हिन्दी"), 14)
        val adapter = list.adapter as NewsListFragment.NewsAdapter
        // The matches are taken from the 13 unsearched news before searching, in their shown
        // order, and are the list the paged search must end with.
        val matches = adapter.newsList!!.filter { "कलीसिया" in it.title + it.text }.map { it.title }
        search(main, "कलीसिया")
        // 13 is the unsearched size, so any other size means the search's first page has replaced
        // it.
        AppHost.waitFor("the search's first page") { adapter.newsList!!.size != 13 }
        AppHost.rows(list)                   // the row near the end asks for the next page
        // A size above 10 means a second page was appended; equalling the 11 matches shows it held
        // only search results.
        AppHost.waitFor("the search's next page") { adapter.newsList!!.size > 10 }
        assertEquals(11, matches.size)
        assertEquals(matches, adapter.newsList!!.map { it.title })
    }

    @Test
    fun aFailedPageOrAListShownInANewViewIsFetchedAgain() {
        val main = AppHost.launchMain()
        PreferenceStore(main).primaryLanguage = Language(1, "English", "English")
        val list = AppHost.openWithItsSecondPageFailing(main, R.id.ll_news_feed, R.id.rvNewsList, 11)
        list.adapter!!.notifyDataSetChanged()                        // its row is bound again
        // Rebinding makes the failed page be requested again, and 12 rows, banner included, show
        // it arrived.
        AppHost.waitFor("the failed page") { list.adapter!!.itemCount == 12 }
        search(main, "prayer")                                       // a list of one page
        AppHost.waitFor("the search") { list.adapter!!.itemCount == 1 }
        AppHost.showAgain(main)
        // The search left one row, so 12 rows in the new view show the full list was fetched again
        // rather than the search result kept.
        AppHost.waitFor("the list in the new view") { main.requireViewById<RecyclerView>(R.id.rvNewsList).adapter!!.itemCount == 12 }
    }

    @Test
    fun anEmptyDateIsShownAsIs() {
        val (_, list) = openNews()
        val adapter = list.adapter as NewsListFragment.NewsAdapter
        // Setting newsList directly bypasses the server: the empty date must stay empty, and
        // 11:59:59 must show as 11:59 AM with the seconds dropped.
        adapter.newsList = arrayListOf(News("Undated", uploadedDate = ""), News("Dated", uploadedDate = "2024-01-03 11:59:59"))
        adapter.notifyDataSetChanged()
        assertEquals(listOf("", "03 Jan 2024  11:59 AM"), AppHost.rows(list).map { text(it, R.id.tvDate) })
    }
}
