package co.valmera.app.ui.common.dialogs.timepicker

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/**
 * Android's time picker as a dialog fragment: opens on the time given to [setTime] (else now) and
 * hands the picked hour and minute to its [OnTimeSetListener].
 */
class TimePickerFragment : DialogFragment(), TimePickerDialog.OnTimeSetListener {

    fun interface OnTimeSetListener {
        fun onTimeSet(hour: Int, minute: Int)
    }

    private var hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    private var minute = Calendar.getInstance().get(Calendar.MINUTE)
    private var is24Hour = false
    private var listener: OnTimeSetListener? = null

    fun setTime(hour: Int, minute: Int, is24Hour: Boolean) {
        this.hour = hour
        this.minute = minute
        this.is24Hour = is24Hour
    }

    fun setOnTimeSetListener(listener: OnTimeSetListener?) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        TimePickerDialog(requireContext(), this, hour, minute, is24Hour)

    override fun onTimeSet(view: android.widget.TimePicker?, hourOfDay: Int, minute: Int) {
        listener?.onTimeSet(hourOfDay, minute)
    }

    companion object {
        const val TAG = "TimePickerFragment"
    }
}
