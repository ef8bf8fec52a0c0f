/*
 * Receives the result of one list request from AudioFragment.loadAudioPage and applies it to the
 * fragment's adapter and status line. The offset the request was sent with decides whether tracks
 * replace the list or are appended. A first track is started when nothing is playing yet.
 */
package app.audio

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnono.R
import com.evnono.network.apiv2.Audio
import com.evnono.network.apiv2.GetAudioFilesResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AudioListCallback(val fragment: AudioFragment,val page: Int,val contentName: String) : Callback<GetAudioFilesResponse> {
    /**
     * A failed request leaves the current list untouched and only shows the "not found" text. Its
     * offset may be asked for again.
     */
    public override fun onFailure(call: Call<GetAudioFilesResponse>, t: Throwable) {
        println("onFailure ${t.message}")
        fragment.currentPage = -1
        val finishWith =
            "No ${fragment.localPreference.primaryLanguage?.en} $contentName found."
        fragment.view?.findViewById<TextView>(R.id.tvStatus)?.text = finishWith
    }

    override fun onResponse(
        call: Call<GetAudioFilesResponse>,
        response: Response<GetAudioFilesResponse>
    ) {
        // A null body and an empty list are treated alike: the tracks already held stay as they
        // are, even at offset 0.
        val audioList = response.body()?.audioList
        val list = fragment.view?.findViewById<RecyclerView>(R.id.rvAudioList)
        val adapter = (list?.adapter as AudioFragment.AudioAdapter?)
        when {
            // The first page replaces the list, later pages are appended
            !audioList.isNullOrEmpty() && page == 0 -> {
                // Nothing is applied when the view, and so the adapter, is gone.
                if (adapter != null) {
                    adapter.audioList.clear()
                    adapter.audioList.addAll(audioList)
                    if (adapter.audioList.isNotEmpty()) {
                        // A fresh list always starts its first track.
                        adapter.currentIndex = 0
                        fragment.playAudio(adapter.audioList[0])
                    }
                    adapter.notifyDataSetChanged()
                }
            }
            !audioList.isNullOrEmpty() && adapter != null -> {
                adapter.audioList.addAll(audioList)
                // An appended page starts playback only when no track was chosen yet.
                if (adapter.currentIndex == -1 && adapter.audioList.isNotEmpty()) {
                    adapter.currentIndex = 0
                    fragment.playAudio(adapter.audioList[0])
                }
                adapter.notifyDataSetChanged()
            }
        }

        // With no adapter, itemCount is null here, so the else branch runs and finds no view to
        // write to.
        if (adapter?.itemCount == 0) {
            val statusMessage =
                "No ${fragment.localPreference.primaryLanguage?.en} $contentName found."
            fragment.view?.findViewById<TextView>(R.id.tvStatus)?.text = statusMessage
            // With nothing to show, the player is handed an Audio built with no arguments.
            fragment.playAudio(Audio())
        } else {
            // Shows the track count, for example "12 <language> youth songs".
            val status = "${adapter?.audioList?.size} ${fragment.localPreference.primaryLanguage?.en} $contentName"
            fragment.view?.findViewById<TextView>(R.id.tvStatus)?.apply {
                text = status
            }
        }
    }
}
