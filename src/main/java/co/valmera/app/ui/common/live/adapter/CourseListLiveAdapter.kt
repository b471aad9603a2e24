/*
 * Lists courses, each with a check box, and reports ticks to a listener, keeping each course's
 * selected flag (1 or 0) in the model itself. The course whose id equals entityId is forced to
 * selected and its box is disabled, so it cannot be unticked. updateCourses appends a page, or
 * replaces the list on refresh.
 */
package co.valmera.app.ui.common.live.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.courseList.LiveCourseModel

/**
 * The courses to pick, each with a check box; the class's own course ([entityId]) stays picked.
 */
class CourseListLiveAdapter(
    private val courses: ArrayList<LiveCourseModel>,
    private val listener: OnCourseSelectedListener,
    private val entityId: Int
) : RecyclerView.Adapter<CourseListLiveAdapter.ViewHolder>() {

    interface OnCourseSelectedListener {
        fun onCourseSelected(liveCourseModel: LiveCourseModel, position: Int, isChecked: Boolean)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val checkBox: CheckBox = view.findViewById(R.id.cb_course)
        val subscribers: TextView = view.findViewById(R.id.tv_course_subscribers)
    }

    /**
     * Returns the backing list itself, so callers see later pages and the current selected flags.
     */
    fun getCourses(): List<LiveCourseModel> = courses

    fun updateCourses(refresh: Boolean, list: ArrayList<LiveCourseModel>) {
        if (refresh) courses.clear()
        courses.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_live_course, parent, false))

    override fun getItemCount() = courses.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val course = courses[position]
        val isOwnCourse = course.courseId == entityId
        // Written into the model during bind, so the own course counts as selected in getCourses
        // once its row has been shown.
        if (isOwnCourse) course.selected = 1
        // The old listener is removed first; otherwise setting isChecked on a recycled holder
        // would fire it for the course shown there before.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.text = course.name
        holder.checkBox.isChecked = course.selected == 1
        holder.checkBox.isEnabled = !isOwnCourse
        holder.subscribers.text = holder.itemView.context.getString(R.string.n_students, course.subscribers ?: 0)
        holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
            course.selected = if (isChecked) 1 else 0
            // adapterPosition is read at tap time, so the position matches the row even if the
            // list has shifted since bind.
            listener.onCourseSelected(course, holder.adapterPosition, isChecked)
        }
    }
}
