/*
 * Shows the filter sheet's batches as check boxes and keeps the checked ids. Every change, whether
 * from a tap or from a call such as selectAll or setSelectedIds, goes through update, which
 * applies it, redraws all rows and tells the listener the new count and whether every item is
 * checked.
 */
package co.valmera.app.leaderboard

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId

/** The batches of the filter sheet, each with a check box; it reports the count and select-all state. */
class FilterAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface FilterListener {
        fun onFilterCountChanged(count: Int)
        fun onSelectAllChanged(selectAll: Boolean)
    }

    private val items = ArrayList<NameId>()
    /**
     * Ids may be null; the set keeps insertion order and ignores a repeated id.
     */
    private val selected = LinkedHashSet<Int?>()
    private var listener: FilterListener? = null

    fun setData(list: ArrayList<NameId>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun setFilterListener(listener: FilterListener) {
        this.listener = listener
    }

    fun reset() = update { selected.clear() }

    /**
     * Adds to the current selection without clearing it: {1} followed by {2, 3} leaves {1, 2, 3}.
     */
    fun setSelectedIds(ids: HashSet<Int?>) = update { selected.addAll(ids) }

    fun selectAll() = update { selected.addAll(items.map { it.id }) }

    fun deselectAll() = update { selected.clear() }

    fun getSelectedIds(): Collection<Int?>? = ArrayList(selected)

    private fun update(change: () -> Unit) {
        change()
        notifyDataSetChanged()
        listener?.onFilterCountChanged(selected.size)
        // True only when the counts match: 4 items with 4 ids checked gives true, and an empty
        // list always gives false.
        listener?.onSelectAllChanged(items.isNotEmpty() && selected.size == items.size)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_filter_batch, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        (holder.itemView as CheckBox).apply {
            // Drops the recycled box's old listener first, so setting isChecked for this row
            // cannot fire an update meant for another row.
            setOnCheckedChangeListener(null)
            text = item.name
            isChecked = item.id in selected
            setOnCheckedChangeListener { _, checked -> update { if (checked) selected.add(item.id) else selected.remove(item.id) } }
        }
    }
}
