package co.valmera.app.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Dates between the server's and the screens' formats.
 */
object DateUtils {
    const val FORMAT_SERVER_DATE_FOR_EDIT_COURSE = "dd MMM yyyy"

    /** [date] from pattern [from] into pattern [to]; "" when it does not parse. */
    fun convert(date: String?, from: String, to: String): String {
        if (date.isNullOrEmpty()) return ""
        return try {
            formatDate(SimpleDateFormat(from, Locale.ENGLISH).parse(date), to)
        } catch (e: ParseException) {
            ""
        }
    }

    fun formatDate(date: Date?, pattern: String): String =
        date?.let { SimpleDateFormat(pattern, Locale.ENGLISH).format(it) } ?: ""
}
