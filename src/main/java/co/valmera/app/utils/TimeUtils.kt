package co.valmera.app.utils

/**
 * Time spans as text.
 */
object TimeUtils {
    /** Milliseconds as "1 Hr :30 Min". */
    fun getFormattedDuration(millis: Long): String {
        val minutes = millis / 60000
        return "${minutes / 60} Hr :${minutes % 60} Min"
    }
}
