/*
 * Runs one upload on a new single-thread executor and blocks on the file service's first emission.
 * Once it returns, progress is reported with the file's byte length on that thread and success is
 * posted to the main thread. An exception is reported on the executor's thread.
 */
package co.valmera.app.utils

import android.os.Handler
import android.os.Looper
import co.valmera.app.data.DataManager
import co.valmera.app.data.network.services.FileService
import co.valmera.app.ui.common.utils.upload.UploadListener
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.util.concurrent.Executors

/**
 * Uploads one file to the server off the main thread; success arrives on the main thread,
 * failure on the upload's thread.
 */
class UploadFileTask(private val file: File, private val dataManager: DataManager) {

    /**
     * Null until setListener; while it is null, every report is skipped.
     */
    private var listener: UploadListener? = null

    fun setListener(listener: UploadListener) {
        this.listener = listener
    }

    fun execute() {
        Executors.newSingleThreadExecutor().execute {
            try {
                val attachment = dataManager.getService(FileService::class.java)
                    .upload(file.name, file.asRequestBody("application/octet-stream".toMediaTypeOrNull())).blockingFirst()
                listener?.onProgress(file.length())
                Handler(Looper.getMainLooper()).post { listener?.onUploadSuccess(attachment) }
            } catch (e: Exception) {
                listener?.onUploadFailure(e)
            }
        }
    }
}
