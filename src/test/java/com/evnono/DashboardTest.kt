/*
 * Robolectric tests of the main activity's dashboard. They check each tile's click against the
 * bottom bar tab it selects, the fragment it puts in R.id.container, or the activity it starts.
 * They also check the information dialog: it shows on launch, does not show on a later visit, and
 * shows again from the info menu. Each tile is reached through tap, which returns to the home tab
 * before clicking.
 */
package com.evnono

import android.view.View
import androidx.fragment.app.Fragment
import app.audio.AudioFragment
import app.audio.ClassesFragment
import app.audio.DashboardFragment
import app.audio.LyricsFragment
import app.network.PreferenceStore
import com.evnono.ui.youth.YouthSongActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.widget.TextView
import org.robolectric.shadows.ShadowDialog
import unnamed.NewsListFragment

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private lateinit var main: MainActivity

    private fun shown(): Fragment? = main.supportFragmentManager.findFragmentById(R.id.container)

    /**
     * Selecting menu_home first matters because the previous tile left the dashboard. The second
     * condition also accepts a queued activity start, since some tiles are checked only by the
     * activity they start.
     */
    private fun tap(tile: Int) {
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.menu_home
        AppHost.waitFor("the dashboard") { shown() is DashboardFragment && shown()!!.view != null }
        main.findViewById<View>(tile).performClick()
        AppHost.waitFor("the tile's screen") { shown() !is DashboardFragment || shadowOf(main).peekNextStartedActivity() != null }
    }

    @Test
    fun eachTileLeadsWhereItSays() {
        main = AppHost.launchMain()
        val bar = main.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        val tabs = mapOf(R.id.ll_lyrics to R.id.menu_lyrics, R.id.ll_song to R.id.menu_songs,
            R.id.ll_gospel to R.id.menu_gospel, R.id.ll_radio to R.id.menu_radio)
        for ((tile, tab) in tabs) {
            tap(tile)
            assertEquals(tab, bar.selectedItemId)
        }
        // mapOf keeps insertion order, so the last tile tapped in the loop is ll_radio, and its
        // screen is still shown here.
        assertTrue(shown() is AudioFragment)
        tap(R.id.ll_news_feed)
        assertTrue(shown() is NewsListFragment)
        tap(R.id.ll_sundayClasses)
        assertTrue(shown() is ClassesFragment)
        tap(R.id.ll_youth_songs)
        // nextStartedActivity takes the intent off Robolectric's queue, so the contact check below
        // reads only the intent that its own tile started.
        assertEquals(YouthSongActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        tap(R.id.ll_contact)
        assertEquals(ContactUsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    private fun shownMessage() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun theInformationDialogShowsOnceADayAndFromTheInfoMenu() {
        main = AppHost.launchMain()
        val message = PreferenceStore(main).getDeviceDetails()!!.notificationMessage
        assertEquals(message, shownMessage())
        // reset clears the latest dialog, so the null check below sees only a dialog shown after
        // the tab change.
        ShadowDialog.reset()
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.menu_lyrics
        tap(R.id.ll_news_feed)
        // Returning to the dashboard in the same run shows no dialog, though the launch showed
        // one.
        assertNull(shownMessage())
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.menu_home
        AppHost.waitFor("the dashboard") { shown() is DashboardFragment }
        shadowOf(main).clickMenuItem(R.id.menu_info)
        assertEquals(message, shownMessage())
    }
}
