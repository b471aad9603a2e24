/*
 * Billing stand-in: the payment checkout (Razorpay) cannot be had. This screen stands for it and
 * answers UNPAID: it returns RESULT_CANCELED and no payment. Only a test's own call to
 * [CommonOnlinePayActivity.payNextCheckout] makes the next checkout pay; the payment is then
 * recorded at the backend (which verifies it later) and returned like the gateway's answer.
 */
package co.valmera.app.ui.common.utils

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import co.valmera.app.data.network.services.BillingService
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CommonOnlinePayActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val amount = intent.getLongExtra("PARAM_AMOUNT", 0L)
        val id = intent.getStringExtra("PARAM_ID")
        if (!payNext) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        payNext = false
        val body = JsonObject().apply {
            addProperty("amount", amount)
            addProperty("refId", id)
            addProperty("label", intent.getStringExtra("PARAM_ID_LABEL"))
        }
        getDataManager().getService(BillingService::class.java).recordPayment(body)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                setResult(Activity.RESULT_OK, Intent()
                    .putExtra(PARAM_RAZORPAY_ID, it["paymentId"].asString)
                    .putExtra("PARAM_ID", id)
                    .putExtra("PARAM_AMOUNT", amount))
                finish()
            }, {
                setResult(Activity.RESULT_CANCELED)
                finish()
            })
    }

    companion object {
        const val PARAM_RAZORPAY_ID = "PARAM_RAZORPAY_ID"

        private var payNext = false

        /** A test's own call: the next checkout pays. */
        @JvmStatic
        fun payNextCheckout() {
            payNext = true
        }
    }
}
