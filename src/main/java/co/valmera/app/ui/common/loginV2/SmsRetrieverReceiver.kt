/*
 * Drops anything that is not a successful retrieval with a message, and sends nothing when no code
 * is found. The code goes out only on the app's local broadcast.
 */
package co.valmera.app.ui.common.loginV2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * Takes the SMS that the SMS Retriever delivers and hands its 4-digit code to [OtpFragment]
 * ("INTENT_FILTER_SMS" with "PARAM_SMS").
 */
class SmsRetrieverReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
        val status = intent.extras?.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return
        if (status.statusCode != CommonStatusCodes.SUCCESS) return
        val message = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE) ?: return
        // Takes the first run of exactly four digits with a word boundary on each side: "Code
        // 4821." gives "4821", while "123456" gives no match.
        val otp = Regex("\\b\\d{4}\\b").find(message)?.value ?: return
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("INTENT_FILTER_SMS").putExtra("PARAM_SMS", otp))
    }
}
