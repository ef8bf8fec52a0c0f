/*
 * Walks the Sunday classes screen under Robolectric against the API replacement. The dashboard
 * tile opens a ClassesFragment, which asks for a language and then a standard in dialogs. It then
 * shows that standard's memory verse, morals and lessons, and opens the lesson details and a
 * full-screen image. Further tests cover a reply that arrives after the screen is left, a request
 * that fails, and a language that has no standards.
 */
package com.evnono

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.audio.ClassesFragment
import app.dialogs.StandardDialog
import app.network.PreferenceStore
import com.evnono.network.apiv2.Language
import com.evnono.ui.ImageFullScreenActivity
import com.evnono.ui.LessonDetailsActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ClassesTest {
    private fun openClasses(main: MainActivity) {
        main.requireViewById<View>(R.id.ll_sundayClasses).performClick()
        AppHost.waitFor("the classes") { main.supportFragmentManager.findFragmentById(R.id.container) is ClassesFragment }
    }

    private fun dialog(title: String): Dialog {
        // Dialogs are told apart by the text of their title view, because the language and
        // standard dialogs both keep their rows in rvLanguage.
        AppHost.waitFor("the dialog '$title'") { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.title)?.text == title }
        return ShadowDialog.getLatestDialog()
    }

    private fun text(root: View, id: Int) = root.requireViewById<TextView>(id).text.toString()

    @Test
    fun sundayClassesPickAStandardAndOpenALessonAndItsImage() {
        val main = AppHost.launchMain()
        openClasses(main)
        AppHost.rows(dialog("Select Language").requireViewById(R.id.rvLanguage))[0].performClick()   // English
        val standards = AppHost.rows(dialog("Select Standard").requireViewById(R.id.rvLanguage))
        assertEquals(listOf("Standard: 1", "Standard: 2", "Standard: 3"), standards.map { text(it, R.id.tvTitle) })
        // standards[2] is Standard 3. Its verse, its morals and its three lessons are checked
        // below.
        standards[2].performClick()

        assertEquals(View.VISIBLE, main.requireViewById<View>(R.id.cardView).visibility)
        assertEquals(View.VISIBLE, main.requireViewById<View>(R.id.cardViewsMorals).visibility)
        assertTrue(text(main.requireViewById(R.id.cardView), R.id.tvMemoryVerse).startsWith("John 3:16 For God so loved the world"))
        assertTrue(text(main.requireViewById(R.id.cardViewsMorals), R.id.tvMorals).contains("Love your neighbour."))
        val lessons = AppHost.rows(main.requireViewById<RecyclerView>(R.id.rvLyrics))
        assertEquals(listOf("The Good Samaritan", "The Lost Sheep", "Zacchaeus"), lessons.map { text(it, R.id.lessonTitle) })

        lessons[1].performClick()
        // Tapping the second lesson starts LessonDetailsActivity for "The Lost Sheep".
        val lesson = AppHost.follow(main) as LessonDetailsActivity
        assertEquals("The Lost Sheep", text(lesson.window.decorView, R.id.tvLessonTitle))
        assertTrue(text(lesson.window.decorView, R.id.tvLessonText).contains("left the ninety-nine"))
        lesson.requireViewById<View>(R.id.ivLessonImage).performClick()
        val image = AppHost.follow(lesson) as ImageFullScreenActivity
        // Only the end of the URL is checked, because its start is the API server's base URL,
        // chosen when the server starts.
        assertTrue(image.intent.getStringExtra("imageUrl")!!.endsWith("/media/images/orange.png"))
    }

    @Test
    fun aReplyAfterLeavingShowsNothingAndAFailedRequestEndsTheLoading() {
        val main = AppHost.launchMain()
        // Storing English first means the tile asks for the standards straight away, with no
        // language dialog in between.
        PreferenceStore(main).run { primaryLanguage = getDeviceDetails()!!.languageList[0] }
        main.requireViewById<View>(R.id.ll_sundayClasses).performClick()
        main.supportFragmentManager.executePendingTransactions()     // the standards are asked for
        main.requireViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.menu_home
        main.supportFragmentManager.executePendingTransactions()     // and the screen is left before the reply
        // settle lets the reply arrive and run on the main looper after the screen has already
        // gone.
        AppHost.settle()
        // No StandardDialog may have been shown at all, not merely none left open.
        assertTrue(ShadowDialog.getShownDialogs().none { it is StandardDialog })
        // Opening the classes again while offline makes the request fail. The subtitle then reads
        // "No Lessons found".
        AppHost.offline { openClasses(main) }
        assertEquals("No Lessons found", main.supportActionBar?.subtitle)
    }

    @Test
    fun noStandardsShowTheToastAndDismissTheDialog() {
        val main = AppHost.launchMain()
        PreferenceStore(main).primaryLanguage = Language(9, "Latin", "Latina")   // a language without standards
        openClasses(main)
        AppHost.waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "No Languages found, Please restart the app." }
        // Once the toast appears, no StandardDialog may still be showing.
        assertTrue(ShadowDialog.getShownDialogs().none { it is StandardDialog && it.isShowing })
    }
}
