/*
 * Runs in the foreground just long enough to send one referrer string to the login service, then
 * stops itself. Each start command posts its notification first and checks the action and extra.
 * It then either stops at once or stops when the request succeeds or fails, with failures logged.
 */
package co.valmera.app.ui.common.splash.updateUtm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.network.services.LoginService
import co.valmera.app.utils.ErrorLogger
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * A foreground service that sends the install referrer ([ACTION_SAVE_UTM], [PARAM_UTM_DATA]) to
 * the backend, then stops.
 */
class UtmUpdateService : Service() {

    private val disposables = CompositeDisposable()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs before any check, so the foreground notification is up even for a start that stops
        // at once.
        startForeground(NOTIFICATION_ID, notification())
        val referrer = intent?.getStringExtra(PARAM_UTM_DATA)
        if (intent?.action != ACTION_SAVE_UTM || referrer == null) {
            // stopSelf with this startId stops the service only if no later start command has
            // arrived, so one bad intent does not cut short another start's upload.
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val dataManager = (application as ValmeraApplication).appComponent.dataManager()
        disposables.add(dataManager.getService(LoginService::class.java).saveUtm(referrer)
            .subscribeOn(Schedulers.io())
            .subscribe({ stopSelf(startId) }, { ErrorLogger.logException(it); stopSelf(startId) }))
        return START_NOT_STICKY
    }

    private fun notification() = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setContentTitle(getString(R.string.app_name))
        .build().also {
            // Notification channels exist only from Android O. The channel is created before
            // startForeground receives the notification, and creating it again on later starts
            // keeps the same channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN))
            }
        }

    /**
     * Disposes an upload still in flight if the service is destroyed first.
     */
    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        const val ACTION_SAVE_UTM = "ACTION_SAVE_UTM"
        const val PARAM_UTM_DATA = "PARAM_UTM_DATA"
        private const val CHANNEL_ID = "utm"
        private const val NOTIFICATION_ID = 7001
    }
}
