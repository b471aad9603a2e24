package co.valmera.app.ui.common.utils.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import co.valmera.app.ui.common.utils.listeners.DialogListener

/**
 * A notice as a dialog fragment: title, message, a positive button and (when its label is not
 * empty) a negative one, answered through [DialogListener]. It cannot be cancelled by a tap outside.
 */
class InfoDialog : DialogFragment() {

    private var listener: DialogListener? = null

    fun setListener(listener: DialogListener?) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        isCancelable = false
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_TITLE))
            .setMessage(args.getString(ARG_MESSAGE))
            .setPositiveButton(args.getString(ARG_POSITIVE), null)
        if (!args.getString(ARG_NEGATIVE).isNullOrEmpty()) builder.setNegativeButton(args.getString(ARG_NEGATIVE), null)
        return builder.create().apply {
            setOnShowListener {
                getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { listener?.onPositiveClick() ?: dismiss() }
                getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener { listener?.onNegativeClick() ?: dismiss() }
            }
        }
    }

    companion object {
        const val TAG = "InfoDialog"
        private const val ARG_NEGATIVE = "negative"
        private const val ARG_POSITIVE = "positive"
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"

        @JvmStatic
        fun newInstance(negative: String?, positive: String?, title: String?, message: String?) = InfoDialog().apply {
            arguments = Bundle().apply {
                putString(ARG_NEGATIVE, negative)
                putString(ARG_POSITIVE, positive)
                putString(ARG_TITLE, title)
                putString(ARG_MESSAGE, message)
            }
        }
    }
}
