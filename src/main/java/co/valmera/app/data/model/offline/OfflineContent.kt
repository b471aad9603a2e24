package co.valmera.app.data.model.offline

import com.google.android.exoplayer2.offline.Download

/**
 * A stored record of downloaded content (a video or a document) of a course. A video's [status]
 * is its download's state (ExoPlayer's Download.STATE_*), taken from the download index.
 */
class OfflineContent {
    var id: String = ""
    var courseId: Int? = null
    var courseName: String? = null
    var name: String? = null
    var description: String? = null
    /** The content type (AppConstants.ContentType value as text): "1" video, "2" document. */
    var type: String = ""
    var format: String? = null
    var url: String = ""
    var host: String = "0"
    var filePath: String? = null
    var status: Int = 0

    fun setDownload(download: Download) {
        status = download.state
    }
}
