/*
 * Runs as a one-off WorkManager job that fetches a URL over HTTP and writes the body to a file
 * obtained from StorageHelper, then reports the file's path as output data. enqueue builds the
 * request from the URL and the name, and it returns the WorkManager together with the request so
 * that the caller can follow the work.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import android.content.Context
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import co.valmera.app.utils.StorageHelper
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads a file of a course (its URL and name in the input) into the app's downloads folder.
 */
class FileDownloadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val url = inputData.getString(KEY_URL) ?: return Result.failure()
        // A blank or missing name falls back to the URL's last path segment, so a URL ending in
        // /files/notes.pdf is saved as notes.pdf.
        val name = inputData.getString(KEY_NAME)?.takeIf { it.isNotBlank() } ?: url.substringAfterLast('/')
        val target = StorageHelper.getFile(applicationContext, name) ?: return Result.failure()
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            // Any status outside 200 to 299 fails the work without reading the body.
            if (connection.responseCode !in 200..299) return Result.failure()
            connection.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
            connection.disconnect()
            Result.success(workDataOf(KEY_PATH to target.path))
        } catch (e: Exception) {
            Result.failure()
        }
    }

    companion object {
        private const val KEY_URL = "url"
        private const val KEY_NAME = "name"
        const val KEY_PATH = "path"

        fun enqueue(context: Context, url: String?, name: String?): Pair<WorkManager, WorkRequest> {
            val request = OneTimeWorkRequestBuilder<FileDownloadWorker>()
                .setInputData(workDataOf(KEY_URL to url, KEY_NAME to name)).build()
            val workManager = WorkManager.getInstance(context)
            workManager.enqueue(request)
            return workManager to request
        }
    }
}
