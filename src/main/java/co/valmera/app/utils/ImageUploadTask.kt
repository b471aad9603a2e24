/*
 * Uploads a file on a new thread and reports to the callback on the main thread: progress 0 before
 * the blocking upload, then progress 100 and success with the service's result, or onError for any
 * exception.
 */
package co.valmera.app.utils

import android.os.Handler
import android.os.Looper
import co.valmera.app.data.DataManager
import co.valmera.app.data.network.services.FileService
import co.valmera.app.ui.common.utils.upload.ImageUploadCallback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.io.FileNotFoundException

/**
 * Uploads one picture to the backend on a background thread and tells the callback, on the main
 * thread, the uploaded file's URL or the error.
 */
class ImageUploadTask(private val file: File?, private val dataManager: DataManager) {

    /**
     * Read only when each posted report runs; while it is null, reports are dropped.
     */
    private var callback: ImageUploadCallback? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setUploadCallback(callback: ImageUploadCallback) {
        this.callback = callback
    }

    fun execute() {
        Thread {
            try {
                // A null or missing file throws FileNotFoundException, which the catch below
                // reports as onError.
                val source = file?.takeIf { it.exists() } ?: throw FileNotFoundException(file?.path ?: "no file")
                mainHandler.post { callback?.onProgress(0) }
                // blockingFirst holds this thread until the service emits; an error it throws goes
                // to the catch.
                val attachment = dataManager.getService(FileService::class.java)
                    .upload(source.name, source.asRequestBody("application/octet-stream".toMediaType())).blockingFirst()
                mainHandler.post {
                    callback?.onProgress(100)
                    callback?.onSuccess(attachment)
                }
            } catch (e: Exception) {
                mainHandler.post { callback?.onError(e) }
            }
        }.start()
    }
}
