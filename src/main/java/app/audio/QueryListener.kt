/*
 * Starts the audio list again from offset 0 with the submitted search text, forcing the request
 * even if offset 0 was the last one sent. Typing alone does nothing.
 */
package app.audio

import androidx.appcompat.widget.SearchView

class QueryListener(val fragment : AudioFragment) : SearchView.OnQueryTextListener{
    override fun onQueryTextSubmit(query: String?): Boolean {
        fragment.currentPage = -1
        fragment.localPreference.primaryLanguage?.run {
            fragment.loadAudioPage(this.id,0, query)
        }
        fragment.searchView?.clearFocus()
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        return true
    }

}
