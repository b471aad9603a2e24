/*
 * Holds its own copy of the bundle's courses and a set of the checked course ids. Each row is a
 * plain CheckBox. Every change to a check updates the set and sends the listener a new copy of it.
 * setBundleData replaces the courses but keeps the selection. clearSelection empties the set and
 * redraws all rows.
 */
package co.valmera.app.ui.common.recommendcourse.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.bundlerecommendation.BaseBundleModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.utils.CurrencyFormatter

/**
 * The bundle's courses to add to the selected course; each change of selection goes to [listener].
 */
class CourseSelectionAdapter(
    private val listener: CourseSelectionListener,
    private val selectedCourse: GetOverviewModel.OverViewCourseModel?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface CourseSelectionListener {
        fun onCoursesSelected(selectedCourses: HashSet<Int>)
    }

    private val courses = ArrayList<BaseBundleModel.BundleCourse>()
    private val selected = HashSet<Int>()

    fun setBundleData(model: BaseBundleModel) {
        courses.clear()
        model.data?.courses?.let { courses.addAll(it) }
        notifyDataSetChanged()
    }

    /**
     * Returns the live set, not a copy, so it changes as rows are checked.
     */
    fun getSelectedCourses(): Collection<Int?> = selected

    fun clearSelection() {
        selected.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_bundle_course, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val course = courses[position]
        val row = holder.itemView as CheckBox
        // The old listener is removed before isChecked is restored on a recycled row. Otherwise
        // restoring the check would fire the listener and change the selection for a course that
        // was never tapped.
        row.setOnCheckedChangeListener(null)
        // The row shows the name and the formatted final price, two spaces apart, with "/-" after
        // the price.
        row.text = String.format("%s  %s/-", course.name, CurrencyFormatter.getInstance().formatPrice(course.finalPrice.toString()))
        row.isChecked = selected.contains(course.id)
        row.setOnCheckedChangeListener { _, checked ->
            if (checked) selected.add(course.id) else selected.remove(course.id)
            // The listener gets a copy, so changes it makes cannot alter the adapter's selection.
            listener.onCoursesSelected(HashSet(selected))
        }
    }

    override fun getItemCount(): Int = courses.size
}
