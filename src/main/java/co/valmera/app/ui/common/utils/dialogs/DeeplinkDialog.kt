package co.valmera.app.ui.common.utils.dialogs

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.utils.DeeplinkHelper

/**
 * Offers to open [deeplinkModel]'s screen (the help chat where a feature is off for the org).
 */
class DeeplinkDialog(private val activity: Activity, private val deeplinkModel: DeeplinkModel) {

    fun show() {
        AlertDialog.Builder(activity)
            .setMessage(R.string.notif_help_chat_message)
            .setPositiveButton(R.string.notif_open_help_chat) { _, _ ->
                DeeplinkHelper.openDeeplink(activity, deeplinkModel)
            }
            .setNegativeButton(R.string.notif_cancel, null)
            .show()
    }
}
