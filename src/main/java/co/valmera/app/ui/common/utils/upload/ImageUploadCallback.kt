package co.valmera.app.ui.common.utils.upload

import co.valmera.app.data.model.notices.history.Attachment

/** Told how an upload goes; every call comes on the main thread. */
interface ImageUploadCallback {
    fun onProgress(percent: Long)
    fun onSuccess(attachment: Attachment)
    fun onError(e: Exception)
}
