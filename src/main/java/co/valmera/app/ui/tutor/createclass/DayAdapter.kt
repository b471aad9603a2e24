/*
 * Shows one row per day from the list it is given, which it edits in place: updateDays replaces
 * the contents sorted by dayNumber, and getDayList hands out a copy. Each row shows only the day's
 * first timing. Taps on its times and on the cross go back to the Listener, which picks times and
 * removes days.
 */
package co.valmera.app.ui.tutor.createclass

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.days.DayV2
import co.valmera.app.utils.StringUtils

/**
 * The picked weekdays in week order, each with its class's start and end; a tap on a time asks the
 * listener for a picker, the cross drops the day.
 */
class DayAdapter(private val days: ArrayList<DayV2>, private val listener: Listener) : RecyclerView.Adapter<DayAdapter.DayHolder>() {

    interface Listener {
        fun onDaySelected(dayNumber: Int, dayString: String?)
        fun showTimePicker(day: DayV2, dayIndex: Int, timingIndex: Int, isStartTime: Boolean)
    }

    fun getDayList(): ArrayList<DayV2> = ArrayList(days)

    fun updateDays(newDays: Collection<DayV2>) {
        days.clear()
        // Sorting here keeps the rows in week order whatever order the caller's collection has:
        // days 5, 1, 3 show as 1, 3, 5.
        days.addAll(newDays.sortedBy { it.dayNumber })
        notifyDataSetChanged()
    }

    fun updateTiming(day: DayV2, timingIndex: Int) {
        // indexOf finds the row by the day's equality; a day not in the list refreshes nothing.
        val position = days.indexOf(day)
        if (position >= 0) notifyItemChanged(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayHolder =
        DayHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_class_day, parent, false))

    override fun getItemCount(): Int = days.size

    override fun onBindViewHolder(holder: DayHolder, position: Int) {
        val day = days[position]
        // Each day must hold at least one timing, since only the first is read and shown.
        val timing = day.timingList[0]
        holder.name.text = day.dayString
        // An empty time shows the placeholder text instead of a formatted time.
        holder.start.text = if (timing.dayStartTime.isEmpty()) holder.itemView.context.getString(R.string.start_time) else StringUtils.formatTime(timing.dayStartTime)
        holder.end.text = if (timing.dayEndTime.isEmpty()) holder.itemView.context.getString(R.string.end_time) else StringUtils.formatTime(timing.dayEndTime)
        // adapterPosition is read at tap time, so the index matches the row's current place; the
        // timing index is always 0.
        holder.start.setOnClickListener { listener.showTimePicker(day, holder.adapterPosition, 0, true) }
        holder.end.setOnClickListener { listener.showTimePicker(day, holder.adapterPosition, 0, false) }
        holder.remove.setOnClickListener { listener.onDaySelected(day.dayNumber, day.dayString) }
    }

    class DayHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_day_name)
        val start: TextView = view.findViewById(R.id.tv_start_time)
        val end: TextView = view.findViewById(R.id.tv_end_time)
        val remove: View = view.findViewById(R.id.iv_remove_day)
    }
}
