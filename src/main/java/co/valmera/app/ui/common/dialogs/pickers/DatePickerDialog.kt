/*
 * Wraps the platform DatePickerDialog in a DialogFragment so a caller can set the date, a minimum
 * date, a title and a listener before showing it. The setters only store values, and
 * onCreateDialog applies them, so they must be called before the dialog is created. The platform's
 * callback is passed on to the listener without the picker view.
 */
package co.valmera.app.ui.common.dialogs.pickers

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar
import javax.inject.Inject

/**
 * Android's date picker as a dialog fragment: opens on the date given to [setDate] (else today),
 * not before [setMinDate], and hands the picked year, month (0-based) and day to its
 * [OnDateSetListener].
 */
open class DatePickerDialog @Inject constructor() : DialogFragment(), android.app.DatePickerDialog.OnDateSetListener {

    fun interface OnDateSetListener {
        fun onDateSet(year: Int, month: Int, dayOfMonth: Int)
    }

    /**
     * The default date is today, read once when the fragment is constructed.
     */
    private val today = Calendar.getInstance()
    private var year = today.get(Calendar.YEAR)
    /**
     * Calendar months are 0-based (January is 0), the same as the platform dialog expects, so the
     * value passes through unchanged.
     */
    private var month = today.get(Calendar.MONTH)
    private var day = today.get(Calendar.DAY_OF_MONTH)
    /**
     * Milliseconds since the epoch; null means there is no lower bound.
     */
    private var minDate: Long? = null
    private var title: String? = null
    private var listener: OnDateSetListener? = null

    fun setDate(year: Int, month: Int, dayOfMonth: Int) {
        this.year = year
        this.month = month
        this.day = dayOfMonth
    }

    fun setMinDate(timeMillis: Long) {
        minDate = timeMillis
    }

    fun setDialogTitle(title: String?) {
        this.title = title
    }

    fun setOnDateSetListener(listener: OnDateSetListener?) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        android.app.DatePickerDialog(requireContext(), this, year, month, day).apply {
            // Set on the dialog's own DatePicker, so earlier days cannot be chosen.
            minDate?.let { datePicker.minDate = it }
            title?.let { setTitle(it) }
        }

    override fun onDateSet(view: android.widget.DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // With no listener set, the picked date is dropped.
        listener?.onDateSet(year, month, dayOfMonth)
    }

    companion object {
        const val TAG = "DatePickerDialog"
    }
}
