/*
 * When a language is picked, installs a fresh adapter on the audio list, stores the language as
 * the primary one, sets currentPage to -1 and loads audio pages for that language's id.
 */
package app.audio

import androidx.recyclerview.widget.RecyclerView
import app.dialogs.LanguageDialog
import com.evnono.R
import com.evnono.network.apiv2.Language

internal class AudioLanguageListener(private val fragment: AudioFragment) : LanguageDialog.LanguageSelectedListener {
    override fun onLanguageSelected(language: Language) {
        val rvList = fragment.requireView().findViewById<RecyclerView>(R.id.rvAudioList)
        rvList.adapter = fragment.AudioAdapter()

        fragment.localPreference.primaryLanguage = language
        fragment.currentPage = -1
        fragment.loadAudioPage(language.id)
    }
}
