/*
 * Shows one tile per course and keeps the grid narrowed to the courses whose name matches the last
 * search. The adapter works on two lists that its owner passes in. courses is the full set, and
 * filtered holds the rows that are drawn. A filter run by course name rebuilds filtered, redraws
 * the grid and reports the new row count to the listener. When updateCourses replaces the data it
 * runs the remembered query again, so a search still applies after a reload.
 */
package co.valmera.app.ui.common.offline.downloads

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.offline.ContentSection
import co.valmera.app.ui.common.offline.nameFilter

/**
 * The grid of courses that have downloaded files, filtered by course name.
 */
class OfflineCoursesAdapter(
    private val context: Context,
    private val courses: ArrayList<ContentSection>,
    private val filtered: ArrayList<ContentSection>,
    private val listener: Listener
) : RecyclerView.Adapter<OfflineCoursesAdapter.ViewHolder>(), Filterable {

    interface Listener {
        fun onFilteredCountChanged(itemCount: Int)
        fun onCourseClick(contentSection: ContentSection)
    }

    /**
     * Set by each filter result, so that updateCourses can apply the same search to new data. It
     * starts empty.
     */
    private var query = ""

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_course_name)
        val count: TextView = view.findViewById(R.id.tv_file_count)
    }

    /**
     * The list is cleared and refilled in place, so the list object the owner passed to the
     * constructor changes too.
     */
    fun updateCourses(list: ArrayList<ContentSection>) {
        courses.clear()
        courses.addAll(list)
        filter.filter(query)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_offline_course, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val section = filtered[position]
        holder.name.text = section.getCourseName()
        holder.count.text = context.resources.getQuantityString(R.plurals.offline_file_count, section.getFileCount(), section.getFileCount())
        holder.itemView.setOnClickListener { listener.onCourseClick(section) }
    }

    /**
     * Counts filtered rather than courses, so only the rows that match the current query are
     * shown.
     */
    override fun getItemCount() = filtered.size

    override fun getFilter(): Filter = nameFilter(courses, { it.getCourseName() }) { text, matches ->
        query = text
        filtered.clear()
        filtered.addAll(matches)
        notifyDataSetChanged()
        listener.onFilteredCountChanged(filtered.size)
    }
}
