/*
 * Holds a date, an optional minimum and a callback, all set by the caller before showing, and
 * builds a platform DatePickerDialog from them in onCreateDialog.
 */
package co.valmera.app.ui.common.utils.dialogs

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * A date picker with a starting date and an optional earliest date.
 */
class DatePickerDialogFragment : DialogFragment() {

    /**
     * These fields default to 0, so setDate is expected before showing. The month goes to
     * DatePickerDialog, which counts months from 0.
     */
    private var year = 0
    private var month = 0
    private var day = 0
    /**
     * Null means no lower bound; otherwise the value, in epoch milliseconds, becomes the picker's
     * minDate.
     */
    private var minDate: Long? = null
    private var listener: ((Int, Int, Int) -> Unit)? = null

    fun setDate(year: Int, month: Int, day: Int) {
        this.year = year
        this.month = month
        this.day = day
    }

    fun setMinDate(millis: Long) {
        minDate = millis
    }

    fun setOnDateSetListener(listener: (Int, Int, Int) -> Unit) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        DatePickerDialog(requireContext(), { _, y, m, d -> listener?.invoke(y, m, d) }, year, month, day).apply {
            minDate?.let { datePicker.minDate = it }
        }

    companion object {
        const val TAG = "DatePickerDialogFragment"
    }
}
