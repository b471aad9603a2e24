package co.valmera.app.ui.common.utils

import android.util.Patterns
import android.view.View
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.webkit.URLUtil

/**
 * View and value helpers that screens call as ViewUtils.x(...).
 */
object ViewUtils {

    @JvmStatic
    fun toVisibility(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE

    /** A server flag that is set (1). */
    @JvmStatic
    fun isOne(value: Int?): Boolean = value == 1

    /** 1 is true. */
    fun toBoolean(value: Int?): Boolean = value == 1

    @JvmStatic
    fun toFlag(value: Boolean): Int = if (value) 1 else 0

    /** The org's international flag. */
    @JvmStatic
    fun isInternational(value: Int?): Boolean = value == 1

    /** A value other than the "not set" -1 (and not missing). */
    @JvmStatic
    fun isNotDefault(value: Long?): Boolean = value != null && value != -1L

    @JvmStatic
    fun isInvalidId(id: Int?): Boolean = id == null || id <= 0

    @JvmStatic
    fun isInvalidCourseId(courseId: Int?): Boolean = isInvalidId(courseId)

    /** A text with something in it. */
    @JvmStatic
    fun isEmptyString(text: String?): Boolean = text.isNullOrEmpty()

    fun hasValue(text: String?): Boolean = !text.isNullOrBlank()

    /** A server value that is set (not the "unset" -1). */
    @JvmStatic
    fun isSet(value: Int?): Boolean = value != null && value != -1

    @JvmStatic
    fun isEmailAddress(text: String?): Boolean = isValidEmail(text)

    @JvmStatic
    fun isValidEmail(text: String?): Boolean = !text.isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches()

    @JvmStatic
    fun isValidMobile(text: String?, pattern: String?): Boolean = text.isValidMobile(pattern)

    fun isValidMobile(text: String?, pattern: Regex?): Boolean = isValidMobile(text, pattern?.pattern)

    @JvmStatic
    fun isValidUrl(url: String?): Boolean = !url.isNullOrBlank() && URLUtil.isNetworkUrl(url)

    @JvmStatic
    fun show(view: View) {
        view.visibility = View.VISIBLE
    }

    @JvmStatic
    fun hide(view: View) {
        view.visibility = View.GONE
    }

    /** Enables a button-like view, showing it dimmed while disabled. */
    @JvmStatic
    fun setButtonEnabled(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        view.alpha = if (enabled) 1f else 0.5f
    }

    /** A short sideways shake, e.g. for a wrong entry. */
    @JvmStatic
    fun shake(view: View) {
        view.startAnimation(TranslateAnimation(0f, 12f, 0f, 0f).apply {
            duration = 400
            interpolator = CycleInterpolator(4f)
        })
    }

    /** A flag the server sends as true or 1. */
    @JvmStatic
    fun isTrue(value: Any?): Boolean = value == true || value == 1

    @JvmStatic
    fun isNotEmpty(text: String?): Boolean = !text.isNullOrEmpty()

    @JvmStatic
    fun makeVisible(view: View) = show(view)

    /** Takes a view back out of sight. */
    @JvmStatic
    fun reset(view: View) = hide(view)

    /** A live-room peer that is a user of the app (not a recorder or streaming bot). */
    @JvmStatic
    fun isCustomerUser(customerUserId: String?): Boolean = customerUserId?.toIntOrNull() != null

    /** Peer metadata that a tutor sets (its mic, video and chat states). */
    @JvmStatic
    fun isTutorMetaData(metadata: String?): Boolean = metadata?.contains("\"chatStatus\"") == true
}
