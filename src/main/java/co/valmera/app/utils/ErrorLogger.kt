/*
 * Sends caught exceptions to the log and to Crashlytics, and wraps small device actions. The dial,
 * SMS, e-mail and link helpers drop a blank target, then go through start. start adds the new-task
 * flag outside an activity and logs a missing handler instead of crashing. formatSize and
 * getAvailableStorage are plain figures with no shared state.
 */
package co.valmera.app.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.util.Log
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import co.valmera.app.ValmeraApplication
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow

/**
 * Crash reporting (Firebase Crashlytics) and small app-wide helpers: drawables, permission lists,
 * call/SMS/e-mail/link intents, storage figures.
 */
object ErrorLogger {

    private const val TAG = "ErrorLogger"

    /**
     * An alias of logException.
     */
    @JvmStatic
    fun logError(e: Throwable?) = logException(e)

    /** Records a caught error with Crashlytics (and the log). */
    @JvmStatic
    fun logException(e: Throwable?) {
        if (e == null) return
        Log.e(TAG, e.message, e)
        // Crashlytics is used only once a FirebaseApp exists, because getInstance fails before
        // initialisation. The log line above is written either way.
        if (FirebaseApp.getApps(ValmeraApplication.context).isNotEmpty()) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /** A homework attachment's size limits: 1 KB to 40 MB. */
    @JvmStatic
    fun isFileSizeValid(file: File): Boolean = file.length() in 1024L..40L * 1024 * 1024

    @JvmStatic
    fun getDrawable(@DrawableRes resId: Int, context: Context): Drawable? = ContextCompat.getDrawable(context, resId)

    /** The given permissions as the list that a permission request carries. */
    @JvmStatic
    fun getPermissionEnumsList(vararg permissions: String): List<String> = permissions.toList()

    /**
     * ACTION_DIAL only fills in the dialer and the user places the call, so no call permission is
     * needed.
     */
    @JvmStatic
    fun makeCall(context: Context, mobile: String?) {
        if (mobile.isNullOrBlank()) return
        start(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$mobile")))
    }

    @JvmStatic
    fun sendSms(context: Context, mobile: String?) {
        if (mobile.isNullOrBlank()) return
        start(context, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$mobile")))
    }

    @JvmStatic
    fun sendEmail(context: Context, email: String?) {
        if (email.isNullOrBlank()) return
        start(context, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")))
    }

    @JvmStatic
    fun openLink(context: Context, url: String?) {
        if (url.isNullOrBlank()) return
        start(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** Free bytes on the storage that holds the app's files. */
    @JvmStatic
    fun getAvailableStorage(): Long {
        val stat = StatFs(Environment.getDataDirectory().path)
        // The Long getters keep this product from overflowing on large storage.
        return stat.availableBlocksLong * stat.blockSizeLong
    }

    /** A byte count for people, e.g. 1536 -> "1.5 KB". */
    @JvmStatic
    fun formatSize(size: Long): String {
        // Also keeps log10 away from zero and negative input.
        if (size <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        // Example: 1536 gives a log ratio of about 1.06, so group 1, and 1536/1024 = 1.5 gives
        // "1.5 KB". Sizes past TB stay in TB.
        val group = (log10(size.toDouble()) / log10(1024.0)).toInt().coerceAtMost(units.size - 1)
        return DecimalFormat("#,##0.#").format(size / 1024.0.pow(group)) + " " + units[group]
    }

    private fun start(context: Context, intent: Intent) {
        // A context that is not an activity cannot start an activity without
        // FLAG_ACTIVITY_NEW_TASK.
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            logException(e)
        }
    }
}
