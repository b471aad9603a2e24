/*
 * Keeps a capture flag for the screen share: any start command sets it, except one with the "STOP"
 * action, which clears it and stops the service. Bound clients reach the flag through
 * LocalBinder.getService(). START_NOT_STICKY means the system does not restart it after killing
 * it.
 */
package co.valmera.app.ui.antmedia.ui.session.screensharing

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/** The foreground service a screen share runs in; the "STOP" action ends it. */
class ScreenCaptureService : Service() {
    var isCapturing = false
        private set

    inner class LocalBinder : Binder() {
        fun getService() = this@ScreenCaptureService
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "STOP") {
            isCapturing = false
            stopSelf()
        } else {
            isCapturing = true
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder = LocalBinder()
}
