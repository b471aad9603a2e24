/*
 * Holds a course's faculties in a list that it changes in place and shows a name and a mobile
 * number per row. Pages are added through updateList, and a tap on a row's remove icon reports
 * that faculty to the listener.
 */
package co.valmera.app.ui.common.videostore.batchdetail.faculties

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.faculty.FacultiesInfoModel

/**
 * A course's faculties: name and mobile, and a remove action that goes to [listener].
 */
class StoreFacultiesAdapter(
    private val faculties: ArrayList<FacultiesInfoModel>,
    private val listener: FacultyListener
) : RecyclerView.Adapter<StoreFacultiesAdapter.ViewHolder>() {

    interface FacultyListener {
        fun onRemoveFacultyClicked(facultiesInfoModel: FacultiesInfoModel, position: Int)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_faculty_name)
        val mobile: TextView = view.findViewById(R.id.tv_faculty_mobile)
        val remove: View = view.findViewById(R.id.iv_remove_faculty)
    }

    /** Replaces the list when [clear], else appends the next page. */
    fun updateList(clear: Boolean, list: ArrayList<FacultiesInfoModel>) {
        // For example, a call with clear and 10 items leaves 10 rows. A following call without
        // clear and 10 more items leaves 20.
        if (clear) faculties.clear()
        faculties.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_store_faculty, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val faculty = faculties[position]
        holder.name.text = faculty.name
        holder.mobile.text = faculty.mobile
        // The position is read at tap time, so it follows later moves. It can be
        // RecyclerView.NO_POSITION if the row is no longer in the adapter.
        holder.remove.setOnClickListener { listener.onRemoveFacultyClicked(faculty, holder.adapterPosition) }
    }

    override fun getItemCount(): Int = faculties.size
}
