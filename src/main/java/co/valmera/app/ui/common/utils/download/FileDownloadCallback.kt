package co.valmera.app.ui.common.utils.download

/** A file download's progress and end, by the downloaded item's id ([lessonId]). */
interface FileDownloadCallback {
    fun onSuccess(percent: Int, lessonId: String, filePath: String?)
    fun onError(percent: Int, lessonId: String, message: String?)
    fun onProgress(percent: Int, lessonId: String, fileSize: Long, position: Long, progress: Int)
    fun onFailed(percent: Int, lessonId: String, message: String?)
}
