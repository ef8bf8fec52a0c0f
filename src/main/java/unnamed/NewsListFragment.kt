/*
 * Shows a paged news list in a RecyclerView, filled from the news API and optionally filtered by a
 * search query. loadNews enqueues a request, and its callback either replaces the adapter's list
 * (page 0) or appends to it. The adapter asks for the next batch when binding reaches a set
 * distance from the end, passing the number of news it already holds, so "page" acts as an item
 * offset. loadedPage is shared by these paths: it drops a repeat request for the same offset and
 * is reset to -1 on failure, on a new search and on a new view. Views are found through
 * findCachedViewById, which keeps findViewById results in viewCache until the view is destroyed.
 */
package unnamed

import com.evnono.R
import com.evnono.network.apiv2.GetNewsResponse
import com.evnono.network.apiv2.News
import com.evnono.ui.NewsDetailsActivity
import com.startapp.sdk.ads.banner.Banner
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("DEPRECATION")
class NewsListFragment : app.audio.BaseAdFragment() {

    /**
     * Distance from the end, in rows, at which the adapter requests more; it is compared with the
     * bound position.
     */
    val pageThreshold = 10
    private var searchView: SearchView? = null
    /**
     * Set in onAttach and read by loadNews, the search listener and the adapter, so all of these
     * must run after attach.
     */
    private lateinit var localPreference: app.network.PreferenceStore
    /**
     * Offset of the last requested batch; -1 means none, so any offset, 0 included, is accepted
     * next.
     */
    private var loadedPage = -1
    // The search of the request that started the list, sent again with each later page
    private var newsQuery: String? = null

    override fun onBackPressed(): Boolean = true

    /**
     * Returns without a request when page equals loadedPage, e.g. when the threshold row is bound
     * again while that batch is loading or after it has arrived.
     */
    fun loadNews(languageId: Int, page: Int, query: String?) {
        if (loadedPage == page) {
            return
        }
        // Set before the request starts, so duplicates are already dropped while it is in flight.
        loadedPage = page
        if (page == 0) newsQuery = query
        // let's load news
        app.network.ApiService.create().getNews(5, localPreference.deviceId,
                localPreference.serverToken, query, page, languageId).enqueue(object :
                Callback<GetNewsResponse> {
            override fun onFailure(call: Call<GetNewsResponse>, t: Throwable) {
                println("onFailure ${t.message}")
                // The failed page may be asked for again
                loadedPage = -1
            }
            override fun onResponse(call: Call<GetNewsResponse>, response: Response<GetNewsResponse>) {
                // A missing or empty list, or an adapter gone with its view, leaves the list
                // unchanged while loadedPage keeps this offset, so it is not asked for again.
                val newsList = response.body()?.newsList
                val newsAdapter = findCachedViewById<RecyclerView>(R.id.rvNewsList)?.adapter as NewsAdapter?
                if (!newsList.isNullOrEmpty() && newsAdapter != null) {
                    // The first page replaces the list, later pages are appended
                    if (page == 0) newsAdapter.newsList = newsList else newsAdapter.newsList?.addAll(newsList)
                    // A full refresh, since both replacing and appending change the row count and
                    // may add the banner row.
                    newsAdapter.notifyDataSetChanged()
                }
            }
        })
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        (context as FragmentActivity).window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        localPreference = app.network.PreferenceStore(context)
        localPreference.savePlayType(1)
    }

