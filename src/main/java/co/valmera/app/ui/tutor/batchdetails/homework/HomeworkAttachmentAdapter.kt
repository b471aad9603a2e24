/*
 * Lists attachments as rows built in code, each holding a weighted name label and a cross icon.
 * Binding works out a display name and a file type from the local path when there is one,
 * otherwise from the URL. A tap opens the local file or the link. The cross reports the attachment
 * at the row's current position to the remove listener, and updateItem swaps one entry in place.
 */
package co.valmera.app.ui.tutor.batchdetails.homework

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.tutor.batch.homework.studenthw.StudentHwPresenter
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.FileUtils
import java.io.File
import java.util.Locale

/**
 * A homework's attached files, one row each: its type and name; a tap opens it, and where
 * [isRemovable] (and not for a student) the cross takes it off the list through the remove listener.
 */
class HomeworkAttachmentAdapter(
    private val context: Context,
    private val attachments: ArrayList<Attachment>,
    private val presenter: StudentHwPresenter<*>,
    private val isStudent: Boolean,
    private val isRemovable: Boolean
) : RecyclerView.Adapter<HomeworkAttachmentAdapter.ViewHolder>() {

    private var onRemove: ((Attachment?) -> Unit)? = null

    fun setOnRemoveListener(listener: (Attachment?) -> Unit) {
        onRemove = listener
    }

    fun updateItem(position: Int, attachment: Attachment) {
        attachments[position] = attachment
        notifyItemChanged(position)
    }

    class ViewHolder(val row: LinearLayout, val name: TextView, val remove: ImageView) : RecyclerView.ViewHolder(row)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        /**
         * 8dp converted to pixels, e.g. 16 at a density of 2.0.
         */
        val padding = (8 * context.resources.displayMetrics.density).toInt()
        val name = TextView(context).apply { setPadding(padding, padding, padding, padding) }
        val remove = ImageView(context).apply { setImageResource(R.drawable.ic_close_cross) }
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Zero width with weight 1 lets the name take all the space the cross leaves, keeping
            // the cross at the end.
            addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(remove)
        }
        return ViewHolder(row, name, remove)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val attachment = attachments[position]
        // Falls back from fileName to name, then to the last segment of the local path or of the
        // URL without its query; a URL ending in /docs/Notes.PDF?v=2 gives Notes.PDF.
        val fileName = attachment.fileName ?: attachment.name
            ?: File(attachment.localPath.ifEmpty { attachment.url.substringBefore('?') }).name
        val type = presenter.getFileType(attachment.localPath.ifEmpty { attachment.url }).orEmpty()
        // For that URL the presenter yields the type pdf, shown as "PDF · Notes.PDF"; a file with
        // no extension shows its name alone.
        holder.name.text = if (type.isEmpty()) fileName else "${type.uppercase(Locale.ENGLISH)} · $fileName"
        holder.row.setOnClickListener {
            if (attachment.localPath.isNotEmpty()) FileUtils.openFile(context, File(attachment.localPath))
            else ErrorLogger.openLink(context, attachment.url)
        }
        holder.remove.visibility = if (isRemovable && !isStudent) android.view.View.VISIBLE else android.view.View.GONE
        // The position is read at click time so that removals above this row don't report a stale
        // item; when the row has no position, the listener gets null.
        holder.remove.setOnClickListener { onRemove?.invoke(attachments.getOrNull(holder.adapterPosition)) }
    }

    override fun getItemCount(): Int = attachments.size
}
