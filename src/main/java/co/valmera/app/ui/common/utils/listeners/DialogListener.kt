package co.valmera.app.ui.common.utils.listeners

/** The buttons of an [co.valmera.app.ui.common.utils.dialogs.InfoDialog]. */
interface DialogListener {
    fun onPositiveClick()
    fun onNegativeClick()
}
