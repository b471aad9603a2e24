/*
 * Two lists back the adapter. contents holds everything set, and filtered holds what the name
 * search keeps, in the chosen order; rows bind to filtered. Each data change or search reruns the
 * filter, and its result refills filtered, re-sorts it, redraws and reports the count to the
 * listener.
 */
package co.valmera.app.ui.common.offline.content

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.offline.OfflineContent
import co.valmera.app.ui.common.offline.nameFilter
import co.valmera.app.utils.AppConstants
import com.google.android.exoplayer2.offline.Download

/**
 * The downloaded files of a course: a document opens, a video plays, the button starts or removes
 * a download. Filtered by name and sorted (1 name A-Z, 2 name Z-A, 3 documents first).
 */
class OfflineContentAdapter(
    private val contents: ArrayList<OfflineContent>,
    private val filtered: ArrayList<OfflineContent>,
    private val listener: AdapterListener
) : RecyclerView.Adapter<OfflineContentAdapter.ViewHolder>(), Filterable {

    interface AdapterListener {
        fun onFileClicked(content: OfflineContent)
        fun onDownloadClicked(content: OfflineContent)
        fun onCountChanged(count: Int)
        fun onVideoClicked(content: OfflineContent)
    }

    /**
     * The last search text, reapplied when setData brings new contents.
     */
    private var query = ""
    /**
     * 0, or any value other than 1 to 3, keeps the filter's order.
     */
    private var sortType = 0

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_content_name)
        val status: TextView = view.findViewById(R.id.tv_content_status)
        val download: ImageView = view.findViewById(R.id.iv_download)
    }

    fun setData(map: HashMap<String, OfflineContent>) {
        contents.clear()
        contents.addAll(map.values)
        // Android's Filter works asynchronously, so the rows change only when it publishes.
        filter.filter(query)
    }

    fun updateStatus(id: String, status: Int) {
        // filtered holds the same objects as contents, so this one write also updates the visible
        // row; only that row redraws.
        contents.firstOrNull { it.id == id }?.status = status
        filtered.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let { notifyItemChanged(it) }
    }

    fun sort(type: Int) {
        sortType = type
        applySort()
        notifyDataSetChanged()
    }

    private fun applySort() {
        when (sortType) {
            // Compares lowercased names; a null name sorts first for 1 and last for 2.
            1 -> filtered.sortBy { it.name?.lowercase() }
            2 -> filtered.sortByDescending { it.name?.lowercase() }
            // The sort is stable, so documents and the other items each keep their previous order.
            3 -> filtered.sortBy { if (isDocument(it)) 0 else 1 }
        }
    }

    private fun isDocument(content: OfflineContent) = content.type == AppConstants.ContentType.DOCUMENT.value.toString()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_offline_content, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val content = filtered[position]
        holder.name.text = content.name
        holder.status.setText(when {
            // Documents show their own status whatever their download state.
            isDocument(content) -> R.string.offline_status_document
            content.status == Download.STATE_COMPLETED -> R.string.offline_status_downloaded
            content.status == Download.STATE_DOWNLOADING -> R.string.offline_status_downloading
            // A status of -1 also shows as queued.
            content.status == Download.STATE_QUEUED || content.status == -1 -> R.string.offline_status_queued
            content.status == Download.STATE_FAILED -> R.string.offline_status_failed
            else -> R.string.offline_status_not_downloaded
        })
        holder.itemView.setOnClickListener {
            if (isDocument(content)) listener.onFileClicked(content) else listener.onVideoClicked(content)
        }
        holder.download.setOnClickListener { listener.onDownloadClicked(content) }
    }

    override fun getItemCount() = filtered.size

    /**
     * Each call builds a new filter over the current contents.
     */
    override fun getFilter(): Filter = nameFilter(contents, { it.name }) { text, matches ->
        query = text
        filtered.clear()
        filtered.addAll(matches)
        applySort()
        notifyDataSetChanged()
        listener.onCountChanged(filtered.size)
    }
}
