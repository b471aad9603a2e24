/*
 * Draws a single-choice list of states as radio buttons. The current choice is kept in selected
 * and matched by name. A tap updates it, redraws every row and reports the state to the listener.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.GetOverviewModel.States

/**
 * The states to pick from; the picked one goes to [listener].
 */
class StatePickerAdapter(
    private val states: List<States>?,
    private val allStates: List<States>?,
    private var selected: States,
    private val listener: StateSelectionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface StateSelectionListener {
        fun onStateSelected(countryResponse: States)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_state, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // states is not null here: getItemCount gives 0 for a null list, so no row is ever bound.
        val state = states!![position]
        val row = holder.itemView as RadioButton
        row.text = state.name
        row.isChecked = state.name == selected.name
        row.setOnClickListener {
            selected = state
            // Redrawing all rows unchecks the state that was picked before.
            notifyDataSetChanged()
            listener.onStateSelected(state)
        }
    }

    override fun getItemCount(): Int = states?.size ?: 0
}
