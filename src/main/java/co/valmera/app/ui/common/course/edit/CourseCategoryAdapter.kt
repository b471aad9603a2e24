/*
 * Lists a course's categories, one per row, with the chosen subcategories joined by commas, and
 * hands taps to a listener that picks replacements. replaceCategory swaps in a copy of a newly
 * picked category, refuses one already used by another row, and keeps its full subcategory list in
 * subCategoryPool. updateSubCategories then narrows the row to the chosen ones. Tapping a row's
 * subcategories offers the pool list when there is one, else the row's current list. While
 * reselling, both parts of every row are disabled.
 */
package co.valmera.app.ui.common.course.edit

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel.CategoryResponse

/**
 * The course's categories, one row each: the category (tap to change it) and its chosen
 * subcategories (tap to pick them).
 */
class CourseCategoryAdapter(
    private var categories: ArrayList<CategoryResponse>,
    private val listener: Listener
) : RecyclerView.Adapter<CourseCategoryAdapter.ViewHolder>() {

    interface Listener {
        fun onCategoryAlreadySelected(name: String)
        fun onSubCategoryClicked(categoryId: Int, adapterPosition: Int, subCat: ArrayList<NameId>)
        fun onCategoryClicked(position: Int)
    }

    private var isReselling = false

    /** Each row's whole subcategory list, from which its choice is made. */
    private val subCategoryPool = HashMap<Int, ArrayList<NameId>>()

    fun setCategories(list: ArrayList<CategoryResponse>) {
        categories = list
        notifyDataSetChanged()
    }

    /** A resold course keeps the creator's categories. */
    fun setReselling(reselling: Boolean) {
        isReselling = reselling
        notifyDataSetChanged()
    }

    fun getCategories(): ArrayList<CategoryResponse>? = categories

    fun replaceCategory(position: Int, category: CategoryResponse) {
        // The check skips the row being replaced, so picking the same category again for its own
        // row passes; a category already at another row is reported and nothing changes.
        if (categories.withIndex().any { it.index != position && it.value.id == category.id }) {
            listener.onCategoryAlreadySelected(category.name ?: "")
            return
        }
        // A copy, so narrowing this row's subCat later does not change the category object the
        // caller passed.
        val copy = CategoryResponse().apply {
            id = category.id
            name = category.name
            subCat = ArrayList(category.subCat ?: arrayListOf())
        }
        // Kept apart because updateSubCategories overwrites the row's subCat with the chosen few;
        // the pool still holds all of them for the next pick.
        subCategoryPool[category.id] = ArrayList(copy.subCat!!)
        categories[position] = copy
        notifyItemChanged(position)
    }

    fun updateSubCategories(position: Int, subCategories: ArrayList<NameId>) {
        // A position out of range is ignored, but that position is still notified.
        categories.getOrNull(position)?.subCat = subCategories
        notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_course_category, parent, false))

    override fun getItemCount(): Int = categories.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = categories[position]
        holder.name.text = category.name
        holder.subCategories.text = category.subCat?.joinToString(", ") { it.name ?: "" }
        // A row whose category id is -1 shows no subcategory line.
        holder.subCategories.visibility = if (category.id == -1) View.GONE else View.VISIBLE
        holder.name.isEnabled = !isReselling
        holder.subCategories.isEnabled = !isReselling
        // adapterPosition is read at tap time, not at bind time, so it matches the row after
        // inserts or moves.
        holder.name.setOnClickListener { listener.onCategoryClicked(holder.adapterPosition) }
        holder.subCategories.setOnClickListener {
            val pos = holder.adapterPosition
            val row = categories[pos]
            // With no pool entry, as for a category from the initial list that never went through
            // replaceCategory, the row's current subcategories are offered.
            listener.onSubCategoryClicked(row.id, pos, subCategoryPool[row.id] ?: row.subCat ?: arrayListOf())
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_category_name)
        val subCategories: TextView = view.findViewById(R.id.tv_sub_categories)
    }
}
