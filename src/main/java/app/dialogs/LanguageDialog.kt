/*
 * Builds a dialog that lists the languages from stored device details in a RecyclerView. Tapping a
 * row reports that language through listener and closes the dialog. All setup happens in init,
 * which toasts and dismisses when the list is missing or empty; in that case show refuses to
 * display. Callers set listener and may chain setTitle after construction.
 */
package app.dialogs

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import app.network.PreferenceStore
import com.evnono.R
import com.evnono.network.apiv2.Language

class LanguageDialog(context: Context) : Dialog(context) {
    private val deviceStore = PreferenceStore(context)
    /**
     * Fixed once at construction from the stored device details; null when no details or no list
     * are stored.
     */
    private val languages: ArrayList<Language>?
    var listener: LanguageSelectedListener? = null

    /**
     * Works only because init has already set the content view, which contains R.id.title; returns
     * the dialog so calls can be chained.
     */
    fun setTitle(title: String?): LanguageDialog {
        val tvTitle = findViewById<TextView>(R.id.title)
        tvTitle.text = title
        return this
    }

    inner class LanguageAdapter(
        private val languageList: ArrayList<Language>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Exposes the enclosing dialog so LanguageClickListener can reach its listener and dismiss
         * it.
         */
        val dialog = this@LanguageDialog

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_list_item, parent, false)
            return LanguageViewHolder(view)
        }

        override fun getItemCount(): Int {
            return languageList.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only ever creates LanguageViewHolder.
            val viewHolder = holder as LanguageViewHolder
            val language = languageList[position]
            // The en field fills the title line and original fills the subtitle line.
            viewHolder.titleView.text = language.en
            viewHolder.subtitleView.text = language.original
            // A fresh listener is attached on every bind, so a recycled row always reports the
            // language at its current position.
            viewHolder.container.setOnClickListener(
                LanguageClickListener(this, language)
            )
        }

        inner class LanguageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val titleView: TextView = itemView.findViewById(R.id.tvTitle)
            val subtitleView: TextView = itemView.findViewById(R.id.tvSubtitle)
            val container: RelativeLayout = itemView.findViewById(R.id.rlParent)

        }
    }

    /** Not shown when init found no languages: it has shown the toast and dismissed itself. */
    override fun show() {
        if (!languages.isNullOrEmpty()) super.show()
    }

    interface LanguageSelectedListener {
        fun onLanguageSelected(language: Language)
    }

    init {
        // Must come first: the findViewById calls here and in setTitle search this layout.
        setContentView(R.layout.dialog_language_selection)
        languages = deviceStore.getDeviceDetails()?.languageList
        // An adapter is attached whenever a list exists, even an empty one, which simply shows no
        // rows.
        if (languages != null) {
            val rvLanguage = findViewById<RecyclerView>(R.id.rvLanguage)
            rvLanguage.adapter = LanguageAdapter(
                languages
            )
        }
        if ((languages == null) || languages.isEmpty()) {
            Toast.makeText(
                context,
                "No Languages found, Please restart the app.", Toast.LENGTH_LONG
            ).show()
            dismiss()
        }
        val title = findViewById<TextView>(R.id.title)
        if (title != null) {
            // Tapping the title closes the dialog without calling the listener.
            title.setOnClickListener {
                dismiss()
            }
        }
    }
}
