package co.valmera.app.utils

import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Date and time formats of the app and the conversions between them. Server times
 * ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") are UTC; shown times are in the device's zone.
 */
object DateUtils2 {

    const val dateFormat = "dd MMM yyyy"
    const val timeFormat = "hh:mm a"
    const val common_date = "dd-MM-yyyy"
    const val DATE_FORMAT_A = "dd MMM"
    const val DATE_FORMAT_B = "hh:mm a"
    const val DATE_TIME_FORMAT = "dd MMM yyyy, hh:mm a"
    const val DAY_DATE_FORMAT = "EEE, dd MMM yyyy"
    const val TIME_FORMAT = "hh:mm a"
    const val DEFAULT_DATE_FORMAT_INDIA = "dd/MM/yyyy"
    /** The shown form of a server date: date and time in the device's zone. */
    const val DEFAULT_ZONE = "dd MMM yyyy, hh:mm a"
    const val SESSION_DATE_FORMAT = "dd MMM yyyy hh:mm a"

    /** A moment in the given pattern (by default [dateFormat]). */
    @JvmStatic
    @JvmOverloads
    fun formatDate(timeMillis: Long, pattern: String = dateFormat): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(timeMillis))

    /** A date written in [inPattern] shown in [outPattern]; unparseable text comes back unchanged. */
    @JvmStatic
    @JvmOverloads
    fun formatDate(date: String?, inPattern: String, outPattern: String = DATE_TIME_FORMAT): String {
        if (date.isNullOrBlank()) return ""
        val parsed = parse(date, inPattern) ?: return date
        return SimpleDateFormat(outPattern, Locale.getDefault()).format(parsed)
    }

    /** "16 Dec 2026, 04:30 PM": [dateFormat] and [timeFormat] joined by R.string.comma_separated_full_date_time. */
    @JvmStatic
    fun formatDateTime(timeMillis: Long): String {
        val pattern = String.format(
            ValmeraApplication.context.getString(R.string.comma_separated_full_date_time), dateFormat, timeFormat
        )
        return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(timeMillis))
    }

    @JvmStatic
    fun formatTime(timeMillis: Long): String = SimpleDateFormat(timeFormat, Locale.getDefault()).format(Date(timeMillis))

    /** Re-writes a date from one pattern into another; "" when it cannot be read. */
    @JvmStatic
    fun convertDateString(date: String?, fromPattern: String, toPattern: String): String {
        if (date.isNullOrBlank()) return ""
        val parsed = parse(date, fromPattern) ?: return ""
        return SimpleDateFormat(toPattern, Locale.ENGLISH).apply {
            if (toPattern.endsWith("'Z'")) timeZone = TimeZone.getTimeZone("UTC")
        }.format(parsed)
    }

    private fun parse(date: String, pattern: String): Date? = try {
        SimpleDateFormat(pattern, Locale.getDefault()).apply {
            if (pattern.endsWith("'Z'")) timeZone = TimeZone.getTimeZone("UTC")
        }.parse(date)
    } catch (e: Exception) {
        null
    }
}
