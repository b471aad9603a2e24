/*
 * Reads version names from the package manager: the current WebView provider from API 26 (O) on,
 * and the installed Chrome package. Each returns an empty string when the version is unknown or
 * the package is missing.
 */
package co.valmera.app.utils.helper.web.version

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebView

/**
 * The installed WebView's version, sent in request headers.
 */
object WebViewVersion {
    fun getWebViewVersion(context: Context): String {
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WebView.getCurrentWebViewPackage() else null
        return info?.versionName ?: ""
    }

    fun getChromeVersion(context: Context): String = try {
        context.packageManager.getPackageInfo("com.android.chrome", 0).versionName ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        ""
    }
}
