/*
 * Shows the instalments passed in the intent with their combined total and starts the online
 * checkout for that total and the comma-joined transaction ids. When the checkout is confirmed, it
 * sends the payment id with the same ids to the payments service. The transaction list read in
 * onCreate is the single source for the total, the displayed list, the checkout extras and the
 * final request.
 */
package co.valmera.app.ui.student.payfee

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import co.valmera.app.data.network.services.PaymentsService
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.profile.payments.PaymentsAdapter
import co.valmera.app.utils.CurrencyFormatter
import co.valmera.app.utils.StringUtils
import com.google.gson.JsonObject

/**
 * Pays the instalments passed in `PARAM_TRANSACTIONS` through the checkout; a payment the
 * checkout confirms is sent to the server, which marks the instalments paid.
 */
class PayFeeActivity : BaseActivity() {

    private var transactions = ArrayList<FeeTransaction>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payments_list)
        @Suppress("DEPRECATION")
        transactions = intent.getParcelableArrayListExtra("PARAM_TRANSACTIONS") ?: ArrayList()
        title = getString(R.string.pay_fees)
        findViewById<TextView>(R.id.tv_title).text = CurrencyFormatter.getInstance().formatAmount(total().toString())
        findViewById<RecyclerView>(R.id.rv_list).apply {
            layoutManager = LinearLayoutManager(this@PayFeeActivity)
            // The payments adapter is reused with every instalment in its due section and no
            // summary or listeners, so rows show but taps do nothing.
            adapter = PaymentsAdapter().apply { setPayments(null, transactions, ArrayList(), ArrayList()) }
        }
        findViewById<TextView>(R.id.btn_action).apply {
            visibility = View.VISIBLE
            text = getString(R.string.pay_fees)
            setOnClickListener {
                // The amount is rounded to a whole Long, so a total of 1499.5 becomes 1500. Ids
                // are joined as, for example, "12,15" under the transactionIds label.
                this@PayFeeActivity.startActivityForResult(Intent(this@PayFeeActivity, CommonOnlinePayActivity::class.java)
                    .putExtra("PARAM_AMOUNT", Math.round(total()))
                    .putExtra("PARAM_ID", transactions.joinToString(",") { it.id.toString() })
                    .putExtra("PARAM_ID_LABEL", "transactionIds"), REQUEST_PAYMENT)
            }
        }
    }

    /**
     * Each instalment's discounted amount with its tax applied, summed.
     */
    private fun total(): Double = transactions.sumOf { StringUtils.getAmountWithTax(it.discountedAmount, it.taxType, it.taxValue) }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the checkout's result is handled here.
        if (requestCode != REQUEST_PAYMENT) return
        val paymentId = data?.getStringExtra(CommonOnlinePayActivity.PARAM_RAZORPAY_ID)
        // A cancelled checkout, or one that returns no payment id, sends nothing to the server.
        if (resultCode != Activity.RESULT_OK || paymentId.isNullOrEmpty()) {
            showMessage(R.string.payment_not_completed)
            return
        }
        val body = JsonObject().apply {
            addProperty("paymentId", paymentId)
            addProperty("transactionIds", transactions.joinToString(",") { it.id.toString() })
        }
        submitAndFinish(getDataManager().getService(PaymentsService::class.java).payTransactions(body))
    }

    companion object {
        private const val REQUEST_PAYMENT = 801
    }
}
