package co.valmera.app.utils

import android.content.Context
import android.content.Intent
import co.valmera.app.R
import co.valmera.app.utils.AppConstants.FeatureToggle
import java.text.NumberFormat
import java.util.Locale

/**
 * Rupee amounts as shown ("₹1,250" / "₹1,250.50") and the share sheets for prices, coupons and links.
 */
class CurrencyFormatter private constructor() {

    /** An amount with the rupee sign and Indian grouping; unreadable text comes back unchanged. */
    fun formatPrice(amount: String?): String {
        val value = amount?.trim()?.toDoubleOrNull() ?: return amount ?: ""
        val format = NumberFormat.getNumberInstance(INDIA).apply {
            minimumFractionDigits = if (value % 1.0 == 0.0) 0 else 2
            maximumFractionDigits = 2
        }
        return RUPEE + format.format(value)
    }

    /** The same as [formatPrice]: the amount that a payer sees. */
    fun formatAmount(amount: String?): String = formatPrice(amount)

    /** Names of the validity units, indexed by a course's expiryDateType (1 days, 2 months, 3 years). */
    fun expiryDateTypes(): List<String> = listOf("", "Day(s)", "Month(s)", "Year(s)")

    /** Shares a plain text through the system's share sheet. */
    fun shareText(text: String?, context: Context) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text ?: "")
        val chooser = Intent.createChooser(intent, context.getString(R.string.share_via))
        if (context !is android.app.Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    /** Shares a link, after an optional message. */
    fun shareLink(context: Context, link: String, message: String?) {
        shareText(if (message.isNullOrBlank()) link else "$message\n$link", context)
    }

    /**
     * Shares a coupon: its code and discount, and (unless the org shares generically) the app's
     * link in [appMessage].
     */
    fun shareCoupon(context: Context, appMessage: String, amount: String?, couponCode: String?, isGenericShare: Int) {
        val text = StringBuilder(context.getString(R.string.share_coupon_message, couponCode ?: "", amount ?: ""))
        if (isGenericShare != FeatureToggle.YES.value) text.append("\n").append(appMessage)
        shareText(text.toString(), context)
    }

    companion object {
        private const val RUPEE = "\u20B9"
        private val INDIA = Locale("en", "IN")
        private val INSTANCE = CurrencyFormatter()

        @JvmStatic
        fun getInstance(): CurrencyFormatter = INSTANCE
    }
}
