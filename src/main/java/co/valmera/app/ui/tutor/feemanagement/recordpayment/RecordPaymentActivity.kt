/*
 * Reads the transaction from the intent and shows its student and name. On the action tap it sends
 * the payment mode and remarks for that transaction's id through submitAndFinish.
 */
package co.valmera.app.ui.tutor.feemanagement.recordpayment

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import co.valmera.app.data.network.services.PaymentsService
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.JsonObject

/**
 * Records an offline payment of the instalment in `param_fee_transaction` (mode and notes); the
 * server marks it paid.
 */
class RecordPaymentActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record_payment)
        // With no transaction the activity finishes, and onCreate returns before any view is
        // bound.
        @Suppress("DEPRECATION")
        val transaction = intent.getParcelableExtra<FeeTransaction>("param_fee_transaction") ?: return finish()
        title = getString(R.string.record_payment)
        // Joins the student's name and the transaction name with a dot, dropping whichever is
        // null.
        findViewById<TextView>(R.id.tv_title).text = listOfNotNull(transaction.student.name, transaction.transactionName).joinToString(" · ")
        findViewById<TextView>(R.id.btn_action).setOnClickListener {
            val mode = findViewById<EditText>(R.id.et_payment_mode).text.toString().trim()
            // Only the mode is required; empty remarks are still sent.
            if (mode.isEmpty()) {
                showMessage(R.string.enter_payment_mode)
                return@setOnClickListener
            }
            val body = JsonObject().apply {
                addProperty("paymentMode", mode)
                addProperty("remarks", findViewById<EditText>(R.id.et_remarks).text.toString().trim())
            }
            submitAndFinish(getDataManager().getService(PaymentsService::class.java).recordPayment(transaction.id, body))
        }
    }
}
