/*
 * Shows a paged, searchable list of lyrics filtered by an origin language and a lyric language
 * kept in PreferenceStore. getLyrics starts every request; LyricsCallback2 then fills lyricList
 * and totalItems and refreshes the adapter. The adapter asks for the next page when a row near the
 * end is bound. Search and language changes restart from the initial page by first setting
 * currentPage to -1, which gets past the guard in getLyrics. onAttach must run before
 * onViewCreated, because it creates the localPreference that getLyrics reads.
 */
package app.audio

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.FlagListener
import app.network.ApiService
import app.network.PreferenceStore
import app.dialogs.LanguageDialog
import com.evnono.R
import com.evnono.network.apiv2.Language
import com.evnono.network.apiv2.Lyric
import com.evnono.ui.LyricDetailsActivity
import kotlinx.android.synthetic.main.fragment_lyric_pager.*
import kotlinx.android.synthetic.main.view_lyric_item.view.*

class LyricsFragment : BaseAdFragment() {
    // Stays null until a response reports a non-zero maxLyricNumber, or until a row is clicked; it
    // is passed to the details screen.
    var totalItems: Int? = null
    lateinit var localPreference: PreferenceStore
    // The page of the last started request, or -1 when none is pending. getLyrics skips a call for
    // this same page.
    var currentPage: Int = -1
    // The search of the request that started the list, sent again with each later page
    private var lyricQuery: String? = null
    val adapter = LyricsAdapter()
    // Replaced or appended to by LyricsCallback2; the adapter reads it directly.
    var lyricList: ArrayList<Lyric> = ArrayList<Lyric>()
    var pagerListener: FlagListener? = null
    override fun onAttach(context: android.content.Context) {
        super.onAttach(context)
        this.mContext = context
        (mContext as FragmentActivity).window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Created here because onViewCreated and getLyrics read it, and a lateinit read before
        // this point would throw.
        localPreference = PreferenceStore(mContext)
        localPreference.savePlayType(1)
    }

    fun setToolbarTitle(subTitle: String) {
        (activity as AppCompatActivity?)?.supportActionBar?.title = "Lyrics"
        (activity as AppCompatActivity?)?.supportActionBar?.subtitle = subTitle
    }

    // Brings the lyric list back in place of the pager; returns true when the list was already shown
    override fun onBackPressed(): Boolean {
        if (rvLyrics.visibility != View.VISIBLE) {
            rvLyrics.visibility = View.VISIBLE
            lyricsPager.visibility = View.GONE
            // Tells the listener that the pager is now hidden, so the flag passed is false.
            pagerListener?.onFlagChanged(lyricsPager.visibility == View.VISIBLE)
            return false
        }
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_lyric_pager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The adapter is set before the first request, so the callback's notifyDataSetChanged
        // reaches it.
        rvLyrics.adapter = adapter
        getLyrics()
        localPreference.savePlayType(1)
        startAppBanner.visibility = if (startAppAdManager.adsEnabled) View.VISIBLE else View.GONE
    }

    // When isOriginLang is true the choice goes to primaryLanguage and the dialog keeps its
    // default title; otherwise the choice goes to lyricLanguage.
    private fun showLanguageDialog(isOriginLang: Boolean) {
        val languageDialog: LanguageDialog = LanguageDialog(rvLyrics.context)
        if (!isOriginLang) {
            languageDialog.setTitle("Select Lyric Language")
        }
        languageDialog.listener = object : LanguageDialog.LanguageSelectedListener {
            override fun onLanguageSelected(language: Language) {
                if (isOriginLang) {
                    localPreference.primaryLanguage = language
                } else {
                    localPreference.lyricLanguage = language
                }
                println("===============> onLanguageSelected")
                // getLyrics has already stored page 0 before it opened this dialog, so without
                // this reset the guard would drop the reload. The reload carries no query, so any
                // earlier search is dropped.
                currentPage = -1
                getLyrics()
            }
        }
        languageDialog.show()
    }

