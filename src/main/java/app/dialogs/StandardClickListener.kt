/*
 * When a standard row is clicked, reports that item to the dialog's standardListener if one is
 * set, and dismisses the dialog either way.
 */
package app.dialogs

import android.view.View
import com.evnono.network.apiv2.StandardList

class StandardClickListener(
    private val adapter: StandardDialog.StandardAdapter,
    private val standard: StandardList
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val listener: StandardDialog.StandardSelectionListener? = adapter.dialog.standardListener
        listener?.onStandardSelected(standard)
        adapter.dialog.dismiss()
    }

}
