/*
 * Lists recommended faculties from a list that it owns and changes in place, showing a name and a
 * mobile number per row. A tap on a row hands that faculty to the listener.
 */
package co.valmera.app.ui.common.videostore.batchdetail.faculties

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.faculty.RecommendedFacultyModel

/**
 * The faculties that the server recommends for a course; tapping one goes to [listener].
 */
class RecommendedFacultiesAdapter(
    private val faculties: ArrayList<RecommendedFacultyModel>,
    private val listener: RecommendedFacultyListener
) : RecyclerView.Adapter<RecommendedFacultiesAdapter.ViewHolder>() {

    interface RecommendedFacultyListener {
        fun onAddRecommendedFaculty(recommendedFacultyModel: RecommendedFacultyModel)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_faculty_name)
        val mobile: TextView = view.findViewById(R.id.tv_faculty_mobile)
    }

    fun updateList(list: ArrayList<RecommendedFacultyModel>?) {
        // Skips the clear when the caller passes this adapter's own list, because clearing it
        // first would empty the list before addAll copies it.
        if (list !== faculties) {
            faculties.clear()
            // A null list leaves the adapter empty.
            list?.let { faculties.addAll(it) }
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_recommended_faculty, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val faculty = faculties[position]
        holder.name.text = faculty.name
        holder.mobile.text = faculty.mobile
        // Captures the faculty bound at this position, so the tap reports that object.
        holder.itemView.setOnClickListener { listener.onAddRecommendedFaculty(faculty) }
    }

    override fun getItemCount(): Int = faculties.size
}
