package co.valmera.app.data.model.days

import java.io.Serializable

/**
 * A weekday picked for new classes (Sunday = 0 .. Saturday = 6) with its class times.
 * A new day holds one class whose times are not set yet.
 */
class DayV2(val dayString: String, val dayNumber: Int, var isSelected: Boolean) : Serializable {
    val timingList: ArrayList<DayTiming> = arrayListOf(DayTiming())
}

/** One class of a day: "HH:mm:ss" start and end, empty until picked. */
class DayTiming(var dayStartTime: String = "", var dayEndTime: String = "") : Serializable
