package com.evnono

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start under Robolectric (no test: it asserts nothing and CI does not run it):
 * `mvn test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false`.
 * Starts the launcher activity, follows the activities that it starts, and prints the screen.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun start() {
        val main = AppHost.launchMain()
        AppHost.waitFor("the dashboard") { main.findViewById<android.view.View>(R.id.ll_lyrics) != null }
        println("Activity: ${main.javaClass.name}")
        println("Title: ${main.supportActionBar?.title}  Subtitle: ${main.supportActionBar?.subtitle}")
        println("Shows: ${AppHost.texts(main.findViewById<android.view.View>(R.id.container)!!).joinToString(" | ")}")
    }
}
