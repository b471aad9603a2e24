package co.valmera.app.ui.common.utils.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * A longer text under a heading, closed with OK.
 */
class DescriptionDialog(context: Context, description: String?, heading: String?) : AlertDialog(context) {
    init {
        setTitle(heading)
        setMessage(description)
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok)) { dialog, _ -> dialog.dismiss() }
    }
}
