/*
 * Shows each recipient's name as a single-text row and lets the caller read or swap the list. The
 * adapter holds the caller's list itself, so getRecipients and updateRecipients both work on that
 * same list.
 */
package co.valmera.app.ui.common.videostore.recommendCourse

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUser

/**
 * The chosen recipients of a recommendation, by name.
 */
class RecipientAdapter(
    private val context: Context,
    private val recipients: ArrayList<RecommendUser>,
    private val showAll: Boolean,
    private val listener: RecipientListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface RecipientListener

    /**
     * Returns the live list, not a copy; changes made to it appear only after a notify.
     */
    fun getRecipients(): ArrayList<RecommendUser> = recipients

    fun updateRecipients(list: ArrayList<RecommendUser>) {
        recipients.clear()
        // Contents are replaced in place; passing the adapter's own list would clear it before the
        // copy and leave it empty.
        recipients.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_recipient, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = recipients[position].name
    }

    override fun getItemCount(): Int = recipients.size
}
