// Stand-in for the 100ms live-video SDK (see live/hms/video/sdk/HMSSDK.kt): track settings.
package live.hms.video.media.settings

class HMSAudioTrackSettings(val useHardwareAcousticEchoCanceler: Boolean) {
    class Builder {
        private var aec = false
        /**
         * Only stored; nothing applies it to capture, unlike the SDK.
         */
        fun setUseHardwareAcousticEchoCanceler(on: Boolean) = apply { aec = on }
        fun build() = HMSAudioTrackSettings(aec)
    }
}

class HMSTrackSettings(val audioSettings: HMSAudioTrackSettings?) {
    class Builder {
        private var audio: HMSAudioTrackSettings? = null
        fun audio(settings: HMSAudioTrackSettings) = apply { audio = settings }
        fun build() = HMSTrackSettings(audio)
    }
}
