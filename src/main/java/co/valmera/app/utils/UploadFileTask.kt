package co.valmera.app.utils

import android.os.Handler
import android.os.Looper
import co.valmera.app.data.DataManager
import co.valmera.app.data.network.services.StoreService
import co.valmera.app.ui.common.utils.upload.UploadListener
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Uploads one file to the server off the main thread; success arrives on the main thread,
 * failure on the upload's thread.
 */
class UploadFileTask(private val file: File, private val dataManager: DataManager) {

    private var listener: UploadListener? = null

    fun setListener(listener: UploadListener) {
        this.listener = listener
    }

    fun execute() {
        Executors.newSingleThreadExecutor().execute {
            try {
                val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("application/octet-stream".toMediaTypeOrNull()))
                val response = dataManager.getService(StoreService::class.java).upload(part).execute()
                val attachment = response.body()?.data
                if (!response.isSuccessful || attachment == null) throw IOException("Upload failed: ${response.code()}")
                listener?.onProgress(file.length())
                Handler(Looper.getMainLooper()).post { listener?.onUploadSuccess(attachment) }
            } catch (e: Exception) {
                listener?.onUploadFailure(e)
            }
        }
    }
}
