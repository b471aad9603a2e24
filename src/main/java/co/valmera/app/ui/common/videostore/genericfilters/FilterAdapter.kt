/*
 * Shows filter values in one list whose row type, radio or check box, is fixed for the whole
 * adapter. Checked state comes from the selected map, keyed by value id. Taps are only reported,
 * so a tap lasts past a rebind only when the listener's owner updates that map and calls
 * setSelectedItems.
 */
package co.valmera.app.ui.common.videostore.genericfilters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.utils.AppConstants

/**
 * Filter values as check boxes or radio buttons; a tap goes to [listener] with whether the value
 * is now chosen.
 */
class FilterAdapter(
    private val categoryId: Int,
    private val isCategory: Boolean,
    private val selectionType: AppConstants.SelectionType,
    private val filters: ArrayList<NameId>,
    private val listener: FilterItemListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface FilterItemListener {
        fun onItemSelected(keyInt: Int, selectedItem: NameId, isAdd: Boolean)
        fun onCategoryClicked(categoryClickedId: Int, subCategoryClickedId: Int, previousActiveCategoryPosition: Int, catId: Int, subCatId: Int)
    }

    private var selected: HashMap<Int, NameId> = HashMap()

    /**
     * With replace false the new values are added after the current ones, as for a next page.
     */
    fun updateFilters(replace: Boolean, list: ArrayList<NameId>) {
        if (replace) filters.clear()
        filters.addAll(list)
        notifyDataSetChanged()
    }

    fun setSelectedItems(items: HashMap<Int, NameId>) {
        // Keeps the map that is passed in, not a copy.
        selected = items
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int = selectionType.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // RADIO inflates the radio layout; every other selection type inflates the check box
        // layout.
        val layout = if (viewType == AppConstants.SelectionType.RADIO.ordinal) R.layout.item_filter_radio else R.layout.item_filter_check
        return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = filters[position]
        val row = holder.itemView as CompoundButton
        // The listener is removed first because a recycled row still holds the previous value's
        // listener, and setting isChecked below would report that old value.
        row.setOnCheckedChangeListener(null)
        row.text = item.name
        row.isChecked = selected.containsKey(item.id)
        // Reports the value's id as the key, the value itself, and its new check state.
        row.setOnCheckedChangeListener { _, checked -> listener.onItemSelected(item.id, item, checked) }
    }

    override fun getItemCount(): Int = filters.size
}
