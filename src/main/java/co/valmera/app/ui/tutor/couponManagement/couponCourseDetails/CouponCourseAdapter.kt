/*
 * Lists the courses a coupon may cover and keeps its own set of checked course ids, so checks
 * survive row recycling and paging. The screen appends pages through addCourses or replaces them
 * all through setCourses, and both redraw. selectAll marks every eligible course loaded so far and
 * sets a flag, so later pages arrive checked too. setSelectedCount(0) clears both the flag and the
 * set. setSelectionEnabled, setMinimumCartValue and selectAll change no visible rows until refresh
 * or the next page redraws.
 */
package co.valmera.app.ui.tutor.couponManagement.couponCourseDetails

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.course.CourseBaseModel
import co.valmera.app.utils.CurrencyFormatter

/**
 * The courses a coupon can cover, with a check box each while selection is on. A course priced
 * below the minimum order value cannot be checked. Select all also checks the pages that follow.
 */
class CouponCourseAdapter(
    private val context: Context,
    private val courses: ArrayList<CourseBaseModel>,
    private val listener: Listener
) : RecyclerView.Adapter<CouponCourseAdapter.CourseHolder>() {

    interface Listener {
        fun onCourseClicked(courseBaseModel: CourseBaseModel)
        fun onCourseChecked(id: String)
        fun onCourseUnchecked(id: String)
    }

    private var selectionEnabled = false
    /**
     * 0 makes every course eligible.
     */
    private var minimumCartValue = 0f
    private var allSelected = false
    /**
     * Holds course ids, not positions, so the set stays right as pages are appended.
     */
    private val selected = HashSet<Int>()

    fun setSelectionEnabled(enabled: Boolean) {
        selectionEnabled = enabled
    }

    fun setMinimumCartValue(value: Float?) {
        // Null means no minimum, so every course can be checked.
        minimumCartValue = value ?: 0f
    }

    fun setCourses(list: ArrayList<CourseBaseModel>) {
        // Empties, in place, the list passed to the constructor. The selection is not cleared
        // here.
        courses.clear()
        addCourses(list)
    }

    fun addCourses(list: ArrayList<CourseBaseModel>?) {
        list ?: return
        courses.addAll(list)
        // With a minimum of 500, a page with courses priced 300 and 800 adds only the 800 course
        // to the selection while select all is on.
        if (allSelected) list.filter { eligible(it) }.forEach { selected.add(it.id) }
        notifyDataSetChanged()
    }

    fun selectAll() {
        allSelected = true
        // Unlike a manual check, this does not tell the listener about each course.
        courses.filter { eligible(it) }.forEach { selected.add(it.id) }
    }

    /** 0 clears the selection. */
    fun setSelectedCount(count: Int) {
        // Any other count leaves the selection as it is.
        if (count == 0) {
            allSelected = false
            selected.clear()
        }
    }

    fun refresh() = notifyDataSetChanged()

    /**
     * A course priced exactly at the minimum is eligible.
     */
    private fun eligible(course: CourseBaseModel) = course.price >= minimumCartValue

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CourseHolder =
        CourseHolder(LayoutInflater.from(context).inflate(R.layout.item_coupon_course, parent, false))

    override fun onBindViewHolder(holder: CourseHolder, position: Int) {
        val course = courses[position]
        holder.name.text = course.name
        // The price is shown in whole units: 499.9 becomes 499 before formatting.
        holder.price.text = CurrencyFormatter.getInstance().formatPrice(course.price.toLong().toString())
        // Cleared before isChecked is set, so restoring a recycled row's state does not fire the
        // previous course's callback.
        holder.check.setOnCheckedChangeListener(null)
        holder.check.visibility = if (selectionEnabled) View.VISIBLE else View.GONE
        // A disabled course still shows checked if its id is in the selection.
        holder.check.isEnabled = eligible(course)
        holder.check.isChecked = selected.contains(course.id)
        holder.check.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                selected.add(course.id)
                listener.onCourseChecked(course.id.toString())
            } else {
                selected.remove(course.id)
                listener.onCourseUnchecked(course.id.toString())
            }
        }
        holder.itemView.setOnClickListener { listener.onCourseClicked(course) }
    }

    override fun getItemCount(): Int = courses.size

    class CourseHolder(view: View) : RecyclerView.ViewHolder(view) {
        val check: CheckBox = view.findViewById(R.id.cb_course)
        val name: TextView = view.findViewById(R.id.tv_course_name)
        val price: TextView = view.findViewById(R.id.tv_course_price)
    }
}
