/*
 * Shows a list of price rows, each a label and a value, in a RecyclerView. setItems replaces the
 * whole list and redraws every row, and each bound row copies its item's text and value into two
 * TextViews.
 */
package co.valmera.app.ui.common.recommendcourse.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel

/**
 * The price rows of a bundle: what each part costs and the total.
 */
class PriceDetailAdapter : RecyclerView.Adapter<PriceDetailAdapter.ViewHolder>() {

    private val items = ArrayList<CourseCouponsModel.PriceDetail>()

    /**
     * The given rows are copied into items, so later changes to the caller's list do not show
     * until setItems runs again; an empty list clears the view.
     */
    fun setItems(list: List<CourseCouponsModel.PriceDetail>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_price_detail, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.text.text = items[position].text
        holder.value.text = items[position].value
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.tv_price_label)
        val value: TextView = view.findViewById(R.id.tv_price_value)
    }
}
