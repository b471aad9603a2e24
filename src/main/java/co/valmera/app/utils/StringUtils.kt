package co.valmera.app.utils

import android.content.Context
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Patterns
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Text helpers: validation, number and time formatting, parsing.
 */
object StringUtils {

    private const val SERVER_TIME = "HH:mm:ss"
    private const val DISPLAY_TIME = "hh:mm a"

    /** Calling codes of the countries whose numbers the app compares. */
    private val CALLING_CODES = mapOf("in" to "91", "us" to "1", "gb" to "44", "ae" to "971", "sg" to "65")

    @JvmStatic
    fun isTextNotEmpty(text: String?): Boolean = !TextUtils.isEmpty(text?.trim())

    @JvmStatic
    fun isValidEmail(email: String?): Boolean =
        !email.isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

    /** A number from 0 to 100. */
    @JvmStatic
    fun isValidPercent(value: String?): Boolean = value?.trim()?.toDoubleOrNull()?.let { it in 0.0..100.0 } ?: false

    /** "type_of_title" -> "Type of title"; the other letters stay as they are ("Science Fair"). */
    @JvmStatic
    fun formatTitle(title: String?): String {
        val text = title?.replace('_', ' ')?.trim() ?: return ""
        return text.replaceFirstChar { it.titlecase(Locale.getDefault()) }
    }

    /** Parses a date in the given pattern; patterns ending in 'Z' are read as UTC. */
    @JvmStatic
    fun parseDate(date: String?, pattern: String): Date? {
        if (date.isNullOrBlank()) return null
        return try {
            SimpleDateFormat(pattern, Locale.ENGLISH).apply {
                if (pattern.endsWith("'Z'")) timeZone = TimeZone.getTimeZone("UTC")
            }.parse(date)
        } catch (e: Exception) {
            null
        }
    }

    /** A server time of day ("HH:mm:ss") as a Date on 1 January 1970; a time not set is midnight. */
    @JvmStatic
    fun parseTime(time: String?): Date =
        runCatching { SimpleDateFormat(SERVER_TIME, Locale.ENGLISH).parse(time ?: "") }.getOrNull() ?: Date(0)

    /** A server time of day ("14:05:00") as shown ("02:05 PM"); unparseable text is returned as is. */
    @JvmStatic
    fun formatTime(time: String?): String {
        if (time.isNullOrBlank()) return ""
        return try {
            SimpleDateFormat(DISPLAY_TIME, Locale.ENGLISH).format(parseTime(time))
        } catch (e: Exception) {
            time
        }
    }

    @JvmStatic
    fun formatTimestamp(timeMillis: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(timeMillis))

    /** "7" -> "07". */
    @JvmStatic
    fun padToTwoDigits(value: String): String = value.padStart(2, '0')

    /** The device's country (ISO code, lower case): network, then SIM, then "in". */
    @JvmStatic
    fun getCountryCode(context: Context): String {
        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val iso = manager?.networkCountryIso.takeUnless { it.isNullOrEmpty() }
            ?: manager?.simCountryIso.takeUnless { it.isNullOrEmpty() }
            ?: "in"
        return iso.lowercase(Locale.ENGLISH)
    }

    /** A phone number as the server keeps it: digits only, without the country's calling code or a leading 0. */
    @JvmStatic
    fun formatNumber(mobile: String, countryCode: String): String {
        var digits = mobile.filter { it.isDigit() }
        val callingCode = CALLING_CODES[countryCode.lowercase(Locale.ENGLISH)]
        if (callingCode != null && mobile.trim().startsWith("+") && digits.startsWith(callingCode)) {
            digits = digits.substring(callingCode.length)
        } else if (callingCode != null && digits.length > 10 && digits.startsWith(callingCode)) {
            digits = digits.substring(callingCode.length)
        }
        return digits.trimStart('0')
    }

    /**
     * The amount a payer pays: an exclusive tax (type 2) is added on top; an inclusive tax
     * (type 1) or no tax leaves the amount as it is.
     */
    @JvmStatic
    fun getAmountWithTax(amount: Number?, taxType: Int?, taxValue: Number?): Double {
        val base = amount?.toDouble() ?: 0.0
        val tax = taxValue?.toDouble() ?: 0.0
        return if (taxType == TAX_EXCLUSIVE) base + base * tax / 100 else base
    }

    private const val TAX_EXCLUSIVE = 2
}
