/*
 * On the action tap, reads the mobile, fee name and amount fields and checks them. It then sends
 * them as one JSON body to the payments service through submitAndFinish.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.data.network.services.PaymentsService
import co.valmera.app.ui.base.BaseActivity
import com.google.gson.JsonObject

/**
 * Adds a fee record (one instalment, due now) for the student with the given mobile number.
 */
class FeeRecordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fee_record)
        title = getString(R.string.add_payment_record)
        findViewById<TextView>(R.id.btn_action).setOnClickListener {
            val mobile = findViewById<EditText>(R.id.et_mobile).text.toString().trim()
            val name = findViewById<EditText>(R.id.et_fee_name).text.toString().trim()
            // An amount that does not parse as a number, such as an empty field or 12a, counts as
            // missing.
            val amount = findViewById<EditText>(R.id.et_amount).text.toString().toDoubleOrNull()
            if (mobile.isEmpty() || name.isEmpty() || amount == null) {
                showMessage(R.string.fill_all_fields)
                return@setOnClickListener
            }
            val body = JsonObject().apply {
                addProperty("mobile", mobile)
                addProperty("feeName", name)
                // The amount goes as a JSON number: 1500 is sent as 1500.0.
                addProperty("amount", amount)
            }
            submitAndFinish(getDataManager().getService(PaymentsService::class.java).addFeeRecord(body))
        }
    }
}
