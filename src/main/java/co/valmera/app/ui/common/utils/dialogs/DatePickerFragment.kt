package co.valmera.app.ui.common.utils.dialogs

import co.valmera.app.ui.common.dialogs.pickers.DatePickerDialog

/**
 * The date picker under the name that the live-class screens use: the same as [DatePickerDialog].
 */
class DatePickerFragment : DatePickerDialog() {
    companion object {
        const val TAG = "DatePickerFragment"
    }
}
