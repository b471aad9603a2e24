/*
 * Shows a progress dialog that the back key cannot dismiss, uploads each path in order on a
 * background thread with blocking calls, and posts the collected attachments to the callback on
 * the main thread. The cancelled flag is shared between the Cancel button on the main thread and
 * the worker thread, so it is volatile. Once it is set, the worker stops before the next file and
 * the result is never delivered.
 */
package co.valmera.app.ui.common.upload

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import co.valmera.app.R
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.network.services.FileService
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

/**
 * Uploads local files one after another behind a progress dialog that can be cancelled. When
 * done, the callback gets one attachment per path: its [Attachment.localPath], and the served
 * [Attachment.url] with isUploaded 1, or isUploaded 2 where that file failed.
 */
class AttachmentUploadTask(
    private val activity: Activity,
    private val paths: ArrayList<String>,
    private val dataManager: DataManager,
    private val callback: UploadCallback
) {

    interface UploadCallback {
        fun onComplete(attachmentsArray: ArrayList<Attachment>)
        fun onCancel()
    }

    @Volatile
    private var cancelled = false
    private val mainHandler = Handler(Looper.getMainLooper())

    @Suppress("DEPRECATION")
    fun show() {
        val dialog = ProgressDialog(activity).apply {
            setMessage(activity.getString(R.string.loading))
            setCancelable(false)
            // Cancel reports onCancel at once; a file already being uploaded still finishes on the
            // worker.
            setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel)) { _, _ ->
                cancelled = true
                callback.onCancel()
            }
            show()
        }
        Thread {
            val results = ArrayList<Attachment>()
            for (path in paths) {
                if (cancelled) return@Thread
                results.add(upload(path))
            }
            mainHandler.post {
                // Checked again because Cancel may be pressed after the last upload but before
                // this posted block runs.
                if (cancelled) return@post
                dialog.dismiss()
                callback.onComplete(results)
            }
        }.start()
    }

    private fun upload(path: String): Attachment {
        val file = File(path)
        val attachment = Attachment().apply {
            localPath = path
            fileName = file.name
            name = file.name
        }
        try {
            val uploaded = dataManager.getService(FileService::class.java)
                .upload(file.name, file.asRequestBody("application/octet-stream".toMediaType())).blockingFirst()
            attachment.url = uploaded.url
            attachment.isUploaded = 1
        } catch (e: Exception) {
            attachment.isUploaded = 2
        }
        return attachment
    }
}
