/*
 * Takes the result of one lyrics page request and writes it into the fragment that started it. A
 * non-zero maxLyricNumber replaces totalItems, and a non-empty list either replaces the fragment's
 * list, for the initial page, or is appended to it, for later pages. The list view is then
 * refreshed and the toolbar subtitle is rebuilt from both language names and the item count.
 */
package app.audio

import com.evnono.network.apiv2.GetLyricsResponse
import kotlinx.android.synthetic.main.fragment_lyric_pager.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LyricsCallback2(private val fragment: LyricsFragment, private val page: Int) : Callback<GetLyricsResponse> {
    /**
     * A failure is logged and the list and the title stay as they were; its page may be asked for
     * again.
     */
    override fun onFailure(call: Call<GetLyricsResponse>, t: Throwable) {
        println("onFailure ${t.message}")
        fragment.currentPage = -1
    }

    override fun onResponse(call: Call<GetLyricsResponse>, response: Response<GetLyricsResponse>) {
        // A response with no body skips the list update, but the subtitle below is still rebuilt
        // from whatever list the fragment already holds.
        response.body()?.let { getLyricsResponse ->
            if (getLyricsResponse.maxLyricNumber != 0) {
                fragment.totalItems = getLyricsResponse.maxLyricNumber
            }
            getLyricsResponse.lyricsList.let {
                if (it != null && it.isNotEmpty()) {
                    if (page == LyricsFragment.INITIAL_PAGE) {
                        // The reference is swapped rather than copied into the old list; the
                        // adapter reads fragment.lyricList on every call, so it sees the new list.
                        fragment.lyricList = it
                    } else {
                        fragment.lyricList.addAll(it)
                    }
                }
            }
            fragment.rvLyrics?.adapter?.notifyDataSetChanged()
        }
        // With languages named X and Y and 25 items the subtitle reads "X - Y (25)"; a language
        // that is not set prints as "null" through the string template.
        var subTitle: String = "${fragment.localPreference.primaryLanguage?.en} - ${fragment.localPreference.lyricLanguage?.en} (${fragment.lyricList.size})"
        fragment.setToolbarTitle(subTitle)

        // An empty list gets a note appended, for example "X - Y (0), No Lyrics found".
        if (fragment.lyricList.isEmpty()) {
            subTitle += ", No Lyrics found"
            fragment.setToolbarTitle(subTitle)
        } else {
            fragment.setToolbarTitle(subTitle)
        }
    }

}
