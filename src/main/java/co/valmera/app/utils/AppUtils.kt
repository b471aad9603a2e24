package co.valmera.app.utils

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Device checks for content protection: which of the packages that the server blocks (screen
 * recorders and the like) are installed here.
 */
class AppUtils(private val context: Context) {

    /** Tells [callback] which of [blockedPackages] are installed (an empty list when none). */
    suspend fun findHarmfulPackages(blockedPackages: List<String>, callback: PackageCheckCallback) {
        val found = withContext(Dispatchers.IO) { blockedPackages.filter { isInstalled(it) } }
        callback.onPackagesChecked(found)
    }

    /** Tells [callback] whether any of [blockedPackages] is installed. */
    fun checkBlockedPackages(blockedPackages: List<String>, callback: BlockedAppsCallback) =
        callback.aboveVersionM(blockedPackages.any { isInstalled(it) })

    private fun isInstalled(packageName: String): Boolean = try {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    interface BlockedAppsCallback {
        fun aboveVersionM(doesExists: Boolean)
    }

    interface PackageCheckCallback {
        fun onPackagesChecked(harmfulPackageNames: List<String>)
    }

    companion object {
        @JvmStatic
        fun ex(e: Throwable?) = ErrorLogger.logException(e)

        /** A drawable with its bounds set to its own size, as compound drawables and errors need. */
        @JvmStatic
        fun getBoundedDrawable(@DrawableRes resId: Int, context: Context): Drawable? =
            ContextCompat.getDrawable(context, resId)?.apply { setBounds(0, 0, intrinsicWidth, intrinsicHeight) }
    }
}
