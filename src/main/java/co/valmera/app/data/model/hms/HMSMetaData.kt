package co.valmera.app.data.model.hms

import com.google.gson.annotations.SerializedName

/** The tutor's peer metadata in the room: chat, hand raise, mic and video states. */
class HMSMetaData(
    @SerializedName("chatStatus") val chatState: String? = null,
    val isHandraiseEnable: String? = null,
    @SerializedName("micStatus") val micState: String? = null,
    val userName: String? = null,
    val userId: String? = null,
    val role: String? = null,
    @SerializedName("videoStatus") val tutorVideoState: String? = null
) {
    val chatStatus get() = chatState
    val micStatus get() = micState
    val videoStatus get() = tutorVideoState
}

/** A student's peer metadata: the hand-raise state. */
class HmsStudentMetaData(val handraiseStatus: String? = null)
