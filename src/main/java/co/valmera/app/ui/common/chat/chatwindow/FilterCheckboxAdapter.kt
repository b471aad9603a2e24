package co.valmera.app.ui.common.chat.chatwindow

import android.content.Context
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.chatV2.filters.UserType

/**
 * Batches or courses as check boxes; [selectable] tells which may be picked, and each change goes
 * to [listener] with the row's position and this list's [index].
 */
class FilterCheckboxAdapter(
    private val context: Context,
    private val items: ArrayList<UserType>,
    private val index: Int,
    private val showCheckBoxes: Boolean,
    private val listener: OnItemCheckedListener,
    private val selectable: (UserType) -> Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnItemCheckedListener {
        fun onItemChecked(position: Int, index: Int, checked: Boolean)
    }

    private var selectedItems: HashMap<Int, UserType> = hashMapOf()

    fun setSelectedItems(selectedItems: HashMap<Int, UserType>) {
        this.selectedItems = selectedItems
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(CheckBox(context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(16, 16, 16, 16)
        }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        (holder.itemView as CheckBox).apply {
            setOnCheckedChangeListener(null)
            text = item.name
            isChecked = selectedItems.containsKey(item.id)
            isEnabled = selectable(item)
            buttonDrawable?.alpha = if (showCheckBoxes) 255 else 0
            setOnCheckedChangeListener { _, checked -> listener.onItemChecked(holder.adapterPosition, index, checked) }
        }
    }

    override fun getItemCount(): Int = items.size
}
