// Stand-in for the 100ms live-video SDK (live.100ms:android-sdk), which cannot be had here: the
// members the app calls, with the room, its peers, their tracks and the HLS state kept in this
// process. Remote peers and messages come in through HMSRoomStandIn (the other side of the room).
package live.hms.video.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.tracks.HMSAudioTrack
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.models.*
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.role.HMSRole
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest

interface HMSActionResultListener {
    fun onSuccess()
    fun onError(error: HMSException)
}

interface HMSMessageResultListener {
    fun onSuccess(hmsMessage: HMSMessage)
    fun onError(error: HMSException)
}

interface HMSUpdateListener {
    fun onJoin(room: HMSRoom)
    fun onError(error: HMSException)
    fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer)
    fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom)
    fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer)
    fun onMessageReceived(message: HMSMessage)
    fun onReconnecting(error: HMSException) {}
    fun onReconnected() {}
    fun onRoleChangeRequest(request: HMSRoleChangeRequest)
    fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest) {}
    fun onRemovedFromRoom(notification: HMSRemovedFromRoom) {}
}

/** The SDK: join with a token, then the room's peers, tracks, roles, messages and HLS. */
class HMSSDK private constructor(val context: Context, val trackSettings: HMSTrackSettings?) {

    class Builder(private val context: Context) {
        private var settings: HMSTrackSettings? = null
        fun setTrackSettings(settings: HMSTrackSettings) = apply { this.settings = settings }
        fun build() = HMSSDK(context, settings)
    }

    private val main = Handler(Looper.getMainLooper())
    internal var listener: HMSUpdateListener? = null
    private var joined: HMSRoom? = null

    private var localPeer: HMSLocalPeer? = null

    fun getRoom(): HMSRoom? = joined
    fun getLocalPeer(): HMSLocalPeer? = localPeer
    fun getPeers(): List<HMSPeer> = joined?.peerList ?: emptyList()
    /**
     * A fixed list of three roles, the same for every room; the SDK gives the roles that the
     * room's template defines.
     */
    fun getRoles(): List<HMSRole> = HMSRoomStandIn.roles

    /** The token names the room and the role: "<room>:<role>:<user>" as the backend issues it. */
    fun join(config: HMSConfig, listener: HMSUpdateListener) {
        this.listener = listener
        // No token is checked with any service, unlike the SDK: any token with at least two
        // colon-separated parts joins, and the room is made if it is new.
        val parts = config.authtoken.split(":")
        if (parts.size < 2) {
            main.post { listener.onError(HMSException(401, "Token", "join", "Invalid token", "Invalid token", true)) }
            return
        }
        val room = HMSRoomStandIn.room(parts[0])
        val role = HMSRoomStandIn.role(parts[1])
        val peer = HMSLocalPeer("local-" + config.userName, config.userName, config.userName, role, config.metadata)
        peer.audioTrack = HMSAudioTrack("audio-" + peer.peerID, "regular")
        peer.videoTrack = HMSVideoTrack("video-" + peer.peerID, "regular")
        localPeer = peer
        joined = room
        room.peerList.add(peer)
        HMSRoomStandIn.sdks.add(this)
        // Only the local video track is announced, and remote peers' tracks never are, while the
        // SDK also reports those as TRACK_ADDED.
        main.post {
            listener.onJoin(room)
            listener.onTrackUpdate(HMSTrackUpdate.TRACK_ADDED, peer.videoTrack!!, peer)
            room.peerList.filter { it !== peer }.forEach { listener.onPeerUpdate(HMSPeerUpdate.PEER_JOINED, it) }
        }
    }

    fun leave(listener: HMSActionResultListener? = null) {
        val room = joined
        val peer = localPeer
        if (room != null && peer != null) {
            room.peerList.remove(peer)
            HMSRoomStandIn.sdks.remove(this)
            HMSRoomStandIn.notifyOthers(this) { it.onPeerUpdate(HMSPeerUpdate.PEER_LEFT, peer) }
        }
        joined = null
        this.listener = null
        main.post { listener?.onSuccess() }
    }

    fun endRoom(reason: String, lock: Boolean, listener: HMSActionResultListener) {
        val room = joined ?: return main.post { listener.onError(HMSException(404, "Room", "endRoom", "Not joined", "Not joined", false)) }.let { }
        // The lock is only stored on the room; a later join here is not refused, unlike the SDK's
        // locked room.
        room.locked = lock
        room.hlsStreamingState = HMSHLSStreamingState(false, emptyList())
        HMSRoomStandIn.notifyOthers(this) { it.onRemovedFromRoom(HMSRemovedFromRoom(reason, localPeer, true)) }
        room.peerList.clear()
        joined = null
        main.post { listener.onSuccess() }
    }

    fun startHLSStreaming(config: HMSHLSConfig?, listener: HMSActionResultListener) {
        val room = joined ?: return main.post { listener.onError(HMSException(404, "Room", "startHLS", "Not joined", "Not joined", false)) }.let { }
        val variants = (config?.meetingURLVariants ?: emptyList()).map {
            HMSHLSVariant(HMSRoomStandIn.hlsBase + "/" + room.roomId + "/index.m3u8", it.meetingUrl)
        }
        room.hlsStreamingState = HMSHLSStreamingState(true, variants.ifEmpty {
            listOf(HMSHLSVariant(HMSRoomStandIn.hlsBase + "/" + room.roomId + "/index.m3u8", null))
        }, config?.hlsRecordingConfig)
        main.post {
            listener.onSuccess()
            HMSRoomStandIn.notifyAll(room) { it.onRoomUpdate(HMSRoomUpdate.HLS_STREAMING_STATE_UPDATED, room) }
        }
    }

