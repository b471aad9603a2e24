package co.valmera.app.data.model.days

import java.util.Calendar

/**
 * A weekday of a batch's timetable; its companion reads the parts of an "HH:mm:ss" time.
 */
class Day {
    companion object {
        /** The hour of [time], or the current hour when no time is set. */
        @JvmStatic
        fun getHour(time: String?): Int = part(time, 0) ?: Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

        /** The minute of [time], or the current minute when no time is set. */
        @JvmStatic
        fun getMinute(time: String?): Int = part(time, 1) ?: Calendar.getInstance().get(Calendar.MINUTE)

        private fun part(time: String?, index: Int): Int? = time?.split(":")?.getOrNull(index)?.toIntOrNull()
    }
}
