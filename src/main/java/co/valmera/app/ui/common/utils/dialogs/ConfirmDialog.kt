package co.valmera.app.ui.common.utils.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import co.valmera.app.ui.common.utils.listeners.ConfirmListener

/**
 * A yes/no question as a dialog fragment: the message (and an optional title), a positive and a
 * negative button, answered through [ConfirmListener]. The listener closes it.
 */
class ConfirmDialog : DialogFragment() {

    private var listener: ConfirmListener? = null

    fun setListener(listener: ConfirmListener?) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        return AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_TITLE))
            .setMessage(args.getString(ARG_MESSAGE))
            .setPositiveButton(args.getString(ARG_POSITIVE), null)
            .setNegativeButton(args.getString(ARG_NEGATIVE), null)
            .create().apply {
                setOnShowListener {
                    getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { listener?.onConfirm() ?: dismiss() }
                    getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { listener?.onCancel() ?: dismiss() }
                }
            }
    }

    companion object {
        private const val ARG_NEGATIVE = "negative"
        private const val ARG_POSITIVE = "positive"
        private const val ARG_MESSAGE = "message"
        private const val ARG_TITLE = "title"

        @JvmStatic
        fun newInstance(negative: String?, positive: String?, message: String?, title: String?) = ConfirmDialog().apply {
            arguments = Bundle().apply {
                putString(ARG_NEGATIVE, negative)
                putString(ARG_POSITIVE, positive)
                putString(ARG_MESSAGE, message)
                putString(ARG_TITLE, title)
            }
        }
    }
}
