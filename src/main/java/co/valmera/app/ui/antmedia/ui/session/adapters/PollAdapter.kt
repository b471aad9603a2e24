/*
 * Shows a poll's options as padded text rows. While voting is enabled, a tap passes the option to
 * onSelect; once voting is disabled, taps are ignored and each row adds its percent.
 */
package co.valmera.app.ui.antmedia.ui.session.adapters

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.data.model.antmedia.OptionData

/** A poll's options: a tap picks one while voting is on; results show each option's percent. */
class PollAdapter(private val onSelect: (OptionData) -> Unit) : ListAdapter<OptionData, PollAdapter.Holder>(Diff) {
    private var votingEnabled = true

    fun setVotingEnabled(enabled: Boolean) {
        votingEnabled = enabled
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context).apply {
        setPadding(24, 16, 24, 16)
    })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val option = getItem(position)
        val view = holder.itemView as TextView
        // The percent is cut to a whole number, so 62.9 shows as 62%.
        view.text = if (votingEnabled) option.text else "${option.text}  ${option.percent.toInt()}%"
        view.isSelected = option.isSelected
        view.setOnClickListener { if (votingEnabled) onSelect(option) }
    }

    class Holder(view: TextView) : RecyclerView.ViewHolder(view)

    private object Diff : DiffUtil.ItemCallback<OptionData>() {
        /**
         * Options are matched by index.
         */
        override fun areItemsTheSame(a: OptionData, b: OptionData) = a.index == b.index
        /**
         * Always false, so every option kept across a submitList is rebound; setVotingEnabled
         * alone does not redraw any rows.
         */
        override fun areContentsTheSame(a: OptionData, b: OptionData) = false
    }
}
