package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.createSessionRM.CreateOVLiveSessionResponseModel
import co.valmera.app.data.model.antmedia.models.getExistingSession.GetExistingSessionResponseModel
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import co.valmera.app.data.d.n.EventTracker
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.a.a.StartSessionEvent
import co.valmera.app.ui.a.c.a.d.ChatFragmentFactory
import co.valmera.app.ui.a.c.a.d.ControlsFragmentFactory
import co.valmera.app.ui.a.c.a.d.OverlayFragmentFactory
import co.valmera.app.ui.a.c.a.d.ParticipantFragmentFactory
import co.valmera.app.ui.a.c.a.e.HmsSdkHolder
import co.valmera.app.ui.a.c.a.g.SessionHelper
import co.valmera.app.ui.a.c.a.h.LiveSessionViewModel
import co.valmera.app.ui.common.q0.ViewUtils
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import live.hms.video.media.settings.HMSAudioTrackSettings
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import java.util.HashMap

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener, f.j.b_2 {

    companion object {
        private const val TAG = "@@LiveSessionActivity"
    }

    private var isSessionActive = false

    private var isPlaybackStarted = false

    private var isReconnecting = false

    private var startTime: Long = 0

    private var lastUpdateTime: Long = 0

    private var existingSessionId: String? = null

    private var showcaseHelper: m.a.a.a? = null

    private var infoTextView: TextView? = null

    private var infoLayout: LinearLayout? = null

    private var isChatOpen = false

    private var isFullScreen = false

    private var hlsStreamUrl: String? = null

    private var binding: LiveSessionBinding? = null

    lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var isVideoMuted = false

    private var isAudioMuted = false

    private var selectedPosition = -1

    private var liveSessionId = -1

    private var retryDelay = 7000L

    private var agoraFlag: Int? = -1

    private var layoutMode = 1

    /**
     * Built once when the activity object is created, so the echo-canceller flag is read only at
     * that moment. Every SDK built in onJoinHmsSessionResponse reuses these settings.
     */
    private val trackSettings: HMSTrackSettings = HMSTrackSettings.Builder()
            .audio(
                    // hardware acoustic echo cancellation, toggled by the flag
                    HMSAudioTrackSettings.Builder()
                            .setUseHardwareAcousticEchoCanceler(useHardwareEchoCanceler)
                            .build()
            )
            .build()

    private fun refreshSessionInfo() {
        setAnalyticsLabel(mLiveSessionViewModel.getTitle())
        binding?.networkBinding?.titleText?.text = mLiveSessionViewModel.getTitle()
        mLiveSessionViewModel.clearPendingState()
        // The HMS join runs only while the tutor has not joined yet.
        if (!mLiveSessionViewModel.hasTutorJoined()) {
            joinHMSSession()
        }
    }

    private fun onExistingSessionResponse(it: GetExistingSessionResponseModel) {
        applyExistingSessionData(it.getExistingData())
        if (!mLiveSessionViewModel.hasTutorJoined()) {
            joinHMSSession()
        }
    }

    private fun onCreateSessionResponse(it: CreateOVLiveSessionResponseModel) {
        // When called off the main thread, refreshSessionInfo is queued and may run after
        // setParticipantsViews.
        runOnUiThread { refreshSessionInfo() }
        setParticipantsViews()
    }

    private fun onJoinHmsSessionResponse(it: JoinHMSSessionResponseModel) {
        hlsStreamUrl = it.getData().getHlsUrl()
        Logger.debug(TAG, "joinHMSSession: response received: url: $hlsStreamUrl")
        if (getTutorMode()) {
            runDelayed({
                setStatusText(getString(R.string.joining_the_live_session))
                showStatusLayout()
            }, 0L)
        }
        mLiveSessionViewModel.setStreamKey(it.getData().getStreamKey())
        mLiveSessionViewModel.setToken(it.getData().getToken())
        mLiveSessionViewModel.setMeetingUrl(it.getData().getMeetingUrl())
        mLiveSessionViewModel.setRejoinDelay(it.getData().getRejoinDelay())
        // Each join response builds a new SDK and replaces whatever instance HmsSdkHolder held
        // before.
        HmsSdkHolder.sdk = HMSSDK.Builder(this).setTrackSettings(trackSettings).build()
        var hmsMetaData: HMSMetaData? = null
        if (getTutorMode()) {
            val audioNudge = if (isAudioMuted) "TUTOR_MIC_MUTED" else "TUTOR_MIC_UNMUTED"
            val videoNudge = if (isVideoMuted) "TUTOR_VIDEO_DISABLED" else "TUTOR_VIDEO_ENABLED"
            val chatState = if (HmsSdkHolder.isChatEnabled()) "CHAT_DISABLED" else "CHAT_ENABLED"
            HmsSdkHolder.updateMetadata(isAudioMuted, isVideoMuted, HmsSdkHolder.isChatEnabled(), dataManager.isTutor())
            hmsMetaData = HMSMetaData(chatState, null, audioNudge, null, null, null, videoNudge)
            // The tutor calls the start-session API only when the response carries a non-empty HLS
            // URL. Without one, the SDK join below still happens.
            if (ViewUtils.isNotEmpty(hlsStreamUrl)) {
                GlobalScope.launch(Dispatchers.Main) {
                    setStatusText(getString(R.string.starting_the_live_session))
                }
                Logger.debug(TAG, "joinHMSSession: hitting start session api")
                mLiveSessionViewModel.startSession(liveSessionId, existingSessionId, agoraFlag)
            }
        } else {
            postStatusText(getString(R.string.starting_the_live_session))
            // Viewers start HLS playback only when a URL came back. Otherwise the status text
            // stays up while the SDK join proceeds.
            if (ViewUtils.isNotEmpty(hlsStreamUrl)) {
                startPlayback(hlsStreamUrl!!)
            }
        }
        Logger.debug(TAG, "joinHMSSession: token: ${it.getData().getToken()}")
        // Only tutor mode fills hmsMetaData, so other users join with the user id and token alone.
        // The metadata is the Gson JSON of the mic, video and chat nudges built above.
        val hmsConfig = if (hmsMetaData != null) HMSConfig(dataManager.getUserId().toString(), it.getData().getToken(), Gson().toJson(hmsMetaData)) else HMSConfig(dataManager.getUserId().toString(), it.getData().getToken())
        HmsSdkHolder.sdk?.join(hmsConfig, this)
        val allowHandraise = it.getData().getAllowHandraise()
        mLiveSessionViewModel.setHandRaiseAllowed(allowHandraise)
        // The hand-raise default is set from the response only when existingSessionId is exactly
        // the string "0". Otherwise only the allowed flag above is updated.
        if (existingSessionId == "0") mLiveSessionViewModel.setHandRaiseDefault(allowHandraise)
        updateHandRaisedIcon()
    }

    private fun dismissSnackbar() {
        // dismiss is called only on a snackbar that exists and is currently shown.
        if (snackbar != null && snackbar!!.isShown) {
            snackbar?.dismiss()
        }
    }
    private var snackbar: Snackbar? = null

    fun disposeHlsView() {
        Logger.debug(TAG, "disposeHlsView")
        // The player is released before the views are hidden, both inside the same lifecycle-bound
        // coroutine.
        lifecycleScope.launch {
            releasePlayer()
            runDelayed(HideViewsAction(this@LiveSessionActivity), 0L)
        }
    }

    fun disposeWebRtcView() {
        Logger.debug(TAG, "disposeWebRtcView: ")
        // Sinks are detached from both tracks before the renderer is released. If the renderer
        // binding is null, nothing is released or flagged inactive, but the layout below is still
        // rebuilt.
        binding?.webRtcRenderer?.let {
            mLiveSessionViewModel.getLocalVideoTrack()?.removeSink(it)
            mLiveSessionViewModel.getRemoteVideoTrack()?.removeSink(it)
            mLiveSessionViewModel.setLocalSurface(null)
            mLiveSessionViewModel.setRemoteSurface(null)
            it.release()
            mLiveSessionViewModel.setWebRtcActive(false)
        }
        runDelayed({
            setUi(true)
            binding?.hlsPlayerView?.let { ViewUtils.hide(it) }
            binding?.webRtcRenderer?.let { ViewUtils.show(it) }
            refreshLayout()
            setUi(false)
        }, 0L)
    }

    fun loadFragment(containerId: Int, type: Int, selectedTab: Int, animate: Boolean) {
        Logger.debug(TAG, "loadFragment: ")
        var fragment: Fragment? = null
        when (type) {
            0 -> {
                fragment = ControlsFragmentFactory.create()
                // Loading the controls fragment also resets the shared SessionHelper state.
                SessionHelper.getInstance().reset()
            }
            1 -> {
                fragment = OverlayFragmentFactory.create()
            }
            2 -> {
                val isMuted = mLiveSessionViewModel.getMuteState().isAudioMuted()
                val isVideoEnabled = mLiveSessionViewModel.getMuteState().isVideoMuted()
                val isChatVisible = mLiveSessionViewModel.isTutorOnline()
                val onlyAnnouncements = false
                val tutorAbsent = !mLiveSessionViewModel.hasTutorJoined()
                val isTutor = dataManager.isTutor()
                fragment = ChatFragmentFactory.create(isMuted, isVideoEnabled, isChatVisible, onlyAnnouncements, tutorAbsent, isTutor)
            }
            11 -> {
                fragment = ParticipantFragmentFactory.create(selectedTab, layoutMode)
            }
        }

        val transaction = supportFragmentManager.beginTransaction()
        if (animate) {
            transaction.setCustomAnimations(R.anim.anim_enter_from_right, R.anim.anim_exit_to_left, R.anim.anim_enter_from_left, R.anim.anim_exit_to_right)
        }

        // the fragment type doubles as the transaction tag
        transaction.replace(containerId, fragment!!, type.toString())

        // Only the participant fragment is added to the back stack, so Back returns from it. Every
        // other type replaces the container with no history.
        if (type == 11) {
            transaction.addToBackStack(null)
        }
        transaction.commit()
    }

    /**
     * Sends an analytics event for the live class screen; failures are only logged.
     */
    fun trackEvent(eventName: String, sessionId: String, batchId: String) {
        // Any exception while building or sending the event is logged and swallowed.
        try {
            val params = HashMap<String, Any>()
            params["screen_name"] = "live_class_screen"
            params["session_id"] = sessionId
            params["batch_code"] = batchId
            // tutor_id is sent only when the tutor id is not -1.
            if (mLiveSessionViewModel.getTutorInfo().getId() != -1) {
                params["tutor_id"] = mLiveSessionViewModel.getTutorInfo().getId()
            }
            EventTracker.AnalyticsTracker.track(eventName, params, this)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    fun startPlayback(streamUrl: String) {
        Logger.debug(TAG, "startPlayback: exoPlayerURL: $streamUrl")
        // Runs on the main thread in lifecycleScope, so it is cancelled with the activity.
        // exoPlayerUrl must be set before initializePlayer reads it. StartSessionEvent is posted
        // only after the controls and status views are hidden.
        lifecycleScope.launch(Dispatchers.Main) {
            exoPlayerUrl = streamUrl
            isPlaybackStarted = true
            initializePlayer()
            preparePlayback()
            binding?.bottomControls?.visibility = View.GONE
            binding?.statusView?.visibility = View.GONE
            SessionHelper.getInstance().getEventBus().post(StartSessionEvent())
        }
    }

}
