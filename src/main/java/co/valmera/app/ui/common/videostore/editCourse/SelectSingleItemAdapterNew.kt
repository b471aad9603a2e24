/*
 * Lists categories by name in the platform one-line row and reports the tapped category's itemId,
 * which may be null, to the listener. Rows hold no selected state; the adapter only reports taps.
 */
package co.valmera.app.ui.common.videostore.editCourse

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel.CategoryResponse

/**
 * A list of categories to pick one from; the pick reports the category's id.
 */
class SelectSingleItemAdapterNew(
    private val context: Context,
    private val items: ArrayList<CategoryResponse>,
    private val isMultiSelect: Boolean,
    private val listener: ItemSelectListener
) : RecyclerView.Adapter<SelectSingleItemAdapterNew.ViewHolder>() {

    interface ItemSelectListener {
        fun onItemSelected(id: String?)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.text.text = items[position].name
        // The position is read at tap time, so the reported item matches the row's current place
        // even after bindings shift.
        holder.itemView.setOnClickListener { listener.onItemSelected(items[holder.adapterPosition].itemId) }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * text1 is the id of the TextView inside the platform simple_list_item_1 layout.
         */
        val text: TextView = view.findViewById(android.R.id.text1)
    }
}