    fun stopHLSStreaming(config: HMSHLSConfig?, listener: HMSActionResultListener) {
        val room = joined ?: return main.post { listener.onSuccess() }.let { }
        room.hlsStreamingState = HMSHLSStreamingState(false, emptyList())
        main.post {
            listener.onSuccess()
            HMSRoomStandIn.notifyAll(room) { it.onRoomUpdate(HMSRoomUpdate.HLS_STREAMING_STATE_UPDATED, room) }
        }
    }

    fun changeRole(forPeer: HMSPeer, toRole: HMSRole, force: Boolean, listener: HMSActionResultListener) {
        val room = joined
        if (room == null || !room.peerList.contains(forPeer)) {
            main.post { listener.onError(HMSException(404, "Peer", "changeRole", "Peer not in room", "Peer not in room", false)) }
            return
        }
        // force is ignored: the role changes at once, where the SDK, with force false, only sends
        // the peer a role-change request.
        forPeer.hmsRole = toRole
        main.post {
            listener.onSuccess()
            HMSRoomStandIn.notifyAll(room) { it.onPeerUpdate(HMSPeerUpdate.ROLE_CHANGED, forPeer) }
        }
    }

    fun sendBroadcastMessage(message: String, type: String, listener: HMSMessageResultListener) {
        val room = joined
        val msg = HMSMessage(message, type, localPeer ?: HMSRoomStandIn.server)
        if (room == null) {
            main.post { listener.onError(HMSException(404, "Room", "send", "Not joined", "Not joined", false)) }
            return
        }
        room.messages.add(msg)
        main.post {
            listener.onSuccess(msg)
            HMSRoomStandIn.notifyOthers(this) { it.onMessageReceived(msg) }
        }
    }

    fun changeMetadata(metadata: String, listener: HMSActionResultListener) {
        val peer = localPeer ?: return
        peer.metadata = metadata
        main.post {
            listener.onSuccess()
            HMSRoomStandIn.notifyOthers(this) { it.onPeerUpdate(HMSPeerUpdate.METADATA_CHANGED, peer) }
        }
    }

    internal fun post(block: (HMSUpdateListener) -> Unit) {
        val l = listener ?: return
        main.post { block(l) }
    }
}

/** The far side of the room: other peers joining, changing their metadata, sending messages, ending it. */
object HMSRoomStandIn {
    /** The room streams are served by the backend stand-in, at the app's base-URL setting. */
    val hlsBase get() = System.getProperty("valmera.api.url", "http://127.0.0.1:8089/") + "hls"
    internal val rooms = HashMap<String, HMSRoom>()
    internal val sdks = ArrayList<HMSSDK>()
    val roles = listOf(HMSRole("tutor"), HMSRole("student"), HMSRole("studenthandraise"))

    /** The sender of messages that come from the server side. */
    val server: HMSPeer = HMSRemotePeer("server", "server", null, HMSRole("server"), "")

    fun role(name: String) = roles.firstOrNull { it.name == name } ?: HMSRole(name)
    fun room(id: String) = rooms.getOrPut(id) { HMSRoom(id, "room-$id") }

    /** A remote peer joins [roomId]; every joined SDK there hears PEER_JOINED. */
    fun addPeer(roomId: String, peerId: String, name: String, customerUserId: String, role: String, metadata: String = ""): HMSPeer {
        val room = room(roomId)
        val peer = HMSRemotePeer(peerId, name, customerUserId, role(role), metadata)
        room.peerList.add(peer)
        notifyAll(room) { it.onPeerUpdate(HMSPeerUpdate.PEER_JOINED, peer) }
        return peer
    }

    fun updateMetadata(roomId: String, peerId: String, metadata: String) {
        val room = room(roomId)
        val peer = room.peerList.firstOrNull { it.peerID == peerId } ?: return
        peer.metadata = metadata
        notifyAll(room) { it.onPeerUpdate(HMSPeerUpdate.METADATA_CHANGED, peer) }
    }

    fun removePeer(roomId: String, peerId: String) {
        val room = room(roomId)
        val peer = room.peerList.firstOrNull { it.peerID == peerId } ?: return
        room.peerList.remove(peer)
        notifyAll(room) { it.onPeerUpdate(HMSPeerUpdate.PEER_LEFT, peer) }
    }

    /** A message from [sender] (or the server when null) to everyone in the room. */
    fun broadcast(roomId: String, message: String, type: String, sender: HMSPeer = server) {
        val room = room(roomId)
        val msg = HMSMessage(message, type, sender)
        room.messages.add(msg)
        notifyAll(room) { it.onMessageReceived(msg) }
    }

    /** An SDK error, e.g. 4005, delivered to every joined SDK of the room. */
    fun error(roomId: String, error: HMSException) = notifyAll(room(roomId)) { it.onError(error) }

    /** A remote host ends [roomId]: every SDK joined there is removed from it. */
    fun endRoom(roomId: String, reason: String) {
        val room = room(roomId)
        room.hlsStreamingState = HMSHLSStreamingState(false, emptyList())
        notifyAll(room) { it.onRemovedFromRoom(HMSRemovedFromRoom(reason, null, true)) }
    }

    fun reset() {
        rooms.clear(); sdks.clear()
    }

    internal fun notifyAll(room: HMSRoom, block: (HMSUpdateListener) -> Unit) {
        sdks.filter { it.getRoom() === room }.forEach { it.post(block) }
    }

    internal fun notifyOthers(from: HMSSDK, block: (HMSUpdateListener) -> Unit) {
        val room = from.getRoom() ?: return
        sdks.filter { it !== from && it.getRoom() === room }.forEach { it.post(block) }
    }
}
