/*
 * Shows lesson lists for a chosen standard under the "Sunday Classes" title. After attaching, the
 * view is set up and then either asks for a primary language or loads the default standard.
 * loadStandardLessons fetches the standards and opens a StandardDialog. Choosing a standard there
 * runs StandardSelectedListener, which fills the shared lessonsList that LessonsAdapter draws, and
 * tapping a row opens its lesson. selectedStandardId stops repeat requests for the same standard,
 * and picking a language resets it so the load runs again.
 */
package app.audio

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.LanguageDialog
import app.dialogs.StandardDialog
import app.network.ApiService
import app.network.PreferenceStore
import com.evnono.R
import com.evnono.network.apiv2.GetStandardsResponse
import com.evnono.network.apiv2.Language
import com.evnono.network.apiv2.LessonsList
import com.startapp.sdk.ads.banner.Banner
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ClassesFragment : BaseAdFragment() {
    /**
     * Set in onAttach, so it must not be read before the fragment is attached.
     */
    lateinit var localPreference: PreferenceStore
    /**
     * Shared with LessonsAdapter and filled by StandardSelectedListener; whoever changes it must
     * call refreshLessons so the rows follow.
     */
    var lessonsList = arrayListOf<LessonsList>()
    private val adapter = LessonsAdapter()
    /**
     * Last standard requested; -1 means none, so any id, including DEFAULT_STANDARD_ID of 0,
     * passes the guard in loadStandardLessons.
     */
    private var selectedStandardId: Int = -1

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // Assumes the host is a FragmentActivity; any other context makes this cast throw.
        val activity = (context as FragmentActivity)
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        localPreference = PreferenceStore(context);
    }

    fun loadStandardLessons(standardId: Int) {
        // Asking for the same standard twice in a row sends a single request; for example, calling
        // with 0 twice only sends the first call.
        if (selectedStandardId == standardId) return;
        selectedStandardId = standardId

        setActionBarTitle("Loading..")
        // The request carries the device id, server token, standard id and the primary language
        // id, which is null when no language is stored; the reply arrives later through the
        // callback.
        ApiService.create().getStandards(
            6,
            localPreference.deviceId,
            localPreference.serverToken,
            standardId, localPreference.primaryLanguage?.id,
        ).enqueue(object : Callback<GetStandardsResponse> {
            override fun onFailure(call: Call<GetStandardsResponse>, t: Throwable) {
                println("onFailure ${t.message}")
                // The same standard may be asked for again, and the subtitle no longer says loading
                selectedStandardId = -1
                setActionBarTitle("No Lessons found")
            }

            override fun onResponse(
                call: Call<GetStandardsResponse>,
                response: Response<GetStandardsResponse>
            ) {
                // A null body changes nothing here, so the subtitle keeps saying loading.
                response.body()?.let { standards ->
                    // A reply that comes after the view is gone shows nothing.
                    val rvList = view?.findViewById<RecyclerView>(R.id.rvLyrics) ?: return

                    // The dialog lists the standards in the reply; choosing one runs
                    // StandardSelectedListener, which fills lessonsList.
                    val standardDialog = StandardDialog(
                        rvList.context,
                        standards.standardList
                    )
                    standardDialog.findViewById<TextView>(R.id.title).text = "Select Standard"
                    standardDialog.standardListener = StandardSelectedListener(this@ClassesFragment)
                    standardDialog.show()

                    // Redraws the rows from whatever lessonsList holds now, before any standard is
                    // chosen.
                    refreshLessons(this@ClassesFragment)
                }
            }
        })
    }

    /**
     * Both modes reload the default standard after a choice, but only the primary mode stores the
     * language; otherwise only the dialog title differs.
     */
    fun showLanguagePicker(isPrimary: Boolean) {
        val rvList = requireView().findViewById<RecyclerView>(R.id.rvLyrics)
        val languages = LanguageDialog(rvList.context)
        if (!isPrimary) {
            languages.setTitle("Select Lyric Language")
        }

        languages.listener = object : LanguageDialog.LanguageSelectedListener {
            override fun onLanguageSelected(language: Language) {
                if (isPrimary) {
                    getLocalPreference(this@ClassesFragment).primaryLanguage = language
                }

                println("===============> onLanguageSelected");
                // Clears the guard so the reload below runs even when the default standard is the
                // one last requested.
                selectedStandardId = -1;
                loadStandardLessons(DEFAULT_STANDARD_ID)
            }
        }
        languages.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_original_language -> showLanguagePicker(true)
        }

        // Returning false leaves the item unconsumed, so other handlers may still process it.
        return false;
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops items already in the menu, so only the classes_settings entries
        // show.
        menu.clear()
        inflater.inflate(R.menu.classes_settings, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_classes_pager, container, false)
    }

    /**
     * Always true, so back always leaves this screen.
     */
    override fun onBackPressed(): Boolean = true
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val rvList = requireView().findViewById<RecyclerView>(R.id.rvLyrics)
        rvList.adapter = adapter

        val banner = requireView().findViewById<Banner>(R.id.startAppBanner)
        // The banner shows only once the ad manager reports it is initialized.
        banner.visibility = if (startAppAdManager.initialized) View.VISIBLE else View.GONE


        // With no stored primary language, the load waits for the picker's choice, which then
        // loads the default standard.
        if (localPreference.primaryLanguage == null) showLanguagePicker(true)
        else loadStandardLessons(DEFAULT_STANDARD_ID)
    }

    /**
     * Reads lessonsList directly, so its rows and count change only after notifyDataSetChanged is
     * called.
     */
    inner class LessonsAdapter : RecyclerView.Adapter<LessonsAdapter.LessonViewHolder>() {
        inner class LessonViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val titleView: TextView = v.findViewById(R.id.lessonTitle)
            val itemLayout: RelativeLayout = v.findViewById(R.id.rlParent)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LessonViewHolder {
            val itemView =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_lesson_item, parent, false)
            return LessonViewHolder(itemView)
        }

        override fun onBindViewHolder(h: LessonViewHolder, position: Int) {
            val lesson = lessonsList[position]
            h.titleView.text = lesson.title
            // A new listener is bound on each bind, so a recycled row opens the lesson now shown
            // in it.
            h.itemLayout.setOnClickListener(LessonClickListener(this, lesson))
        }

        override fun getItemCount(): Int = lessonsList.size

        /**
         * Gives LessonClickListener a way to reach the owning fragment and its activity.
         */
        fun getFragment() = this@ClassesFragment

    }

    companion object {
        const val DEFAULT_STANDARD_ID = 0

        fun getLocalPreference(fragment: ClassesFragment) = fragment.localPreference
        fun refreshLessons(fragment: ClassesFragment) {
            // Does nothing when the view or its adapter is absent, for example after the view is
            // destroyed.
            fragment.view?.findViewById<RecyclerView>(R.id.rvLyrics)?.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * The title is fixed; only the subtitle carries status such as loading or lesson counts.
     */
    fun setActionBarTitle(subtitle: String?) {
        (activity as AppCompatActivity?)?.supportActionBar?.title = "Sunday Classes"
        (activity as AppCompatActivity?)?.supportActionBar?.subtitle = subtitle
    }
}
