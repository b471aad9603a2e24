/*
 * Shows a list of attachments as plain text rows that are built in code, with no layout file. The
 * row count stays at two until setShowAll(true), and both setShowAll and updateList redraw the
 * whole list. A tap on a row first opens the attachment's url through ErrorLogger.openLink and
 * then hands the same attachment to the listener.
 */
package co.valmera.app.ui.tutor.batchdetails.homework.detail

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.utils.ErrorLogger

/**
 * A submission's answer files (of [batchId]'s homework), by name: the first two until
 * [setShowAll] shows all. A tap opens the file and tells the listener.
 */
class AttachmentsAdapter(
    private val context: Context,
    private var attachments: ArrayList<Attachment>,
    private val batchId: String,
    private val listener: AttachmentListener
) : RecyclerView.Adapter<AttachmentsAdapter.ViewHolder>() {

    interface AttachmentListener {
        fun onAttachmentClick(attachment: Attachment)
    }

    private var showAll = false
    private var hwId = ""
    private var studentHwId = ""

    /** The homework and the student's submission that the answers belong to. */
    fun setIds(hwId: String, studentHwId: String) {
        this.hwId = hwId
        this.studentHwId = studentHwId
    }

    fun setShowAll(showAll: Boolean) {
        this.showAll = showAll
        notifyDataSetChanged()
    }

    fun updateList(list: ArrayList<Attachment>) {
        attachments = list
        notifyDataSetChanged()
    }

    class ViewHolder(val name: TextView) : RecyclerView.ViewHolder(name)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        /**
         * 8 dp turned into pixels: on a screen of density 2.0 this is 16 px on every side.
         */
        val padding = (8 * context.resources.displayMetrics.density).toInt()
        return ViewHolder(TextView(context).apply {
            setPadding(padding, padding, padding, padding)
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val attachment = attachments[position]
        // The label falls back from fileName to name to the url's last path part, so
        // .../hw/answer.pdf shows answer.pdf. A url with no slash is shown whole.
        holder.name.text = attachment.fileName ?: attachment.name ?: attachment.url.substringAfterLast('/')
        holder.name.setOnClickListener {
            ErrorLogger.openLink(context, attachment.url)
            listener.onAttachmentClick(attachment)
        }
    }

    /**
     * With 5 attachments this is 2 while collapsed and 5 with showAll. With 1 it is 1 either way,
     * so onBindViewHolder never reads past the list.
     */
    override fun getItemCount(): Int = if (showAll) attachments.size else minOf(attachments.size, COLLAPSED_COUNT)

    private companion object {
        const val COLLAPSED_COUNT = 2
    }
}
