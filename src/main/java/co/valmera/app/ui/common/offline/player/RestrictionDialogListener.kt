/*
 * Closes the restriction dialog and tears down the player activity on the positive button; the
 * negative button does nothing.
 */
package co.valmera.app.ui.common.offline.player

import co.valmera.app.ui.common.utils.dialogs.InfoDialog
import co.valmera.app.ui.common.utils.listeners.DialogListener

class RestrictionDialogListener(private val dialog: InfoDialog, private val activity: OnlineExoPlayerActivity) : DialogListener {
    override fun onPositiveClick() {
        dialog.dismiss()
        activity.releaseAndFinish()
    }

    override fun onNegativeClick() {}
}
