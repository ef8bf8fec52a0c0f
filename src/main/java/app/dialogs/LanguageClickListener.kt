/*
 * When a language row is clicked, hands that language to the dialog's listener if one is set, then
 * dismisses the dialog either way.
 */
package app.dialogs

import android.view.View
import com.evnono.network.apiv2.Language

class LanguageClickListener(
    private val adapter: LanguageDialog.LanguageAdapter,
    private val language: Language
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val listener: LanguageDialog.LanguageSelectedListener? = adapter.dialog.listener
        listener?.onLanguageSelected(language)
        adapter.dialog.dismiss()
    }

}
