package co.valmera.app.data.model.antmedia.getExistingSession

import com.google.gson.annotations.SerializedName

/** The server's answer for a live session that already exists. */
class GetExistingSessionResponseModel(@SerializedName("data") private val data: ExistingData) {
    fun getExistingData() = data
}

/** A live session's settings. */
class ExistingData(
    val id: Int = 0,
    val title: String = "",
    val batchCode: String = "",
    val type: Int = 0,
    val expectedDuration: Long = 0,
    val isWeb: Int = 0,
    val isSchedule: Int = 0,
    val isLocalLogEnabled: Boolean = false,
    val streamKey: String? = null,
    val expectedStudents: Int = 0,
    val scheduleTime: Long? = null,
    val courses: List<SessionCourse>? = null,
    val showVideoOnWeb: Int = 0,
    val entityId: Int = -1
)

/** A course a multi-course session is for. */
class SessionCourse(val name: String? = null, val id: Int? = null, val subscribers: Int? = null)
