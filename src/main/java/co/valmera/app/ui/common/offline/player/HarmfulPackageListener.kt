/*
 * Reacts to a finished package scan. When harmful packages are reported and the given scope is
 * still active, it logs a recording analytics event naming them, pauses the player activity and
 * shows a warning that cannot be cancelled, listing them, whose only button closes the activity.
 */
package co.valmera.app.ui.common.offline.player

import android.app.AlertDialog
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import co.valmera.app.utils.AppUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import timber.log.Timber

class HarmfulPackageListener(private val scope: CoroutineScope, private val activity: OnlineExoPlayerActivity) : AppUtils.PackageCheckCallback {
    override fun onPackagesChecked(harmfulPackageNames: List<String>) {
        // The activity's teardown cancels the scope, so results arriving after it only reach the
        // log line below.
        if (scope.isActive && harmfulPackageNames.isNotEmpty()) {
            FirebaseAnalytics.getInstance(activity).logEvent("recording", Bundle().apply {
                putString("app_name", harmfulPackageNames.joinToString(separator = ", "))
            })
            activity.pausePlayback()

            AlertDialog.Builder(activity)
                .setTitle(co.valmera.app.R.string.warning)
                .setMessage(activity.getString(co.valmera.app.R.string.please_uninstall_following_apps) + harmfulPackageNames.joinToString(separator = "\n"))
                .setCancelable(false)
                .setPositiveButton(co.valmera.app.R.string.okay) { dialog, _ ->
                    dialog?.dismiss()
                    activity.finish()
                }
                .show()
        }else{
            Timber.d("No harmful Package Found!")
        }
    }
}
