/*
 * Shows the platform time picker with a preset time and passes the chosen hour and minute to a
 * Kotlin listener. setTime and setOnTimeSetListener must be called before the dialog is created,
 * because onCreateDialog reads the fields only then.
 */
package co.valmera.app.ui.common.utils.dialogs

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * An hours-and-minutes picker.
 */
class TimePickerDialogFragment : DialogFragment() {

    /**
     * Preset to midnight in 24-hour form until setTime changes these values.
     */
    private var hour = 0
    private var minute = 0
    private var is24Hour = true
    private var listener: ((Int, Int) -> Unit)? = null

    fun setTime(hour: Int, minute: Int, is24Hour: Boolean) {
        this.hour = hour
        this.minute = minute
        this.is24Hour = is24Hour
    }

    fun setOnTimeSetListener(listener: (Int, Int) -> Unit) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        TimePickerDialog(requireContext(), { _, h, m -> listener?.invoke(h, m) }, hour, minute, is24Hour)

    companion object {
        const val TAG = "TimePickerDialogFragment"
    }
}
