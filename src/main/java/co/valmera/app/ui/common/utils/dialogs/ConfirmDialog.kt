/*
 * Builds the dialog in onCreateDialog from string arguments written by bundle, then replaces the
 * buttons' click handling once the dialog is shown. The click result decides whether the dialog
 * closes: onPositive and onNegative return Unit when a listener answered and null when none is
 * set, and only null makes the button dismiss. Subclasses can override the two hooks to change
 * what a click does.
 */
package co.valmera.app.ui.common.utils.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import co.valmera.app.ui.common.utils.listeners.ConfirmListener

/**
 * A yes/no question as a dialog fragment: the message (and an optional title), a positive and
 * (when its label is not empty) a negative button, answered through [ConfirmListener]. The
 * listener closes it; with none, a button closes it.
 */
open class ConfirmDialog : DialogFragment() {

    private var listener: ConfirmListener? = null

    fun setListener(listener: ConfirmListener?) {
        this.listener = listener
    }

    protected open fun onPositive(): Unit? = listener?.onConfirm()

    protected open fun onNegative(): Unit? = listener?.onCancel()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_TITLE))
            .setMessage(args.getString(ARG_MESSAGE))
            .setPositiveButton(args.getString(ARG_POSITIVE), null)
        // The negative button is added only when its label is non-empty.
        if (!args.getString(ARG_NEGATIVE).isNullOrEmpty()) builder.setNegativeButton(args.getString(ARG_NEGATIVE), null)
        // The builder gets null listeners, and the real ones are attached in onShow, because the
        // buttons exist only once the dialog is shown and a listener set on a button does not
        // close the dialog by itself.
        return builder.create().apply {
            setOnShowListener {
                // With a listener, the dialog stays open for the listener to close; with none,
                // dismiss runs.
                getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { onPositive() ?: dismiss() }
                getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener { onNegative() ?: dismiss() }
            }
        }
    }

    companion object {
        private const val ARG_NEGATIVE = "negative"
        private const val ARG_POSITIVE = "positive"
        private const val ARG_MESSAGE = "message"
        private const val ARG_TITLE = "title"

        fun bundle(negative: String?, positive: String?, title: String?, message: String?) = Bundle().apply {
            putString(ARG_NEGATIVE, negative)
            putString(ARG_POSITIVE, positive)
            putString(ARG_TITLE, title)
            putString(ARG_MESSAGE, message)
        }

        @JvmStatic
        fun newInstance(negative: String?, positive: String?, message: String?, title: String?) =
            ConfirmDialog().apply { arguments = bundle(negative, positive, title, message) }
    }
}
