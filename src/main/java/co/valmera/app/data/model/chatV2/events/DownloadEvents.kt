package co.valmera.app.data.model.chatV2.events

/** A download's state changed ([status]: ExoPlayer's Download.STATE_*); [id] is the content's id. */
class DownloadSocketEvent(val id: String?, val status: Int)

/** A download was added or removed: lists of downloads are read again. */
class DownloadUpdateSocketEvent