    override fun onCreateOptionsMenu(menu: android.view.Menu, inflater: android.view.MenuInflater) {
        // Drops items already in the menu so only this fragment's menu is shown.
        menu.clear()
        inflater.inflate(R.menu.lyric_settings, menu)
        /// Customize searchView
        val searchItem = menu.findItem(R.id.action_search)
        searchView = searchItem?.actionView as SearchView?
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                println("===============> QueryText $query")
                // Without this, a search could be ignored when the last requested offset was also
                // 0.
                loadedPage = -1
                val language = localPreference.primaryLanguage
                if (language != null) {
                    loadNews(language.id, 0, query)
                } else {
                    // the default language
                    loadNews(3, 0, query)
                }
                // Returning false leaves the default submit action to the SearchView.
                return false
            }
            override fun onQueryTextChange(newText: String?): Boolean {
                // Text changes are marked handled, so typing alone requests nothing.
                return true
            }
        })
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Needed for onCreateOptionsMenu to be called.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_news_list, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed view; keeping them would return stale views after
        // it is recreated.
        viewCache?.clear()
    }

    override fun onViewCreated(itemView: View, savedInstanceState: Bundle?) {
        // The layout must contain rvNewsList, or the !! throws.
        findCachedViewById<RecyclerView>(R.id.rvNewsList)!!.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        findCachedViewById<RecyclerView>(R.id.rvNewsList)!!.adapter = NewsAdapter(requireContext())
        // The new adapter is empty, so its first page is fetched even if an earlier view had it
        loadedPage = -1
        val language = localPreference.primaryLanguage
        if (language != null) {
            loadNews(language.id, 0, null)
        } else {
            // the default language
            loadNews(3, 0, null)
        }

        val activity = activity as AppCompatActivity?
        activity?.supportActionBar?.title = "News / Feed"

        // The layout must contain startAppBanner, or the !! throws.
        val banner  = findCachedViewById<Banner>(R.id.startAppBanner)!!
        banner.visibility = if (!startAppAdManager.adsEnabled) View.GONE else View.VISIBLE

    }

    inner class NewsAdapter(val mContext: Context) : RecyclerView.Adapter<NewsAdapter.BaseViewHolder>() {

        /**
         * A null list is treated as empty by every adapter method.
         */
        var newsList : ArrayList<News>? = arrayListOf()
        val minNewsForBanner = 3

        override fun getItemCount(): Int {
            val nl = newsList ?: return 0
            // E.g. 2 news give 2 rows, while 3 news give 4 rows, the first being the banner.
            return if (nl.size >= minNewsForBanner) nl.size + 1 else nl.size // +1 for the banner ad
        }

        override fun getItemViewType(position: Int): Int {
            // insert the banner item at position 0
            val nl = newsList
            // Type 0 is the banner row; onCreateViewHolder builds a Banner for it.
            if (nl != null && nl.size >= minNewsForBanner && position == 0) {
                return 0
            }
            return newsViewType
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            // Below 3 news the position is the index; otherwise the index is position - 1 and the
            // banner row binds null.
            val news = newsList?.let {
                if (it.size < minNewsForBanner) {
                    it[position]
                } else {
                    if (position != 0) {
                        it[position - 1] // -1 for the banner
                    } else {
                        null
                    }
                }
            }
            holder.bind(news)
            // Fires once the bound position is pageThreshold items before the end, e.g. 21 news
            // give itemCount 22, so binding position 12 requests the news from 21 on (the banner
            // row is no news). Lists with fewer than 10 items never trigger it.
            if (itemCount - pageThreshold  == position) {
                // request more content
                val language = localPreference.primaryLanguage
                if (language != null) {
                    // Passes the current news count as the offset; with no stored primary
                    // language, no request is made.
                    loadNews(language.id, newsList?.size ?: 0, newsQuery)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            return when(viewType) {
                0 -> {
                    // banner ad
                    val banner = Banner(context)
                    banner.layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT)
                    BannerViewHolder(banner)
                }
                newsViewType -> {
                    NewsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_news_item, parent, false))
                }
                else -> {
                    // Plain empty view for any other type.
                    BaseViewHolder(View(context))
                }
            }
        }
        val newsViewType = 1

        open inner class BaseViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            open fun bind(item: News?) {}
        }

        inner class BannerViewHolder(banner: Banner): BaseViewHolder(banner) {
        }

        inner class NewsViewHolder(v: View): BaseViewHolder(v) {

            val titleView: TextView = v.findViewById(R.id.tvTitle)
            val parentLayout = v.findViewById<LinearLayout>(R.id.rlParent)
            val dateView: TextView = v.findViewById(R.id.tvDate)

            override fun bind(item: News?) {
                titleView.text = item?.title
                // The listener is set on every bind, so it always captures the item of the row now
                // shown.
                parentLayout?.setOnClickListener {
                    val ac = activity
                    if (ac != null) {
                        val intent = Intent(ac, NewsDetailsActivity::class.java)
                        // putExtra with a News value needs News to be Serializable or Parcelable.
                        intent.putExtra("newsItem", item)
                        ac.startActivity(intent)
                    }
                }

                // Parses the yyyy-MM-dd HH:mm:ss form and shows day, short month, year and 12-hour
                // time with AM/PM; an empty string is shown as is and a null date clears the text.
                // A string not matching the input pattern makes parse throw ParseException.
                dateView.text = item?.uploadedDate?.let { actualDate ->
                    if (actualDate.isNotEmpty()) {
                        val from = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        SimpleDateFormat("dd MMM yyyy  hh:mm aa").format(from.parse(actualDate))
                    } else {
                        actualDate
                    }

                }

            }
        }
    }

    private var viewCache: HashMap<Int, View>? = null

    /**
     * Forgets the cached views so later lookups search the current view again.
     */
    override fun clearViews() {
        viewCache?.clear()
    }

    /**
     * Returns the cached view for id, otherwise searches the fragment's view and caches the hit.
     * Returns null without caching when there is no view or no such id; the cast is unchecked, so
     * T must match the real view type.
     */
    fun <T : View?> findCachedViewById(id: Int): T? {
        var map: HashMap<Int, View>? = viewCache
        if (map == null) {
            map = HashMap()
            viewCache = map
        }

        var result = map.get(id)
        if (result == null) {
            // view is null before onCreateView returns and after the view is destroyed.
            result = view?.findViewById<View>(id) ?: return null
            map.put(id, result)
        }

        return result as T?
    }
}
