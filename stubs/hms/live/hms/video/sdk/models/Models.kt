// Stand-in for the 100ms live-video SDK (see live/hms/video/sdk/HMSSDK.kt): its model classes.
package live.hms.video.sdk.models

import live.hms.video.media.tracks.HMSAudioTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.models.role.HMSRole

class HMSConfig(val userName: String, val authtoken: String, val metadata: String = "")

open class HMSPeer(
    val peerID: String,
    val name: String,
    val customerUserID: String?,
    var hmsRole: HMSRole,
    var metadata: String,
    val isLocal: Boolean
) {
    open var audioTrack: HMSAudioTrack? = null
    open var videoTrack: HMSVideoTrack? = null
}

class HMSLocalPeer(peerID: String, name: String, customerUserID: String?, role: HMSRole, metadata: String) :
    HMSPeer(peerID, name, customerUserID, role, metadata, true)

class HMSRemotePeer(peerID: String, name: String, customerUserID: String?, role: HMSRole, metadata: String) :
    HMSPeer(peerID, name, customerUserID, role, metadata, false)

class HMSRoom(val roomId: String, val name: String) {
    val peerList = ArrayList<HMSPeer>()
    val messages = ArrayList<HMSMessage>()
    var locked = false
    var hlsStreamingState: HMSHLSStreamingState? = HMSHLSStreamingState(false, emptyList())
}

class HMSHLSStreamingState(val running: Boolean, val variants: List<HMSHLSVariant>?, val recording: HMSHlsRecordingConfig? = null)

class HMSHLSVariant(val hlsStreamUrl: String?, val meetingUrl: String?)

class HMSHLSMeetingURLVariant(val meetingUrl: String, val metadata: String = "")

class HMSHlsRecordingConfig(val singleFilePerLayer: Boolean, val videoOnDemand: Boolean)

class HMSHLSConfig(val meetingURLVariants: List<HMSHLSMeetingURLVariant>? = null, val hlsRecordingConfig: HMSHlsRecordingConfig? = null)

class HMSMessage(val message: String, val type: String, val sender: HMSPeer)

class HMSRemovedFromRoom(val reason: String, val peerWhoRemoved: HMSPeer?, val roomWasEnded: Boolean)

class HMSRoleChangeRequest(val requestedBy: HMSPeer?, val suggestedRole: HMSRole)
