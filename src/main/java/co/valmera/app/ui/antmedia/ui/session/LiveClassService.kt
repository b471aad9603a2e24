package co.valmera.app.ui.antmedia.ui.session

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/** Keeps a live class running while its screen is in the background; "STOP" ends it. */
class LiveClassService : Service() {
    private var action: String? = null

    inner class LocalBinder : Binder() {
        fun getService() = this@LiveClassService
    }

    fun getServiceAction() = action

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        action = intent?.action
        if (action == ACTION_STOP) stopSelf()
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder = LocalBinder()

    companion object {
        const val ACTION_STOP = "STOP"
    }
}
