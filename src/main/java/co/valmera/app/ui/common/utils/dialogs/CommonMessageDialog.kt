/*
 * Builds and shows an AlertDialog in one call, from the values given at construction.
 */
package co.valmera.app.ui.common.utils.dialogs

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog

/**
 * A message with an icon, a title and one confirming action (Cancel closes it).
 */
class CommonMessageDialog(
    private val context: Context,
    private val type: Int,
    @DrawableRes private val icon: Int,
    private val title: String,
    private val message: String,
    private val positiveText: String,
    private val onPositive: () -> Unit,
    private val cancelable: Boolean
) {
    /**
     * The positive button runs onPositive, and the dialog then closes as AlertDialog buttons do;
     * Cancel only closes it. cancelable decides whether back or an outside tap can close the
     * dialog.
     */
    fun show(): AlertDialog = AlertDialog.Builder(context)
        .setIcon(icon)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(cancelable)
        .setPositiveButton(positiveText) { _, _ -> onPositive() }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
