package co.valmera.app.data.model.antmedia.createSessionRM

/** The server's answer when a student opens a live session, or when a tutor creates one. */
class CreateOVLiveSessionResponseModel(val data: CreateData? = null)

/** The session a student joined; for a tutor's new session, [session] and [message]. */
class CreateData(
    val id: Int = 0,
    val title: String = "",
    val streamKey: String? = null,
    val session: CreatedSession = CreatedSession(),
    val message: String = ""
)

/** A created session: whether the tutor's credits allowed it, and its id. */
class CreatedSession(
    val isLiveClassEliglible: Int? = null,
    val showRechargeButton: Int? = null,
    val liveSessionId: Int = -1
)