    var searchView: SearchView? = null
    override fun onCreateOptionsMenu(menu: android.view.Menu, inflater: android.view.MenuInflater) {
        // Clearing first keeps repeated calls from adding the same items twice.
        menu.clear()
        inflater.inflate(R.menu.lyric_settings, menu)
        val searchItem = menu?.findItem(R.id.action_search)
        searchView = searchItem?.actionView as SearchView?
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                println("===============> QueryText $query")
                currentPage = -1
                getLyrics(query = query)
                // Returning false lets SearchView go on with its default submit handling.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Typing does nothing; only a submitted query starts a search.
                return true
            }
        })
    }

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        if (item.itemId == R.id.menu_original_language) {
            showLanguageDialog(true)
        } else if (item.itemId == R.id.menu_lyrics_language) {
            showLanguageDialog(false)
        }
        return false
    }

    // The guard drops repeated requests for the same page, such as a row bound twice. A failed
    // call resets currentPage, so its page may be asked for again.
    fun getLyrics(page: Int = INITIAL_PAGE, query: String? = null) {
        if (currentPage == page) {
            return
        }
        currentPage = page
        // A new list stores its query for later pages, empties the shown rows and switches from
        // the pager back to the list.
        if (page == INITIAL_PAGE) {
            lyricQuery = query
            lyricList.clear()
            adapter.notifyDataSetChanged()
            onBackPressed()
        }
        // The chosen language's listener calls getLyrics again, so the request is retried once
        // both languages are set.
        if (localPreference.primaryLanguage == null) {
            showLanguageDialog(true)
            return
        } else if (localPreference.lyricLanguage == null) {
            showLanguageDialog(false);
            return
        }
        var isLyricId = false
        var lyricNumber: Int? = null

        // A numeric query such as "42" is sent as lyricNumber 42 with no text filter. A query such
        // as "love" stays a text filter with lyricNumber null, and an empty or null query sends
        // neither.
        if (query!=null && query.length>0) {
            try {
                query.toInt()
               isLyricId=true
            } catch (exp:Exception){
                // not a number, the query is used as a text filter
            }

            if (isLyricId) {
                lyricNumber = query.toInt()
            }
        }


        var lyricByStringFilter = query
        if(isLyricId){
            lyricByStringFilter=null
        }
        setToolbarTitle("Loading..")
        // currentListSize carries the page, which equals the number of items already held. The
        // callback gets the same page to choose between replacing and appending.
        ApiService.create().getLyrics(
            deviceId = localPreference.deviceId,
            serverToken = localPreference.serverToken,
            primaryLanguageId = localPreference.primaryLanguage?.id,
            lyricLanguageId = localPreference.lyricLanguage?.id,
            lyricNumber = lyricNumber,
            lyricString = lyricByStringFilter,
            currentListSize = page
        )
            .enqueue(
                LyricsCallback2(
                    this@LyricsFragment,
                    page
                )
            )
    }

    inner class LyricsAdapter : RecyclerView.Adapter<LyricsAdapter.LyricViewHolder>() {
        // the next page is requested when the item this far from the end gets bound
        val loadMoreOffset = 10

        override fun getItemCount(): Int {
            return lyricList.size
        }

        override fun onBindViewHolder(h: LyricViewHolder, position: Int) {
            val lyric = lyricList[position]
            h.lyricTitle.text = lyric.title
            ApiService.ApiUtils.setHtmlText(h.lyricDescription, lyric.lyrics)
            h.lyricNumber.text = "Lyric Number ${lyric.number}"
            // The keyboard is hidden before the details screen opens.
            h.rlParent.setOnClickListener {
                val imm = mContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(it.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                // When totalItems is unset it becomes the lyric's number plus 100, for example 107
                // for lyric 7, and that value is kept for later clicks. It stays null if the lyric
                // has no number.
                totalItems = (totalItems ?: lyric.number?.plus(100))
                context?.startActivity(Intent(context, LyricDetailsActivity::class.java).putExtra("LYRIC_ITEM", lyric).putExtra("TOTAL_ITEMS", totalItems))
            }
            // The next request uses the list size as its page. For example, with 30 items, binding
            // position 20 requests page 30. Lists shorter than 10 never trigger this.
            // The request keeps the search that started the list.
            if (itemCount - loadMoreOffset == position) {
                getLyrics(itemCount, lyricQuery)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LyricViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.view_lyric_item, parent, false)
            return LyricViewHolder(itemView)
        }

        /**
         * Looks up the row's views once, so binding does not search the layout again.
         */
        inner class LyricViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val lyricNumber: TextView = v.lyricNumber
            val lyricTitle: TextView = v.lyricTitle
            val lyricDescription: TextView = v.lyricDescription
            val rlParent: RelativeLayout = v.rlParent
        }
    }

    companion object {
        /**
         * Zero is both the first page and the list size at the start, which matches how later
         * pages are numbered by the list size.
         */
        const val INITIAL_PAGE=0
    }
}
