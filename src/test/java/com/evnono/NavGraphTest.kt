/*
 * Checks that R.xml.nav_graph opens on FirstFragment and that each fragment's button moves to the
 * other, in a bare FragmentActivity so no activity of the app takes part.
 */
package com.evnono

import android.widget.Button
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavGraphTest {
    @Test
    fun firstAndSecondFragmentNavigateToEachOther() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val host = NavHostFragment.create(R.xml.nav_graph)
        // commitNow adds the host at once, so its start destination already exists for the first
        // assertion.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, host).setPrimaryNavigationFragment(host).commitNow()
        fun current() = host.childFragmentManager.primaryNavigationFragment
        assertTrue(current() is FirstFragment)
        current()!!.requireView().findViewById<Button>(R.id.button_first).performClick()
        AppHost.waitFor("the second fragment") { current() is SecondFragment }
        current()!!.requireView().findViewById<Button>(R.id.button_second).performClick()
        AppHost.waitFor("the first fragment") { current() is FirstFragment }
    }
}
