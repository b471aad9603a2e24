/*
 * Forwards install referrer broadcasts in two steps. The referrer extra is handed to
 * UtmUpdateService to be saved, then the same intent goes on to CampaignTrackingReceiver. Any
 * throwable is logged rather than crashing the receiver.
 */
package co.valmera.app.ui.common.splash

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import co.valmera.app.ui.common.splash.updateUtm.UtmUpdateService
import co.valmera.app.utils.ErrorLogger
import com.google.android.gms.analytics.CampaignTrackingReceiver

class UtmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        try {
            val extras = intent.extras
            if (extras != null) {
                // A missing referrer is sent as an empty string rather than skipped.
                val installTracking = extras.getString("referrer")?:""
                val iUtmUpdate = Intent(context, UtmUpdateService::class.java)
                iUtmUpdate.action = "ACTION_SAVE_UTM"
                iUtmUpdate.putExtra("PARAM_UTM_DATA", installTracking)
                // From Android O on, startForegroundService is needed to start a service from the
                // background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    context.startForegroundService(iUtmUpdate)
                else
                    context.startService(iUtmUpdate)
            }
            val receiver = CampaignTrackingReceiver()
            receiver.onReceive(context, intent)
        } catch (e: Throwable) { // CampaignTrackingReceiver 8.4.0 throws a linkage error against today's play-services-basement
            ErrorLogger.logException(e)
        }

    }
}
