/*
 * Shows an instalment alert's heading and text in a bottom sheet. When its button is tapped, the
 * sheet dismisses itself and asks the listener to start a payment as a subscription. newInstance
 * hands over the alert and the listener through fields rather than through fragment arguments.
 */
package co.valmera.app.ui.common.videostore.batchdetail.overview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The instalment alert of a course bought in instalments; its button pays the next instalment.
 */
class InstallmentBottomSheet : BottomSheetDialogFragment() {

    interface InstallmentListener {
        fun onPaymentRequested(skuId: String?, isSubscription: Boolean)
    }

    private var alert: GetOverviewModel.InstallmentAlert? = null
    private var listener: InstallmentListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.layout_installment_bottom_sheet, container, false)
        // With no alert, both texts are empty.
        view.findViewById<TextView>(R.id.tv_installment_heading).text = alert?.heading
        view.findViewById<TextView>(R.id.tv_installment_text).text = alert?.text
        // Dismisses before calling the listener, so the sheet is gone by the time the payment flow
        // starts. skuId is null and isSubscription is true.
        view.findViewById<Button>(R.id.btn_pay_installment).setOnClickListener {
            dismiss()
            listener?.onPaymentRequested(null, true)
        }
        return view
    }

    companion object {
        fun newInstance(alert: GetOverviewModel.InstallmentAlert, listener: InstallmentListener) =
            InstallmentBottomSheet().apply {
                this.alert = alert
                this.listener = listener
            }
    }
}
