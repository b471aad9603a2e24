package co.valmera.app.ui.antmedia.ui.session.hms

import co.valmera.app.data.model.antmedia.SubmitPollData
import live.hms.video.sdk.HMSSDK

/** Holds the live room's SDK and the local user's mute, chat and poll state between screens. */
object HmsSdkHolder {
    private var sdk: HMSSDK? = null
    private var muted = false
    private var chatDisabled = false
    private var audioMuted = false
    private var videoMuted = false
    private var metadataOwner: Any? = null
    var joinMode = false
    val pollAnswers = ArrayList<SubmitPollData>()

    fun getSdk() = sdk

    fun setSdk(hmsSdk: HMSSDK?) {
        sdk = hmsSdk
    }

    fun isMuted() = muted

    fun setMuted(mute: Boolean) {
        muted = mute
    }

    fun isChatDisabled() = chatDisabled

    fun setChatDisabled(disabled: Boolean) {
        chatDisabled = disabled
    }

    /** The tutor's state as the room's metadata tells it. */
    fun updateMetadata(audioMuted: Boolean, videoMuted: Boolean, chatDisabled: Boolean, owner: Any?) {
        this.audioMuted = audioMuted
        this.videoMuted = videoMuted
        this.chatDisabled = chatDisabled
        metadataOwner = owner
    }

    fun setLocalAudioEnabled(enabled: Boolean) = muteLocalAudio(!enabled)

    fun setLocalVideoEnabled(enabled: Boolean) = muteLocalVideo(!enabled)

    fun setAudioEnabled(enabled: Boolean) = muteLocalAudio(!enabled)

    fun setVideoEnabled(enabled: Boolean) = muteLocalVideo(!enabled)

    fun muteLocalAudio(mute: Boolean) {
        audioMuted = mute
        sdk?.getLocalPeer()?.audioTrack?.setMute(mute)
    }

    fun muteLocalVideo(mute: Boolean) {
        videoMuted = mute
        sdk?.getLocalPeer()?.videoTrack?.setMute(mute)
    }

    fun storePollAnswer(answer: SubmitPollData) {
        pollAnswers.removeAll { it.pollId == answer.pollId }
        pollAnswers.add(answer)
    }

    /** Forgets the room's SDK after it ends; flags stay for a rejoin. */
    fun reset() {
        sdk = null
    }

    /** Forgets everything at the end of the session. */
    fun release() {
        sdk = null; muted = false; chatDisabled = false; audioMuted = false; videoMuted = false
        metadataOwner = null; joinMode = false; pollAnswers.clear()
    }
}
