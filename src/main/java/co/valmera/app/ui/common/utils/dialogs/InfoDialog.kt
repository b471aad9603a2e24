package co.valmera.app.ui.common.utils.dialogs

import android.app.Dialog
import android.os.Bundle
import co.valmera.app.ui.common.utils.listeners.DialogListener

/**
 * A notice: [ConfirmDialog] answered through [DialogListener], with the title before the message.
 * It cannot be cancelled by a tap outside.
 */
class InfoDialog : ConfirmDialog() {

    private var listener: DialogListener? = null

    fun setListener(listener: DialogListener?) {
        this.listener = listener
    }

    override fun onPositive(): Unit? = listener?.onPositiveClick()

    override fun onNegative(): Unit? = listener?.onNegativeClick()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        return super.onCreateDialog(savedInstanceState)
    }

    companion object {
        const val TAG = "InfoDialog"

        @JvmStatic
        fun newInstance(negative: String?, positive: String?, title: String?, message: String?) =
            InfoDialog().apply { arguments = bundle(negative, positive, title, message) }
    }
}
