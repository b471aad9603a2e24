package co.valmera.app.ui.tutor.createclass

import co.valmera.app.data.model.days.Day

/**
 * The days of a class being updated (the update screen declares it but never fills it).
 */
class DaysAdapter(private val days: ArrayList<Day>) {
    fun getDays(): ArrayList<Day>? = days
}
