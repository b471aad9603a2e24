package co.valmera.app.data.model.chatV2

/** A chat user as a users filter lists them. */
class ChatUser {
    var id: Int = 0
    var name: String? = null
}
