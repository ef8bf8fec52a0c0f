/*
 * Tests the contact form opened from the dashboard's contact tile. Each bad field is rejected with
 * an error on that field. Valid input is sent to the API replacement, which writes what it
 * receives into the directory named by the apiserver.contactDir property. PickedFiles answers the
 * content URIs that the form's file picker gets back, so a file can be attached either with its
 * path or as a stream only.
 */
package com.evnono

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore.Images.Media
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

/**
 * Answers content://picked.files/<path of a file> as Android's file picker's provider would, and
 * content://picked.documents/<path of a file> as a document provider does: with no path to the file.
 */
private class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "text/plain"
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        MatrixCursor(projection).apply {
            // A path is given only under the picked.files authority. For picked.documents the DATA
            // column is null, so the file can only be read as a stream.
            val path = uri.path.takeIf { uri.authority == "picked.files" }
            // Each requested column takes its value from the map by name, and a column the map
            // lacks gets null. The single row always names the file notes.txt with id 7, and a
            // null projection fails at the !!.
            addRow(projection!!.map { mapOf(Media._ID to 7, Media.DISPLAY_NAME to "notes.txt", Media.DATE_TAKEN to 0, Media.DATA to path)[it] })
        }
    /**
     * Writes are not supported: insert returns null, and update and delete change 0 rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ContactUsTest {
    /**
     * follow builds the ContactUsActivity from the intent that the tile started.
     */
    private fun open(main: MainActivity): ContactUsActivity {
        main.requireViewById<View>(R.id.ll_contact).performClick()
        return AppHost.follow(main) as ContactUsActivity
    }

    private fun field(screen: Activity, id: Int) = screen.requireViewById<EditText>(id)

    /** Fills the form, submits it and returns the error that the failing field shows, if any. */
    private fun submit(screen: Activity, name: String, email: String, mobile: String, message: String): CharSequence? {
        val ids = listOf(R.id.tvFullName, R.id.tvEmail, R.id.tvMobileNumber, R.id.tvMessage)
        // Each field's error is cleared before submitting, so any error read afterwards comes from
        // this submit.
        ids.zip(listOf(name, email, mobile, message)).forEach { (id, value) -> field(screen, id).apply { setText(value); error = null } }
        screen.requireViewById<View>(R.id.btnSubmit).performClick()
        // singleOrNull gives null when no field shows an error and also when more than one does.
        // That is why each bad case below leaves only one field wrong.
        return ids.mapNotNull { field(screen, it).error }.singleOrNull()
    }

    /** Picks the file at `uri` in the form's file picker. */
    private fun attach(screen: Activity, uri: String) {
        screen.requireViewById<View>(R.id.uploadFile).performClick()
        // The upload view asks for ACTION_GET_CONTENT with a result expected. The result is
        // returned with the chosen URI as its data.
        val pick = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
        // notes.txt is the DISPLAY_NAME that PickedFiles returns, not the name of the attached
        // file on disk.
        assertEquals("notes.txt", screen.requireViewById<TextView>(R.id.uploadFile).text.toString())
    }

    @Test
    fun contactFormChecksItsFieldsAndSendsWithAndWithoutAFile() {
        val dir = Files.createTempDirectory("contact").toFile()
        // The property is set before launch so that the server keeps what it receives in this
        // fresh directory, which is read back below.
        System.setProperty("apiserver.contactDir", dir.path)
        try {
            val main = AppHost.launchMain()
            val screen = open(main)
            // Each case has one bad field: an empty name, an empty email or one without a dot
            // after the @, an empty or five-digit mobile number, or an empty message.
            assertEquals("Invalid Name", submit(screen, "", "ann@example.org", "9876543210", "Hello"))
            assertEquals("Invalid Email", submit(screen, "Ann", "", "9876543210", "Hello"))
            assertEquals("Invalid Email", submit(screen, "Ann", "ann@example", "9876543210", "Hello"))
            assertEquals("Invalid Mobile Number", submit(screen, "Ann", "ann@example.org", "", "Hello"))
            assertEquals("Invalid Mobile Number", submit(screen, "Ann", "ann@example.org", "98765", "Hello"))
            assertEquals("Invalid Message", submit(screen, "Ann", "ann@example.org", "9876543210", ""))
            assertTrue(screen.requireViewById<View>(R.id.btnSubmit).isEnabled)     // nothing was sent
            // No toast at all means no reply came, which confirms that nothing was sent.
            assertNull(ShadowToast.getTextOfLatestToast())

            assertNull(submit(screen, "Ann", "ann@example.org", "9876543210", "Hello"))
            // The screen finishes once the reply has come.
            AppHost.waitFor("the reply") { screen.isFinishing }
            assertEquals("Thank you Ann, we received your message", ShadowToast.getTextOfLatestToast())
            // A message without a file leaves exactly one file in the directory, holding the form
            // as JSON, so single() succeeds.
            val kept = dir.listFiles()!!.single()
            assertTrue(kept.readText().contains("\"fullName\":\"Ann\""))

            val attached = File.createTempFile("notes", ".txt").apply { writeText("my notes") }
            // Registering PickedFiles under picked.files makes the URI below resolve to it, and it
            // returns the real path of the temp file.
            Robolectric.setupContentProvider(PickedFiles::class.java, "picked.files")
            val second = open(main)
            attach(second, "content://picked.files${attached.path}")
            assertNull(submit(second, "Bob", "bob@example.org", "9123456789", "See the file"))
            AppHost.waitFor("the reply") { second.isFinishing }
            // Here the toast names the file by its name on disk, even though the picker showed
            // notes.txt.
            assertEquals("Thank you Bob, we received your message and your file ${attached.name}", ShadowToast.getTextOfLatestToast())
            // The server keeps the upload under a name ending in a dash and the file's name, next
            // to a .json file with the form.
            val upload = dir.listFiles()!!.single { it.name.endsWith("-" + attached.name) }
            assertEquals("my notes", upload.readText())
            assertTrue(dir.listFiles()!!.any { it.name.endsWith(".json") && it.readText().contains("\"message\":\"See the file\"") })

            // a document with no path is sent under its own name
            Robolectric.setupContentProvider(PickedFiles::class.java, "picked.documents")
            val third = open(main)
            val document = "content://picked.documents${attached.path}"
            attach(third, document)
            shadowOf(third.contentResolver).registerInputStream(Uri.parse(document), attached.inputStream())   // its content, as the provider opens it
            assertNull(submit(third, "Cy", "cy@example.org", "9000000000", "See the document"))
            AppHost.waitFor("the reply") { third.isFinishing }
            // With no path available, the file is sent under the provider's display name,
            // notes.txt.
            assertEquals("Thank you Cy, we received your message and your file notes.txt", ShadowToast.getTextOfLatestToast())
            assertEquals("my notes", dir.listFiles()!!.single { it.name.endsWith("-notes.txt") }.readText())
            attached.delete()
        } finally {
            // The property and the directory are cleared even when an assertion fails, so later
            // tests do not write into this directory.
            System.clearProperty("apiserver.contactDir")
            dir.deleteRecursively()
        }
    }
}
