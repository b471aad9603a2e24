package co.valmera.app.ui.common.utils

import android.view.View
import java.util.Locale
import java.util.concurrent.TimeUnit

/*
 * Small extensions of the app: server flags (1 = yes, 0 = no) as booleans, ids, texts and
 * visibilities.
 */

/** VISIBLE when true, else GONE. */
fun Boolean?.toVisibility(): Int = if (this == true) View.VISIBLE else View.GONE

/** A server flag that is set (1). */
fun Int?.isTrue(): Boolean = this == 1

fun Boolean?.isTrue(): Boolean = this == true

/** A server flag that is not set. */
fun Int?.isFalse(): Boolean = this != 1

fun Int?.toBoolean(): Boolean = this == 1

fun Boolean.toIntFlag(): Int = if (this) 1 else 0

/** A flag that is 0 or missing. */
fun Int?.isZero(): Boolean = (this ?: 0) == 0

fun Int?.isEnabled(): Boolean = this == 1

/** The flag of a tax/GST or other switch that the server sends as 1 for on. */
fun Int?.checkTaxGstValidity(): Boolean = this == 1

fun Int?.isAtLeast(minimum: Int): Boolean = (this ?: 0) >= minimum

/** An id that the server gave (above 0). */
fun Int?.isValidId(): Boolean = this != null && this > 0

fun Int?.isInvalidId(): Boolean = !isValidId()

fun Int?.isValid(): Boolean = this != null && this > 0

fun String?.isNonEmpty(): Boolean = !this.isNullOrBlank()

fun Collection<*>?.isNonEmpty(): Boolean = !this.isNullOrEmpty()

fun hasText(text: String?): Boolean = !text.isNullOrBlank()

/** A local file path that names a file. */
fun isValidPath(path: String?): Boolean = !path.isNullOrBlank() && java.io.File(path).exists()

/** A number that matches the org's mobile pattern (any 10 digits when it has none). */
fun String?.isValidMobile(pattern: String?): Boolean {
    val text = this?.trim() ?: return false
    return if (pattern.isNullOrBlank()) text.matches(Regex("\\d{10}")) else text.matches(Regex(pattern))
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

/** A play time as "m:ss", or "h:mm:ss" from an hour on. */
fun formatTime(timeMillis: Long): String {
    val millis = timeMillis.coerceAtLeast(0)
    val hours = TimeUnit.MILLISECONDS.toHours(millis)
    val minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60
    val seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60
    return if (hours > 0) String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, minutes, seconds)
    else String.format(Locale.ENGLISH, "%d:%02d", minutes, seconds)
}

fun View.gone() {
    visibility = View.GONE
}

fun String?.isNotNullOrEmpty(): Boolean = !this.isNullOrEmpty()

fun String?.isNotNullOrEmptyValue(): Boolean = !this.isNullOrEmpty() && this != "null"

fun String?.isNotEmpty(): Boolean = !this.isNullOrEmpty()
