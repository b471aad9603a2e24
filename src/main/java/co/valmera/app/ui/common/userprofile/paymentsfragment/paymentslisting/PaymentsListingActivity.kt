/*
 * Shows one fee's instalments, passed in the launch intent, in a list drawn by PaymentsAdapter.
 * getLaunchIntent packs the fee id, name and transactions. onCreate reads back the name and
 * transactions, splits the transactions into paid and unpaid, and hands both groups to the
 * adapter.
 */
package co.valmera.app.ui.common.userprofile.paymentsfragment.paymentslisting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.profile.payments.PaymentsAdapter
import co.valmera.app.utils.AppConstants

/**
 * The instalments of one fee, as the payments tab passes them.
 */
class PaymentsListingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payments_list)
        @Suppress("DEPRECATION")
        val transactions = intent.getParcelableArrayListExtra<FeeTransaction>(PARAM_TRANSACTIONS) ?: ArrayList()
        title = intent.getStringExtra(PARAM_FEE_NAME)
        findViewById<TextView>(R.id.tv_title).text = intent.getStringExtra(PARAM_FEE_NAME)
        findViewById<RecyclerView>(R.id.rv_list).apply {
            layoutManager = LinearLayoutManager(this@PaymentsListingActivity)
            adapter = PaymentsAdapter().apply {
                // Items whose isPaid equals the YES flag go to paid and all others to unpaid; for
                // example, three instalments with one paid give one paid and two unpaid.
                val (paid, unpaid) = transactions.partition { it.isPaid == AppConstants.FeatureToggle.YES.value }
                // The first argument is null and the third is an empty list, so only the unpaid
                // and paid groups have content.
                setPayments(null, ArrayList(unpaid), ArrayList(), ArrayList(paid))
            }
        }
    }

    companion object {
        const val PARAM_USER_FEE_ID = "PARAM_USER_FEE_ID"
        const val PARAM_FEE_NAME = "PARAM_FEE_NAME"
        const val PARAM_TRANSACTIONS = "PARAM_TRANSACTIONS"

        fun getLaunchIntent(context: Context, userFeeId: Int, feeName: String, transactions: ArrayList<FeeTransaction>): Intent =
            Intent(context, PaymentsListingActivity::class.java)
                .putExtra(PARAM_USER_FEE_ID, userFeeId)
                .putExtra(PARAM_FEE_NAME, feeName)
                .putParcelableArrayListExtra(PARAM_TRANSACTIONS, transactions)
    }
}
