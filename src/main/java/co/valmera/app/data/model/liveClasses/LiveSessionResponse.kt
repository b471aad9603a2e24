package co.valmera.app.data.model.liveClasses

import co.valmera.app.data.model.antmedia.getExistingSession.SessionCourse

/** A live session's settings, every field optional. */
class LiveSessionResponse(
    val title: String? = null,
    val expectedStudents: Int? = null,
    val scheduleTime: Long? = null,
    val type: Int? = null,
    val courses: List<SessionCourse>? = null,
    val isWeb: Int? = null,
    val showVideoOnWeb: Int? = null,
    val isSchedule: Int? = null,
    val entityId: Int? = null,
    val expectedDuration: Long? = null
)
