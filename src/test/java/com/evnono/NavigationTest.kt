/*
 * Robolectric tests of the main activity's navigation. Each bottom bar tab is checked against the
 * fragment it shows in R.id.container, and each drawer item against the intent it starts and the
 * drawer closing afterwards. The URLs expected from drawer items are read from the stored device
 * details. The last check clears the terms and privacy URLs and expects their items to start
 * nothing.
 */
package com.evnono

import android.content.Intent
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.audio.AudioFragment
import app.audio.DashboardFragment
import app.audio.LyricsFragment
import app.network.PreferenceStore
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @Test
    fun eachTabShowsItsScreen() {
        val main = AppHost.launchMain()
        val bar = main.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        val tabs = mapOf(R.id.menu_songs to "songs", R.id.menu_gospel to "gospel", R.id.menu_radio to "radio")
        for ((tab, type) in tabs) {
            bar.selectedItemId = tab
            // The three audio tabs all show an AudioFragment, so the wait compares its audio_type
            // argument rather than the class.
            AppHost.waitFor("the $type tab") {
                main.supportFragmentManager.findFragmentById(R.id.container)?.arguments?.getString("audio_type") == type
            }
            assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is AudioFragment)
        }
        bar.selectedItemId = R.id.menu_lyrics
        AppHost.waitFor("the lyrics tab") { main.supportFragmentManager.findFragmentById(R.id.container) is LyricsFragment }
        bar.selectedItemId = R.id.menu_home
        AppHost.waitFor("the home tab") { main.supportFragmentManager.findFragmentById(R.id.container) is DashboardFragment }
    }

    @Test
    fun drawerItemsStartTheirIntentsAndCloseTheDrawer() {
        val main = AppHost.launchMain()
        val details = PreferenceStore(main).getDeviceDetails()!!
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        // Returns the next started intent, or null when the item starts none; clearing the queue
        // first keeps a leftover intent from being taken for this item's.
        fun pick(item: Int): Intent? {
            shadowOf(main).clearNextStartedActivities()     // such as the start's permission request
            // With animate false the drawer is open at once, so the assertion below needs no
            // frames.
            drawer.openDrawer(GravityCompat.START, false)
            assertTrue(drawer.isDrawerOpen(GravityCompat.START))
            menu.performIdentifierAction(item, 0)
            // the drawer slides shut as frames are drawn
            repeat(50) { shadowOf(main.mainLooper).idleFor(Duration.ofMillis(20)); drawer.computeScroll() }
            assertFalse(drawer.isDrawerOpen(GravityCompat.START))
            return shadowOf(main).nextStartedActivity
        }
        assertEquals(ContactUsActivity::class.java.name, pick(R.id.nav_send)?.component?.className)
        // The terms and privacy items carry the URL from device details as the intent's data.
        assertEquals(details.termsAndConditionsURL, pick(R.id.nav_term_condition)?.dataString)
        assertEquals(details.privacyAndPolicyURL, pick(R.id.nav_privacy)?.dataString)
        val share = pick(R.id.nav_share)!!
        // Share is wrapped in a chooser; the shared text sits in the wrapped intent's EXTRA_TEXT,
        // not in the chooser itself.
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val text = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("details?id=com.evnono"))
        val links = listOf(R.id.nav_facbook to "facebook.com", R.id.nav_innstagram to "instagram.com",
            R.id.nav_youtube to "youtube.com", R.id.nav_twitter to "twitter.com", R.id.nav_khee to "company.example")
        // Each link item must start an ACTION_VIEW intent whose data contains its host.
        for ((item, host) in links) {
            val view = pick(item)!!
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertTrue(view.dataString!!.contains(host))
        }
        // without the two URLs in the device details, their items open nothing
        PreferenceStore(main).putDeviceDetails(details.copy(termsAndConditionsURL = null, privacyAndPolicyURL = null))
        assertNull(pick(R.id.nav_term_condition))
        assertNull(pick(R.id.nav_privacy))
    }
}
