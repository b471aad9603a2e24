// Stand-in for the 100ms live-video SDK (see live/hms/video/sdk/HMSSDK.kt): audio and video tracks.
package live.hms.video.media.tracks

import live.hms.video.sdk.HMSActionResultListener
import org.webrtc.VideoSink

open class HMSTrack(val trackId: String, val source: String) {
    var isMute = false
        private set

    fun setMute(mute: Boolean) {
        isMute = mute
    }
}

class HMSAudioTrack(trackId: String, source: String) : HMSTrack(trackId, source)

class HMSVideoTrack(trackId: String, source: String) : HMSTrack(trackId, source) {
    val sinks = ArrayList<VideoSink>()
    var frontCamera = true
        private set

    fun addSink(sink: VideoSink) {
        if (!sinks.contains(sink)) sinks.add(sink)
    }

    fun removeSink(sink: VideoSink) {
        sinks.remove(sink)
    }

    /**
     * Only flips a flag and succeeds; no camera switches, unlike the SDK.
     */
    fun switchCamera(listener: HMSActionResultListener) {
        frontCamera = !frontCamera
        listener.onSuccess()
    }
}
