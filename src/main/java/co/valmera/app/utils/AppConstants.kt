/*
 * Analytics shortcuts and the enums that map app choices to the numbers or strings stored with
 * them. The three event helpers all reach EventTracker.trackEvent, with the action as both the
 * event name and its ACTION property. trackEvent uses the application context, so callers without
 * a context can still log. The enums are plain lookup tables with no behaviour.
 */
package co.valmera.app.utils

import android.content.Context
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.analytics.events.EventTracker

/**
 * App-wide constants. Each enum carries the value that the backend sends or expects.
 */
object AppConstants {

    /** An analytics event named by its action. */
    @JvmStatic
    fun logEvent(context: Context, action: String) =
        EventTracker.trackEvent(action, mapOf("ACTION" to action), context)

    /** An analytics event of a tutor's action. */
    @JvmStatic
    fun logTutorEvent(context: Context, action: String) =
        EventTracker.trackEvent(action, mapOf("ACTION" to action, "user_type" to "tutor"), context)

    /** An analytics event named by its action, from anywhere in the app. */
    @JvmStatic
    fun trackEvent(action: String) = logEvent(ValmeraApplication.context, action)
    /** Writes [message] to the debug log. */
    fun log(message: String) {
        // Logs at debug level only, under the tag "AppConstants".
        android.util.Log.d("AppConstants", message)
    }

    @JvmField
    val PLAYER_POSITION_UNKNOWN: Long = -1L

    enum class YesNo(val value: Int) { NO(0), YES(1) }

    /**
     * Same 0/1 values as YesNo. Int flags are compared against these values, for example
     * isGenericShare in CurrencyFormatter.shareCoupon.
     */
    enum class FeatureToggle(val value: Int) { NO(0), YES(1) }

    /**
     * Only one constant: -1 for an id that is not set.
     */
    enum class IdState(val value: Int) { INVALID(-1) }

    enum class UserType(val value: Int) { TUTOR(1), STUDENT(2), PARENT(3) }

    /**
     * Matches UserType's numbers and adds GUEST as 4.
     */
    enum class UserRoleType(val value: Int) { TUTOR(1), STUDENT(2), PARENT(3), GUEST(4) }

    enum class OtpEventType(val eventType: String) { LOGIN("login"), UPDATE_MOBILE("update_mobile"), UPDATE_EMAIL("update_email") }

    enum class SaveUserInfoType(val value: Int) { MOBILE(1), EMAIL(2), BOTH(3) }

    enum class LiveClassType(val value: Int) { BATCH(1), COURSE(2), MULTIPLE_COURSE(3) }

    enum class VideoEventType(val value: Int) { COUNT(1), VIEW(2) }

    enum class ContentType(val value: Int) { VIDEO(1), DOCUMENT(2), TEST(3) }

    /**
     * Unlike most enums here it carries no value, so only its name or ordinal can identify it.
     */
    enum class SelectionType { CHECK, RADIO }

    enum class ADD_OPTION_TYPE { Subject, Faculty }

    enum class FieldType(val value: Int) { TEXT(1), EMAIL(2), PERCENT(3), URL_LINK(4), MOBILE(5) }

    enum class ProfileTabType(val value: String) {
        INFO("INFO"), BATCHES("BATCHES"), COURSES("COURSES"), PERFORMANCE("PERFORMANCE"),
        PAYMENTS("PAYMENTS"), ASSIGNMENTS("ASSIGNMENTS")
    }

    enum class PaymentGateway(val value: Int) { RAZORPAY(1), RAPIDPAY(2), TAZAPAY(3) }

    enum class HelpVideoType(val value: Int) { NOTIFICATION_BOTTOM(1) }

    enum class DownloadStatus(val state: Int) {
        DOWNLOAD_START(1), DOWNLOAD_IN_PROGRESS(2), DOWNLOAD_SUCCESS(3), DOWNLOAD_FAILED(4),
        FILE_ALREADY_DOWNLOADED(5), DOWNLOAD_ALREADY_IN_PROGRESS(6)
    }

    enum class WeekDay(val dayString: String) {
        MONDAY("Monday"), TUESDAY("Tuesday"), WEDNESDAY("Wednesday"), THURSDAY("Thursday"),
        FRIDAY("Friday"), SATURDAY("Saturday"), SUNDAY("Sunday")
    }
}
