/*
 * Checks under Robolectric that the news list's banner and the radio player's banner follow the
 * enableAds flag stored in the device details. The test stores the flag, walks to each screen
 * through the bottom bar and the dashboard, and then reads the visibility of both banners.
 */
package com.evnono

import android.view.View
import app.network.PreferenceStore
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.NewsListFragment

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    // The news list sets its banner by hand; the radio player's banner goes through setAdsEnabled.
    private fun banners(main: MainActivity): List<Int> {
        val bar = main.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // Home is selected on every call, so the second call also starts from the dashboard rather
        // than from the radio tab.
        bar.selectedItemId = R.id.menu_home
        AppHost.waitFor("the dashboard") { main.findViewById<View>(R.id.ll_news_feed) != null }
        main.findViewById<View>(R.id.ll_news_feed).performClick()
        AppHost.waitFor("the news list") { main.supportFragmentManager.findFragmentById(R.id.container) is NewsListFragment }
        val news = main.findViewById<View>(R.id.startAppBanner).visibility
        bar.selectedItemId = R.id.menu_radio
        AppHost.waitFor("the radio player") { main.findViewById<View>(R.id.radioStartAppBanner) != null }
        return listOf(news, main.findViewById<View>(R.id.radioStartAppBanner).visibility)
    }

    @Test
    fun bannersFollowTheStoredEnableAds() {
        val main = AppHost.launchMain()
        val store = PreferenceStore(main)
        val details = store.getDeviceDetails()!!
        // Both runs store a copy of the same details, so enableAds is the only thing that differs
        // between them.
        store.putDeviceDetails(details.copy(enableAds = true))
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), banners(main))
        store.putDeviceDetails(details.copy(enableAds = false))
        assertEquals(listOf(View.GONE, View.GONE), banners(main))
    }
}
