package co.valmera.app.data.model.videostore.content

import co.valmera.app.data.model.videostore.course.Label
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One content of a course (a video, a document or a test) as the backend sends it, with its
 * access limits: views, duration, sampling (preview) and attempts.
 */
class ContentBaseModel : Serializable {
    var id: Int = -1
    var courseId: Int = -1
    var name: String? = null
    var url: String? = null
    var type: Int? = null
    var lastSeek: Long? = null
    var watermarkUrl: String? = null
    var videoMaxCount: Int? = null
    var videoMaxDuration: Long? = null
    /** Watch time left (ms) under videoMaxDuration. */
    var videoDurationAvailable: Long? = null
    /** 1: the url is a hosted video whose playable address the server gives. */
    var host: Int? = null
    var sourceType: Int? = null
    var testId: String? = null
    var numberOfAttemptsRemaining: Int = 0
    var typeOfTest: Int? = null
    var emblem: Label? = null
    var samplingDuration: Long = 0
    var isTestNative: Int? = null
    var cmsAccessToken: String? = null
    var testUrl: String? = null
    var securedDownloads: Int? = null
    var status: Int = 0
    var isAllowOutSideAppPdfDownload: Int? = null

    @SerializedName("isSamplingEnabled")
    private var samplingEnabled: Int? = null

    fun isSamplingEnabled(): Int? = samplingEnabled
}
