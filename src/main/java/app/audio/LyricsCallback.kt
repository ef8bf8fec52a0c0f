/*
 * Handles the lyrics reply for LyricsDetailsFragment; failures are only logged and leave the
 * screen as it was.
 */
package app.audio

import android.widget.TextView
import com.evnono.R
import com.evnono.network.apiv2.GetLyricsResponse
import com.evnono.ui.fragments.LyricsDetailsFragment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LyricsCallback(private val fragment: LyricsDetailsFragment) : Callback<GetLyricsResponse> {
    override fun onFailure(call: Call<GetLyricsResponse>, t: Throwable) {
        println("onFailure ${t.message}")
    }

    override fun onResponse(
        call: Call<GetLyricsResponse>,
        response: Response<GetLyricsResponse>
    ) {
        val lyricsList = response.body()?.lyricsList

        // A null body, a null list and an empty list all show the error text; otherwise only the
        // first lyric is shown.
        if (lyricsList.isNullOrEmpty()) fragment.view
            ?.findViewById<TextView>(R.id.lyricError)?.text =
            "No Lyric found..!"
        else fragment.showLyric(lyricsList.first())
    }
}
