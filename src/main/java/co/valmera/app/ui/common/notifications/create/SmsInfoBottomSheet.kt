/*
 * The messages go in through the arguments bundle and are joined with newlines when the view is
 * built.
 */
package co.valmera.app.ui.common.notifications.create

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.valmera.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Explains how SMS units are counted: the backend's info lines, one per row.
 */
class SmsInfoBottomSheet : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.bottom_sheet_sms_info, container, false)
        // Missing arguments or a null list leave the text empty.
        view.findViewById<TextView>(R.id.tv_sms_info).text = arguments?.getStringArrayList(ARG_INFO)?.joinToString("\n")
        return view
    }

    companion object {
        private const val ARG_INFO = "info"

        /**
         * Kept in arguments rather than a field, so a recreated sheet still has them.
         */
        fun newInstance(infoMessages: ArrayList<String>?): SmsInfoBottomSheet =
            SmsInfoBottomSheet().apply { arguments = Bundle().apply { putStringArrayList(ARG_INFO, infoMessages) } }
    }
}
