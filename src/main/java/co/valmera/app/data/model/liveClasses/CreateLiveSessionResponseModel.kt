/*
 * Holds the publish answer as read-only properties with defaults. Every field of Data is nullable,
 * so each caller must handle a missing value.
 */
package co.valmera.app.data.model.liveClasses

/** The server's answer to publishing a live class in the Agora form: the channel to go live on. */
class CreateLiveSessionResponseModel(val message: String = "", val data: Data? = null) {
    /**
     * Flags such as showVideo and lowQuality are kept as nullable Int rather than Boolean, so a
     * caller tests them against numbers and must handle null.
     */
    class Data(
        val isLiveClassEliglible: Int? = null,
        val showRechargeButton: Int? = null,
        val uid: Int? = null,
        val channelName: String? = null,
        val appId: String? = null,
        val agoraId: String? = null,
        val chatId: String? = null,
        val liveSessionId: Int? = null,
        val title: String? = null,
        val tutorName: String? = null,
        val expectedDuration: Long? = null,
        val entityType: Int? = null,
        val entityId: Int? = null,
        val batchCode: String? = null,
        val showVideo: Int? = null,
        val showAspectRatio: Int? = null,
        val showFaceDetection: Int? = null,
        val orientationMode: Int? = null,
        val lowQuality: Int? = null,
        val cameraProfileMobile: Int? = null
    )
}
