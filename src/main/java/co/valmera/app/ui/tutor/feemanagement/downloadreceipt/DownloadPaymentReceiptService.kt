/*
 * Each start command reads a URL from the intent and downloads it on a new thread with the stored
 * access token. It saves the file under the app's external downloads folder and posts one
 * notification saying whether a file was saved. Each start stops itself by its own startId, so the
 * service ends once the last pending download is done.
 */
package co.valmera.app.ui.tutor.feemanagement.downloadreceipt

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.IBinder
import androidx.core.app.NotificationCompat
import co.valmera.app.R
import co.valmera.app.utils.prefs.PrefsHelper
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/**
 * Downloads a payment receipt (the URL under "param_download_url" in the "param_bundle" extra) into
 * the app's downloads folder, and tells the user in a notification.
 */
class DownloadPaymentReceiptService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val url = intent?.getBundleExtra("param_bundle")?.getString("param_download_url")
        // With no URL there is nothing to fetch, so this start is stopped at once.
        if (url == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        Thread {
            // Any exception in the download gives a null file, which notify reports as a failure.
            val file = try {
                download(url)
            } catch (e: Exception) {
                null
            }
            notify(file)
            stopSelf(startId)
        }.start()
        return START_NOT_STICKY
    }

    private fun download(url: String): File? {
        val request = Request.Builder().url(url).header("Authorization", PrefsHelper(this).accessToken ?: "").build()
        // A non-success status saves nothing and returns null; use closes the response on every
        // path.
        OkHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val dir = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "receipts").apply { mkdirs() }
            // The name comes from the URL's last path segment: .../receipts/842/ gives
            // receipt_842.txt.
            val file = File(dir, "receipt_" + url.trimEnd('/').substringAfterLast('/') + ".txt")
            file.writeBytes(response.body!!.bytes())
            return file
        }
    }

    private fun notify(file: File?) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.download_receipt), NotificationManager.IMPORTANCE_DEFAULT))
        // The same notification id is reused, so a later download replaces the earlier
        // notification.
        manager.notify(NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(getString(if (file != null) R.string.receipt_downloaded else R.string.receipt_download_failed))
            .setContentText(file?.name)
            .build())
    }

    companion object {
        private const val CHANNEL = "receipts"
        private const val NOTIFICATION_ID = 6901
    }
}
