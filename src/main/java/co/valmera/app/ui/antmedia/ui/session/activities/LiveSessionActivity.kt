package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View.VISIBLE
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.remote.errors.HmsErrorCode
import co.valmera.app.ui.common.extensions.ViewUtils
import co.valmera.app.utils.Logger
import kotlinx.coroutines.delay
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import m.a.a.e.b_2
import org.webrtc.SurfaceViewRenderer

class LiveSessionActivity {

    private suspend fun onErrorCoroutine(error: HMSException, activity: LiveSessionActivity) {
        Logger.logError("@@LiveSessionActivity", "HMS Session Error ${error.message}")
        showHmsError(error, HmsErrorCode.HMS_STANDARD_ERR)
        // Only code 500 gets the ended-session text; every other code gets the connectivity text
        // with the code filled in. It is a var because the student branch for 4005/1003 replaces
        // it.
        var errorMessage = if (error.code != 500) {
            getString(R.string.label_live_session_connectivity_error, error.code.toString())
        } else {
            getString(R.string.label_ended_live_error, error.code.toString())
        }

        when (error.code) {
            500 -> {
                updateRetry(true)
                updateConnectionStatus(false)
                // This suspends, so the ended-session error is posted one second after the retry
                // and status flags change, and only if the calling coroutine is still active then.
                delay(1000)
                mLiveSessionViewModel.postEndedSessionError(errorMessage)
            }
            4005, 1003 -> {
                updateRetry(false)
                // A tutor stays marked as connected and sees the message here. A student is marked
                // disconnected and gets the slow-network text with the code appended, e.g.
                // "...(4005)".
                if (getTutorMode()) {
                    updateConnectionStatus(true)
                    showError(errorMessage)
                } else {
                    updateConnectionStatus(false)
                    errorMessage = getString(R.string.network_slow_error_student)
                    mLiveSessionViewModel.postSessionError("$errorMessage(${error.code})")
                }
            }
            5001 -> {
                updateConnectionStatus(false)
                updateRetry(false)
                showError(errorMessage)
            }
            else -> {
                // Both paths mark the session disconnected with retry off. Only terminal errors
                // reach the view model and run terminal handling.
                if (error.isTerminal) {
                    updateConnectionStatus(false)
                    updateRetry(false)
                    mLiveSessionViewModel.postSessionError(errorMessage)
                    handleTerminalError()
                } else {
                    updateConnectionStatus(false)
                    updateRetry(false)
                    showError(errorMessage)
                }
            }
        }
    }

    private suspend fun showMutedLabelCoroutine(activity: LiveSessionActivity) {
        // The muted label appears 800 ms after the call, and only if the coroutine is not
        // cancelled first.
        delay(800)
        updateMutedVideoViews()
        binding?.tvVideoStatus?.text = getString(R.string.tutor_muted_video)
        binding?.tvVideoStatus?.visibility = VISIBLE
    }

    private fun playerErrorCoroutine(activity: LiveSessionActivity) {
        // Skips to the next item, resets to its default position and prepares again; prepare comes
        // last so it loads the new position.
        simpleExoplayer.next()
        simpleExoplayer.seekToDefaultPosition()
        simpleExoplayer.prepare()
    }

    /**
     * Don't do anything
     */
    object NoOpAction : () -> Unit {
        override fun invoke() {
            // no-op
        }
    }

    class MessageListener : b_2 {
        override fun a(jsonData: String) {
        }

        override fun b(uuid: String) {
        }

    }

    class ChangeRoleListener : HMSActionResultListener {
        override fun onError(error: HMSException) {
            Logger.logDebug("@@LiveSessionActivity", "changeRole to student: onError: " + error.description)
        }

        override fun onSuccess() {
            Logger.logDebug("@@LiveSessionActivity", "changeRole to student: onSuccess:")
        }
    }

    class HideViewsAction(val activity: LiveSessionActivity) : () -> Unit {
        override fun invoke() {
            activity.binding?.playerView?.let { ViewUtils.hide(it) }
            activity.binding?.layoutLiveOverlay?.ivOverlayIcon?.let { ViewUtils.hide(it) }
            activity.binding?.layoutLiveOverlay?.tvOverlayText?.let { ViewUtils.hide(it) }

            activity.resetVideoViews()
        }
    }

    class OptionIndexComparator : Comparator<OptionData> {
        override fun compare(opt1: OptionData, opt2: OptionData): Int {
            // compareValues orders a null index before any non-null one, so options without an
            // index sort first.
            return compareValues(opt1.index?.toInt(), opt2.index?.toInt())
        }
    }



