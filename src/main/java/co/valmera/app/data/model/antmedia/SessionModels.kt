package co.valmera.app.data.model.antmedia

import live.hms.video.sdk.models.HMSPeer
import co.valmera.app.data.model.hms.HmsStudentMetaData

/** A participant entering or leaving the room, as kept in the participants list. */
class Events(
    val connectionID: String,
    val uniqueID: String,
    val streamId: String,
    val status: Int,
    val isTutor: Boolean,
    val eventType: Int,
    val name: String,
    val extra: String
)

/** A peer that joined the room. */
class JoinSession(
    val peerId: String,
    val isTutor: Boolean,
    val cid: String,
    val name: String,
    val streamId: String,
    val status: String,
    val extra: String,
    val customerUserId: String
)

/** One row of the participants list. */
class RoomParticipants(
    var name: String?,
    var streamId: String?,
    val icon: Int,
    var isAudioMuted: Boolean,
    var isVideoMuted: Boolean,
    var status: Int,
    var layoutMode: Int,
    var loginId: String?,
    var connectionID: String?,
    var isHandRaised: Boolean,
    var hmsPeer: HMSPeer?,
    var studentMetaData: HmsStudentMetaData?
) {
    var uniqueID: String? = null
    var hmsUniqueID: String? = null
}

/** A chat line shown in the live chat. */
class Messages(val name: String?, val message: String?, val time: String, val type: Int, val userId: String, val isMine: Boolean)

/** A chat message as the room broadcasts it. */
class SendNewMessage(val user: User, val message: String) {
    class User(val name: String, val id: Any)
}

/** The tutor's answer to a hand raise, as the room broadcasts it. */
class HandraiseMessage(val userId: String? = null)
