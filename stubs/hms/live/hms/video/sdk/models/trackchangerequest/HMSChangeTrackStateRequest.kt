// Stand-in for the 100ms live-video SDK (see live/hms/video/sdk/HMSSDK.kt): a mute request.
package live.hms.video.sdk.models.trackchangerequest

import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.models.HMSPeer

class HMSChangeTrackStateRequest(val track: HMSTrack, val requestedBy: HMSPeer?, val mute: Boolean)
