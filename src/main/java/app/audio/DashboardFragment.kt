/*
 * Shows the home dashboard as eight tiles, each wired in onViewCreated to a DashboardClickListener
 * whose index, 0 to 7, picks the action. A click first stores a play type through the fragment's
 * PreferenceStore, then either asks the host activity (captured in onAttach as CountListener or
 * IndexListener) to switch screens, or starts another activity. Views are looked up once and kept
 * in viewCache until the view is destroyed. On the first view creation of each calendar day, the
 * date is recorded in shared preferences and an information dialog shows a message parsed from
 * stored JSON.
 */
package app.audio

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.callbacks.CountListener
import app.callbacks.IndexListener
import app.network.PreferenceStore
import com.google.gson.Gson
import com.evnono.ContactUsActivity
import com.evnono.R
import com.evnono.network.apiv2.DeviceDetailsResponse
import com.evnono.ui.DashboardItem
import com.evnono.ui.youth.YouthSongActivity
import java.text.SimpleDateFormat
import java.util.Date

@Suppress("DEPRECATION")
class DashboardFragment : BaseAdFragment(){

    /**
     * Set only when the host activity implements CountListener; if it stays null, tiles 0 to 3
     * just save the play type.
     */
    var navigator: CountListener? = null

    var sectionListener: IndexListener? = null

    /**
     * Assigned in onAttach; reading it earlier, including through getPreference, throws because it
     * is lateinit.
     */
    lateinit var preference: PreferenceStore

    override fun onBackPressed(): Boolean {
        return true
    }

    override fun clearViews() {
        viewCache?.clear()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is CountListener) {
            navigator = context
        }

        if (context is IndexListener) {
            sectionListener = context
        }

        // A new store is built on every attach, and the play type is reset to 1 whatever a tile
        // saved before.
        preference = PreferenceStore(context)

