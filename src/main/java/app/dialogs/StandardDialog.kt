/*
 * Shows a caller-supplied list of standards in a dialog. Tapping a row reports the item through
 * standardListener and closes the dialog. While rows are bound, the adapter asks that listener for
 * more items once the bound position is ten from the end. An empty list makes init toast and
 * dismiss, and show then refuses to display.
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
import com.evnono.R
import com.evnono.network.apiv2.StandardList

class StandardDialog(context: Context, standardList: ArrayList<StandardList>) :
    Dialog(context) {

    var standardListener: StandardSelectionListener? = null
    /**
     * Captured at construction, so items added to the list later do not make an initially empty
     * dialog showable.
     */
    private val empty = standardList.isEmpty()

    /** Not shown when init found no standards: it has shown the toast and dismissed itself. */
    override fun show() {
        if (!empty) super.show()
    }

    inner class StandardAdapter(
        private val standardList: ArrayList<StandardList>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Distance from the end at which onNearEnd fires; with fewer items than this, no position
         * matches and it never fires.
         */
        private val loadMoreThreshold = 10

        /**
         * Exposes the enclosing dialog so StandardClickListener can reach standardListener and
         * dismiss it.
         */
        val dialog = this@StandardDialog

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_dialog_item, parent, false)
            return StandardViewHolder(view)
        }

        override fun getItemCount(): Int {
            return standardList.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as StandardViewHolder
            val item = standardList[position]
            // Both lines are labelled strings built from the item's standard and standardId.
            viewHolder.titleView.text = "Standard: ${item.standard}"
            viewHolder.subtitleView.text = "Standard id: " + item.standardId.toString()
            viewHolder.container.setOnClickListener(
                StandardClickListener(this, item)
            )
            // ask for more items once the list is scrolled close to its end
            if ((itemCount - loadMoreThreshold) == position) {
                // Example: with 25 items, binding position 15 calls onNearEnd(25); with exactly 10
                // items, position 0 triggers it. It fires again whenever that row is rebound, such
                // as after scrolling back.
                standardListener?.onNearEnd(itemCount)
            }
        }

        inner class StandardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val titleView: TextView = itemView.findViewById(R.id.tvTitle)
            val subtitleView: TextView = itemView.findViewById(R.id.tvSubtitle)
            val container: RelativeLayout = itemView.findViewById(R.id.rlParent)

        }
    }

    interface StandardSelectionListener {
        fun onStandardSelected(standard: StandardList)
        /**
         * Receives the adapter's item count at the moment the threshold row was bound.
         */
        fun onNearEnd(currentCount: Int)
    }

    init {
        setContentView(R.layout.dialog_standard_selection)
        val rvLanguage = findViewById<RecyclerView>(R.id.rvLanguage)
        rvLanguage.adapter = StandardAdapter(standardList)
        if (standardList.isEmpty()) {
            Toast.makeText(
                context,
                "No Languages found, Please restart the app.", Toast.LENGTH_LONG
            ).show()
            dismiss()
        }
        // Tapping the title closes the dialog without notifying standardListener.
        val title = findViewById<TextView>(R.id.title)
        if (title != null) {
            title.setOnClickListener {
                dismiss()
            }
        }
    }
}
