package co.valmera.app.ui.common.utils.listeners

/** The answer to a [co.valmera.app.ui.common.utils.dialogs.ConfirmDialog]. */
interface ConfirmListener {
    fun onConfirm()
    fun onCancel()
}
