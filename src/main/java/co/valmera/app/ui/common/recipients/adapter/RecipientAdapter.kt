/*
 * Shows one chip per recipient. setData copies the list it gets, so later changes to the caller's
 * list do not reach the adapter, and clear empties it. setEditable shows or hides every remove
 * button with a full redraw. A tap on remove only reports the chip's position to the listener;
 * removing the recipient and refreshing the chips is left to the caller.
 */
package co.valmera.app.ui.common.recipients.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R

/**
 * A row of recipient chips; when [editable], each chip has a remove button that tells [listener].
 */
class RecipientAdapter(
    private val context: Context,
    private var items: ArrayList<String>,
    private var editable: Boolean,
    private val listener: Listener?
) : RecyclerView.Adapter<RecipientAdapter.ChipHolder>() {

    interface Listener {
        /**
         * The default body does nothing, so an implementer can leave it out.
         */
        fun onRecipientRemoved(position: Int) {}
    }

    class ChipHolder(view: View) : RecyclerView.ViewHolder(view)

    fun setData(list: ArrayList<String>?) {
        /**
         * null is treated as an empty list.
         */
        items = ArrayList(list ?: arrayListOf())
        notifyDataSetChanged()
    }

    fun setEditable(editable: Boolean) {
        this.editable = editable
        notifyDataSetChanged()
    }

    fun clear() = setData(null)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ChipHolder(LayoutInflater.from(context).inflate(R.layout.item_recipient_chip, parent, false))

    override fun onBindViewHolder(holder: ChipHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tv_recipient).text = items[position]
        holder.itemView.findViewById<ImageView>(R.id.iv_remove_recipient).apply {
            visibility = if (editable) View.VISIBLE else View.GONE
            // The position is read when the button is tapped, so it matches the chip's current
            // place in the list.
            setOnClickListener { listener?.onRecipientRemoved(holder.adapterPosition) }
        }
    }

    override fun getItemCount(): Int = items.size
}