    class TrackUpdateAction(
        private val update: HMSTrackUpdate,
        private val peer: HMSPeer,
        val activity: LiveSessionActivity,
        private val track: HMSTrack
    ) :
        () -> Unit {
        override fun invoke() {
            // Updates other than TRACK_ADDED and TRACK_REMOVED are ignored.
            if (update == HMSTrackUpdate.TRACK_ADDED) {
                Logger.logDebug(
                    "@@LiveSessionActivity",
                    "onTrackUpdate: TRACK_ADDED: peer: " + peer.name + "; role: " + peer.hmsRole.name + "; isLocal: " + peer.isLocal +
                            "; video : " + peer.videoTrack + "; audio : " + peer.audioTrack
                )
                activity.handleTrackAdded()
                // A screen share takes over surfaceViewRenderer; the tutor video sink is removed
                // first so only one track renders there. If the renderer is null, nothing is
                // attached.
                if (track.source == "screen") {
                    Logger.logDebug(
                        "@@LiveSessionActivity",
                        "onTrackUpdate: TRACK_ADDED: source: SCREEN; trackId: " + track.trackId
                    )
                    if (track is HMSVideoTrack) {
                        activity.mLiveSessionViewModel.setScreenShareTrack(track)
                        val binding = activity.binding?.surfaceViewRenderer
                        if (binding != null) {
                            activity.mLiveSessionViewModel.setScreenShareTrack(track)
                            if (activity.mLiveSessionViewModel.getTutorVideoTrack() != null) {
                                activity.mLiveSessionViewModel.getTutorVideoTrack()?.removeSink(binding)
                            }
                            track.addSink(binding)
                        }
                    }
                } else if (peer.hmsRole.name == "tutor"){
                    if (track is HMSVideoTrack) {
                        Logger.logDebug("@@LiveSessionActivity", "onTrackUpdate: studenthandraise; switching to webrtc")
                        activity.mLiveSessionViewModel.setTutorVideoTrack(track)
                        // The tutor's regular video is attached only while no screen share is
                        // active.
                        if (activity.mLiveSessionViewModel.getScreenShareTrack() == null) {
                            if (activity.mLiveSessionViewModel.isTutor()) {
                                activity.resetVideoViews()
                                activity.binding?.surfaceViewRenderer?.let { ViewUtils.show(it) }
                                // The tutor track was just set to this track, so its sink is
                                // removed before it is added again, which keeps the same renderer
                                // from being attached twice.
                                if (activity.mLiveSessionViewModel.getTutorVideoTrack() != null) {
                                    activity.mLiveSessionViewModel.getTutorVideoTrack()
                                        ?.removeSink(activity.findViewById<SurfaceViewRenderer>(R.id.localGLSurfaceView))
                                }
                                track.addSink(activity.findViewById<SurfaceViewRenderer>(R.id.localGLSurfaceView))
                            } else {
                                activity.mLiveSessionViewModel.getScreenShareTrack()
                                    ?.removeSink(activity.findViewById<SurfaceViewRenderer>(R.id.localGLSurfaceView))
                                track.addSink(activity.findViewById<SurfaceViewRenderer>(R.id.localGLSurfaceView))
                            }
                        }
                    }
                }
            } else if (update == HMSTrackUpdate.TRACK_REMOVED) {
                Logger.logDebug(
                    "@@LiveSessionActivity",
                    "onTrackUpdate: TRACK_REMOVED; source: " + track.source + "; id: " + track.trackId
                )
                // When a screen share ends, its sink is detached and cleared, then any tutor video
                // is attached to localGLSurfaceView again.
                if (track.source == "screen") {
                    if (track is HMSVideoTrack) {
                        if (activity.mLiveSessionViewModel.getScreenShareTrack() != null) {
                            activity.mLiveSessionViewModel.getScreenShareTrack()
                                ?.removeSink(activity.findViewById<SurfaceViewRenderer>(R.id.localGLSurfaceView))
                            activity.mLiveSessionViewModel.setScreenShareTrack(null)
                        }
                        activity.mLiveSessionViewModel.getTutorVideoTrack()
                            ?.addSink(activity.findViewById<SurfaceViewRenderer>(R.id.localGLSurfaceView))
                    }
                } else if (track.source == "regular") {
                    // Removing any regular video track clears the stored tutor track, whatever the
                    // peer's role.
                    if (track is HMSVideoTrack) {
                        activity.mLiveSessionViewModel.setTutorVideoTrack(null)
                    }
                }
            }
        }
    }

    class RestartIfIdleAction(val activity: LiveSessionActivity) : () -> Unit {
        override fun invoke() {
            // Reconnection starts only when neither the player has started nor the session is
            // ready.
            if (!activity.isPlayerStarted() && !activity.isSessionReady()) {
                activity.updateReconnecting(true)
                activity.supportStudentReconnection()
            }
        }
    }

    class PlayNextAction(private val activity: LiveSessionActivity) : () -> Unit {
        override fun invoke() {
            // simpleExoplayer is lateinit; this check avoids UninitializedPropertyAccessException
            // before it is created.
            if (activity::simpleExoplayer.isInitialized) {
                activity.simpleExoplayer.next()
                activity.simpleExoplayer.seekToDefaultPosition()
                activity.simpleExoplayer.prepare()
            }
        }
    }
}
