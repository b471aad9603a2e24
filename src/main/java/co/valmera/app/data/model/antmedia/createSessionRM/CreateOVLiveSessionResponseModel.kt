package co.valmera.app.data.model.antmedia.createSessionRM

/** The server's answer when a student opens a live session. */
class CreateOVLiveSessionResponseModel(val data: CreateData? = null)

/** The session a student joined. */
class CreateData(val id: Int = 0, val title: String = "", val streamKey: String? = null)