        preference.savePlayType(1)

    }

    private fun showInfoDialog() {
        val llYouthSong: DashboardItem = findCachedView(R.id.ll_youth_songs) as DashboardItem
        val context = llYouthSong.context
        val prefs: SharedPreferences = context.getSharedPreferences("TPM", Context.MODE_PRIVATE)
        var message: String? = null
        try {
            val detailsJson = prefs.getString("DeviceDetails", null)
            // A missing entry gives null JSON, which Gson turns into a null object, so message
            // stays null; malformed JSON is caught below with the same result.
            message = Gson().fromJson(detailsJson, DeviceDetailsResponse::class.java)?.notificationMessage
        } catch (e: Exception) {
            // Missing or malformed details leave the message empty
        }

        val alertDialogBuilder = AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("Information")
                .setMessage(message)
                .setPositiveButton("OKAY", OkDialogListener);

        val notifyDialog = alertDialogBuilder.create();
        notifyDialog.show();
    }

    /**
     * Maps a view id to the view found for it; it lives only between view creation and
     * onDestroyView or clearViews.
     */
    private var viewCache: HashMap<Int, View>? = null

    /**
     * Creates the map lazily and returns null while the fragment has no view. A miss looks the id
     * up in the root view and stores the result; a null result is stored too, so the next call
     * searches again.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()

        var v = viewCache!![id]

        if (v == null) {
            val root = view ?: return null
            v = root.findViewById<View>(id)
            viewCache!!.put(id, v)
        }

        return v
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes items added by the host or other fragments so only info_menu's items remain.
        menu.clear()
        inflater.inflate(R.menu.info_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            R.id.menu_info -> {
                showInfoDialog()
                // The info item shows the dialog but still reports false to the menu system.
                return false
            }
        }
        return false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        //To use the onCreateOptionsMenu implemented above
        setHasOptionsMenu(true)

        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    companion object {
        /**
         * Lets the nested listener reach the fragment's lateinit preference.
         */
        fun getPreference(fragment: DashboardFragment): PreferenceStore {
            return fragment.preference
        }
    }


    /**
     * Each id must exist in fragment_home as a DashboardItem, or the cast throws; the number given
     * to each listener selects its branch in DashboardClickListener.onClick.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        //Register all dashboard view callback listeners

        (findCachedView(R.id.ll_lyrics) as DashboardItem).setOnClickListener(DashboardClickListener(0, this))
        (findCachedView(R.id.ll_song) as DashboardItem).setOnClickListener(DashboardClickListener(1, this))
        (findCachedView(R.id.ll_gospel) as DashboardItem).setOnClickListener(DashboardClickListener(2, this))
        (findCachedView(R.id.ll_radio) as DashboardItem).setOnClickListener(DashboardClickListener(3, this))
        (findCachedView(R.id.ll_youth_songs) as DashboardItem).setOnClickListener(DashboardClickListener(4, this))
        (findCachedView(R.id.ll_news_feed) as DashboardItem).setOnClickListener(DashboardClickListener(5, this))
        (findCachedView(R.id.ll_sundayClasses) as DashboardItem).setOnClickListener(DashboardClickListener(6, this))
        (findCachedView(R.id.ll_contact) as DashboardItem).setOnClickListener(DashboardClickListener(7, this))

        //Change home title
        (activity as AppCompatActivity).supportActionBar?.title = "HOME"

        (activity as AppCompatActivity).supportActionBar?.subtitle = ""

        val llYouthSong: DashboardItem = findCachedView(R.id.ll_youth_songs) as DashboardItem
        val context = llYouthSong.context
        val prefs: SharedPreferences = context.getSharedPreferences("TPM", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // Read before any write, so both checks below compare the old stored day; a first run gets
        // the empty default.
        val day = prefs.getString("Day", "")
        // The pattern yields an eight-digit year-month-day string, so days are compared as text in
        // the device's time zone.
        if (day != SimpleDateFormat("yyyyMMdd").format(Date())) {
            // commit writes synchronously, so a later view creation on the same day sees today's
            // value and skips the dialog.
            editor.putString("Day", SimpleDateFormat("yyyyMMdd").format(Date())).commit();
        }

        // True only for the first view creation of a new day, which is when the dialog appears.
        if (day != SimpleDateFormat("yyyyMMdd").format(Date())) {
            showInfoDialog()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops views from the destroyed hierarchy so a recreated view is looked up afresh.
        viewCache?.clear()
    }

    /**
     * Does nothing on click; the AlertDialog dismisses itself when its button is pressed.
     */
    object OkDialogListener : DialogInterface.OnClickListener{
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }

    /**
     * Holds the fragment strongly and dispatches on the index given at construction.
     */
    internal class DashboardClickListener : View.OnClickListener {
        private var position: Int = 0
        private var self: DashboardFragment

        constructor(position: Int, self: DashboardFragment) {
            this.position = position
            this.self = self
        }

        override fun onClick(v: View) {
            when (position) {

                // Tiles 0, 5, 6 and 7 save play type 1 and tiles 1 to 4 save 0; tiles 0 to 3 then
                // go through navigator with a menu id.
                0 -> {
                    //Lyrics
                    getPreference(self).savePlayType(1)
                    self.navigator?.onMenuItemChosen(R.id.menu_lyrics)
                }

                1 -> {
                    //Songs
                    getPreference(self).savePlayType(0)
                    self.navigator?.onMenuItemChosen(R.id.menu_songs)
                }

                2 -> {
                    //Gospel
                    getPreference(self).savePlayType(0)
                    self.navigator?.onMenuItemChosen(R.id.menu_gospel)
                }

                3 -> {
                    //Radio
                    getPreference(self).savePlayType(0)
                    self.navigator?.onMenuItemChosen(R.id.menu_radio)
                }

                4 -> {
                    //Youth songs
                    getPreference(self).savePlayType(0)
                    val context = v.context
                    if (context != null) {
                        // Launched from the fragment, so the new activity starts on top of the
                        // host.
                        self.startActivity(Intent(context, YouthSongActivity::class.java))
                    }
                }

                5 -> {
                    //newsletter
                    getPreference(self).savePlayType(1)
                    if (v.context != null) {
                        // Tiles 5 and 6 hand index 1 or 2 to the host, and nothing happens if it
                        // does not implement IndexListener.
                        self.sectionListener?.onIndexChanged(1)
                    }
                }

                6 -> {
                    //sunday school
                    getPreference(self).savePlayType(1)
                    if (v.context != null) {
                        self.sectionListener?.onIndexChanged(2)
                    }
                }

                7 -> {
                    //Contact Us
                    getPreference(self).savePlayType(1)
                    self.startActivity(Intent(self.context, ContactUsActivity::class.java))
                }
            }
        }
    }
}
