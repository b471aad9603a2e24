/*
 * Shows each batch of a course as a row with its name and reports the tapped batch to the
 * listener. The adapter works on the very list it is given, so clear and addBatches also change
 * the caller's list, and each one redraws every row.
 */
package co.valmera.app.ui.common.videostore.coursedetail

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.course.CourseDetailModel.CourseDetailBatchModel

/**
 * The batches of a store course; a tap goes to [listener].
 */
class CourseBatchAdapter(
    private val context: Context,
    private val batches: ArrayList<CourseDetailBatchModel>,
    private val listener: BatchClickListener
) : RecyclerView.Adapter<CourseBatchAdapter.ViewHolder>() {

    interface BatchClickListener {
        fun onBatchClick(courseDetailBatchModel: CourseDetailBatchModel)
    }

    /**
     * Empties the shared list, so getItemCount returns 0 and no rows remain.
     */
    fun clear() {
        batches.clear()
        notifyDataSetChanged()
    }

    /**
     * Appends to the rows already shown; to replace them, call clear first.
     */
    fun addBatches(list: ArrayList<CourseDetailBatchModel>) {
        batches.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_course_batch, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val batch = batches[position]
        holder.name.text = batch.name
        // The handler captures the batch bound here, so a rebind after the list changes installs a
        // handler for the new batch.
        holder.itemView.setOnClickListener { listener.onBatchClick(batch) }
    }

    override fun getItemCount(): Int = batches.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_batch_name)
    }
}
