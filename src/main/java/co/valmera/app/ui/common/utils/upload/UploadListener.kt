package co.valmera.app.ui.common.utils.upload

import co.valmera.app.data.model.notices.history.Attachment

/**
 * Hears how a file upload goes.
 */
interface UploadListener {
    fun onProgress(progress: Long)
    fun onUploadSuccess(attachment: Attachment)
    fun onUploadFailure(exception: Exception)
}
