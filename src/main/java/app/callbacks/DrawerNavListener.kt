/*
 * Reacts to choices in the main activity's navigation drawer. Each known item id starts one
 * intent: the contact screen, a browser view of a policy or terms link taken from stored device
 * details, a share chooser with fixed text, or a fixed web page. An unknown id starts nothing.
 * Whatever was chosen, the drawer is then closed and the item is reported as handled.
 */
package app.callbacks

import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.evnono.App
import com.evnono.ContactUsActivity
import com.evnono.MainActivity
import com.evnono.R

class DrawerNavListener(private val activity: MainActivity) :
    NavigationView.OnNavigationItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            R.id.nav_send -> {
                activity.startActivity(Intent(activity, ContactUsActivity::class.java))
            }
            R.id.nav_privacy -> {
                // The URL comes from device details that may be absent; without one nothing opens.
                val url =
                    App.preferenceStore?.getDeviceDetails()?.privacyAndPolicyURL
                if (url != null) activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            R.id.nav_share -> {
                try {
                    val i = Intent(Intent.ACTION_SEND)
                    i.type = "text/plain"
                    i.putExtra(Intent.EXTRA_SUBJECT, "TPM Songs & Lyrics")
                    // The share text is a leading newline, the description and a blank line,
                    // followed by the store link and two newlines, appended on the next line.
                    var sAux = "\nTPM songs and lyrics is exclusively available in multiple languages for \"The Pentecostal Mission believers\".\n\n"
                    sAux = """${sAux}https://play.google.com/store/apps/details?id=com.evnono""" + "\n\n"
                    i.putExtra(Intent.EXTRA_TEXT, sAux)
                    // The chooser lists every app that accepts plain-text sends, titled with the
                    // given label.
                    activity.startActivity(Intent.createChooser(i, "choose one"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Like the privacy item, this opens nothing when device details or their terms URL are
            // missing.
            R.id.nav_term_condition -> {
                val url =
                    App.preferenceStore?.getDeviceDetails()?.termsAndConditionsURL
                if (url != null) activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            // This and the branches below open fixed web pages in whatever app handles a view
            // intent.
            R.id.nav_facbook -> {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/sample.profile")
                )
                activity.startActivity(intent)
            }
            R.id.nav_innstagram -> {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.instagram.com/p/samplepost/?igshid=sampleshare")
                )
                activity.startActivity(intent)
            }
            R.id.nav_youtube -> {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.youtube.com/user/sampleprofile")
                )
                activity.startActivity(intent)
            }
            R.id.nav_twitter -> {
                val intent =
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/sampleprofile?s=08"))
                activity.startActivity(intent)
            }
            R.id.nav_khee -> {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example"))
                activity.startActivity(intent)
            }
        }
        // Runs after every branch, including unmatched ids, so the drawer always closes; it needs
        // drawer_layout in the activity's layout.
        activity.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        // Returning true tells NavigationView to show the item as selected.
        return true
    }
}
