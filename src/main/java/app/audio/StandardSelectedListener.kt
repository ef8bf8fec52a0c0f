/*
 * Applies a chosen standard to ClassesFragment: its lessons fill the fragment's shared list, its
 * memory verse and morals are shown as HTML, and the subtitle reports the languages and the lesson
 * count.
 */
package app.audio

import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.dialogs.StandardDialog
import com.evnono.R
import com.evnono.network.apiv2.StandardList

class StandardSelectedListener(private val fragment: ClassesFragment) : StandardDialog.StandardSelectionListener {
    override fun onStandardSelected(standardList: StandardList) {
        // The list is emptied and redrawn first, then filled and redrawn again below.
        fragment.lessonsList.clear()
        ClassesFragment.refreshLessons(fragment)
        fragment.lessonsList.addAll(standardList.lessonsList)
        fragment.requireView().findViewById<CardView>(R.id.cardView).visibility =
            View.VISIBLE
        fragment.requireView().findViewById<CardView>(R.id.cardViewsMorals).visibility =
            View.VISIBLE;
        // API 24 and up use the flagged fromHtml overload; older versions use the single-argument
        // form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            fragment.requireView().findViewById<TextView>(R.id.tvMemoryVerse).text =
                Html.fromHtml(standardList.memoryVerse, Html.FROM_HTML_MODE_LEGACY);
            fragment.requireView().findViewById<TextView>(R.id.tvMorals).text =
                Html.fromHtml(standardList.morals, Html.FROM_HTML_MODE_LEGACY)
        } else {
            fragment.requireView().findViewById<TextView>(R.id.tvMemoryVerse).text =
                Html.fromHtml(standardList.memoryVerse)
            fragment.requireView().findViewById<TextView>(R.id.tvMorals).text =
                Html.fromHtml(standardList.morals);

        }
        ClassesFragment.refreshLessons(fragment)
        // Built from each language's en field; for example, primary "English", no lyric language
        // and 4 lessons give "English - null (4)".
        var title = "${ClassesFragment.getLocalPreference(fragment).primaryLanguage?.en} - ${
            ClassesFragment.getLocalPreference(
                fragment,
            )
                .lyricLanguage?.en
        } (${fragment.lessonsList.size})"
        fragment.setActionBarTitle(title)

        // An empty list adds ", No Lessons found", as in "English - null (0), No Lessons found",
        // replacing the subtitle set just above.
        if (fragment.lessonsList.isNullOrEmpty())
            fragment.setActionBarTitle(title + ", No Lessons found")
        else
            fragment.setActionBarTitle(title)

    }
    override fun onNearEnd(position: Int) {
    }

}
