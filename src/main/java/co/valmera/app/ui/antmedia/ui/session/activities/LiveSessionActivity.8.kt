package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.Intent
import android.content.ServiceConnection
import android.media.projection.MediaProjectionManager
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import co.valmera.app.R
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.data.tracking.analytics.AnalyticsTracker
import co.valmera.app.data.tracking.analytics.HmsErrorCode
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.antmedia.ui.session.LiveClassService
import co.valmera.app.ui.antmedia.ui.session.fragments.RoomFragment
import co.valmera.app.ui.antmedia.ui.session.hms.HmsSdkHolder
import co.valmera.app.ui.antmedia.ui.session.screensharing.ScreenCaptureService
import co.valmera.app.ui.antmedia.ui.session.viewmodel.LiveSessionViewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.Logger
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSAudioTrackSettings
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener, f.j.b_2 {

    companion object {

        const val TAG = "@@LiveSessionActivity"
        private const val WINDOW_SLAB_MODE_RESPONSE = 1
    }

    var binding: LiveSessionBinding? = null

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var mCurrentWindowIndex: Int = 0
    var snackbar: Snackbar? = null

    private lateinit var mConnection: ServiceConnection
    private lateinit var mediaProjectionManager: MediaProjectionManager
    private lateinit var mLiveClassServiceConnection: ServiceConnection
    private var mLastPollTime: Long = 0

    lateinit var simpleExoplayer: SimpleExoPlayer
    private var mCounterTimer: CountDownTimer? = null
    var sessionId: Int = -1
    private var liveSessionId: Int = -1
    private var currentStatusMessage: String = ""

    private var agoraFlag: Int? = -1
    /**
     * Built once when the activity is constructed, so the echo-canceller flag keeps the
     * isConnected value read at that moment; later changes to isConnected have no effect on it.
     */
    private val trackSettings = HMSTrackSettings.Builder()
        .audio(
            HMSAudioTrackSettings
                .Builder()
                .setUseHardwareAcousticEchoCanceler(isConnected)
                .build()
        )
        .build()

    private var isTutor: Boolean = false
    var existingSessionId: String? = null
    var classStarted: Boolean = false
    private var antMediaTaskStarted: Boolean = false
    private var actionQueue: m.a.a.a? = null
    private var isEnded = false
    var liveClassService: LiveClassService? = null
    var isHandRaised3: Boolean = false
    var isMuted2 = false
    var isAudioMuted2 = false
    var isVideoMuted2 = false
    var isScreenSharing: Boolean = false
    var isPollActive2: Boolean = false
    private var titleView: TextView? = null

    fun reconnectTutorConnection() {

        Logger.d(TAG, "reconnectTutorConnection: ")
        if (snackbar != null && snackbar!!.K() &&
            currentStatusMessage == getString(R.string.no_internet_error)
        ) {
            snackbar?.w()
        }
        mLiveSessionViewModel.logEvent("i", "reconnectTutorConnection", "called")
        binding?.layoutControls?.let {
            it.ivScreenShare?.setImageDrawable(
                ResourcesCompat.getDrawable(resources, R.drawable.screen_sharing, theme)
            )
        }
        stopScreenCaptureService()
        mLiveSessionViewModel.reconnect()
        // classStarted must be false here, since startAntMediaTask does nothing while it is true.
        existingSessionId = "1"
        classStarted = false
        startAntMediaTask()
    }

    fun startPollTimer(mPollDuration: Long) {

        val TIMER_INTERVAL: Long = 1000
        // onTick shows whole seconds by integer division, e.g. 29500 ms left shows 29.
        mCounterTimer = object : CountDownTimer(mPollDuration, TIMER_INTERVAL) {

            override fun onTick(millisUntilFinished: Long) {
                binding?.layoutPoll?.root?.findViewById<AppCompatTextView>(R.id.timer_tv)?.text = getString(R.string.time_left_poll,
                    millisUntilFinished / TIMER_INTERVAL)
            }

            override fun onFinish() {
                isPollActive2 = false
                // If the timer view is missing, this returns after clearing isPollActive2 but
                // before the result title and isPollFinish2 are set.
                val timerView = binding?.layoutPoll?.root?.findViewById<AppCompatTextView>(R.id.timer_tv) ?: return
                binding?.layoutPoll?.root?.findViewById<AppCompatTextView>(R.id.title_tv)?.text = getString(R.string.poll_result)
                isPollFinish2 = true
                timerView.text = getString(R.string.time_over_poll)
                timerView.setTextColor(ContextCompat.getColor(this@LiveSessionActivity, R.color.color_FF4058))
                binding?.layoutPoll?.root?.findViewById<AppCompatImageView>(R.id.close_iv)?.setImageResource(R.drawable.ic_close)
            }
        }
        // Set before start(), so the flag is already true on the first tick; onFinish clears it.
        isPollActive2 = true
        (mCounterTimer as CountDownTimer).start()
    }

    fun startAntMediaTask() {
        Logger.d(TAG, "doAntMediaTask: ")
        // startLiveSession runs at most once until antMediaTaskStarted is cleared again.
        if (!classStarted && !antMediaTaskStarted) {
            startLiveSession()
            antMediaTaskStarted = true
        }
    }

    fun loadRoomFragment() {
        Logger.d(TAG, "loadRoomFragment: ")
        resizeVideoFrame(WINDOW_SLAB_MODE_RESPONSE)
        // The overlay is shown only when no fragment tagged "11" exists; reloadParticipantsView
        // looks up RoomFragment by the same tag.
        if (supportFragmentManager.findFragmentByTag("11") == null) {
            showOverlay(R.id.fragmentContainer, 11, 1)
        }
        // showLayoutView runs 200 ms later on the main looper, whatever thread called this.
        Handler(Looper.getMainLooper()).postDelayed({
            showLayoutView()
        }, 200)
    }

    fun rejoinHMSSession2() {
        Logger.d(TAG, "rejoinHMSSession: ")
        // Nothing is rejoined unless isMuted2 is true.
        if (isMuted2) {
            // Reuses the SDK held by HmsSdkHolder; a new one is built with trackSettings and
            // stored only when none is held.
            val hmsSdk = HmsSdkHolder.hmsSdk()
                ?: HMSSDK.Builder(this)
                    .setTrackSettings(trackSettings)
                    .build()
                    .also {
                        HmsSdkHolder.setHmsSdk(it)
                    }
            // Tutors join with JSON metadata for chat, mic and video state; others join with user
            // id and token only.
            val hmsConfig = if (isTutor) {
                val isAudioMuted = if (isAudioMuted2) "TUTOR_MIC_MUTED" else "TUTOR_MIC_UNMUTED"
                val isVideoMuted = if (isVideoMuted2) "TUTOR_VIDEO_DISABLED" else "TUTOR_VIDEO_ENABLED"
                val isChatDisabled = if (HmsSdkHolder.isChatDisabled()) "CHAT_DISABLED" else "CHAT_ENABLED"
                // The holder's metadata gets the same flags used to build the JSON below, so the
                // two agree.
                HmsSdkHolder.updateMetadata(isAudioMuted2, isVideoMuted2, HmsSdkHolder.isChatDisabled(), getDataManager().getCurrentUser())
                val hmsMetaData =
                    HMSMetaData(chatState = isChatDisabled, micState = isAudioMuted, tutorVideoState = isVideoMuted)
                HMSConfig(
                    getDataManager().getUserId().toString(),
                    mLiveSessionViewModel.getHmsToken(),
                    metadata = Gson().toJson(hmsMetaData)
                )
            } else {
                HMSConfig(
                    getDataManager().getUserId().toString(),
                    mLiveSessionViewModel.getHmsToken()
                )
            }
            // This activity is the HMSUpdateListener that receives the join callbacks.
            hmsSdk.join(hmsConfig, this)
        }
    }

    fun startQueue() {
        Logger.d(TAG, "startQueue: ")
        actionQueue?.let { queue ->
            val listener = object : m.a.a.e.c_2 {
                override fun onComplete() {
                    setTransitioning(true)
                    handleQueueComplete()
                }
            }
            queue.f(listener)
        }
        if (supportFragmentManager.backStackEntryCount > 0) {
            onBackPressed()
        }
        actionQueue?.g()
    }

    fun endHmsRoom() {
        val hmsSdk = HmsSdkHolder.hmsSdk()
            ?: return
        // On failure the local user still leaves through leaveRoom, so the session is not left
        // open on this side.
        hmsSdk.endRoom(reason = "Tutor ended session! Thanks for coming!", lock = true, object : HMSActionResultListener {
            override fun onError(error: HMSException) {
                Logger.e(TAG, "endRoom: Error: $error")
                leaveRoom()
            }

            override fun onSuccess() {
                // The local track's sink is removed before the renderer is released, and only when
                // the tutor's video was on.
                if (mLiveSessionViewModel.isTutorVideoOn()) {
                    binding?.localVideoView?.let { surfaceViewRenderer ->
                        localVideoTrack?.removeSink(surfaceViewRenderer)
                    }
                    binding?.localVideoView?.release()
                }
                onRoomEnded()
            }
        })
    }

    fun reloadParticipantsView() {
        val fragment = supportFragmentManager.findFragmentByTag("11")
        Logger.d(TAG, "reloadParticipantsView: onPeerUpdate: METADATA_CHANGED: fragment?: ${fragment == null}; room fragment?: ${fragment is RoomFragment}; fragment: $fragment")
        (fragment as? RoomFragment)?.refreshParticipants()
    }

    fun stopExoplayer() {
        Logger.d(TAG, "stopExoplayer: ")
        mLiveSessionViewModel.logEvent("i", "stopExoplayer", "called")
        // Checked because reading an unset lateinit property throws; the playback list below is
        // cleared even when no player was ever created.
        if (::simpleExoplayer.isInitialized) {
            simpleExoplayer.run {
                // Position and window index are read before stop() and release(); mLastPollTime
                // receives the playback position here.
                mLastPollTime = this.currentPosition
                mCurrentWindowIndex = this.currentWindowIndex
                this.stop()
                this.clearMediaItems()
                this.clearVideoSurface()
                this.release()
                refreshTrackParameters()
                saveExoPlayerState()
            }
        }
        mLiveSessionViewModel.getPlaybackItems().clear()
        mLiveSessionViewModel.setPlaybackItems(ArrayList())
        binding?.layoutControls?.ivStreamStatus?.visibility = View.GONE
        binding?.layoutControls?.tvStreamStatus?.visibility = View.GONE
    }

    fun endLiveSession() {
        Logger.d(TAG, "endLiveSession: ")
        showDisconnecting()
        mLiveSessionViewModel.endLiveClass(liveSessionId, null, agoraFlag)
        // Each call adds another observer tied to this activity's lifecycle.
        mLiveSessionViewModel.getEndLiveClassResponse().observe(this) {
            onEndLiveClassResponse(it)
        }
    }

    fun reportHmsError(hmsException: HMSException, errorCode: HmsErrorCode) {
        val props = HashMap<String, Any?>()
        props["errorType"] = errorCode.name
        props["classStarted"] = classStarted
        props["isAgora"] = agoraFlag.toString()

        // Streaming state is recorded only when the SDK, its room and the HLS state are all
        // non-null.
        HmsSdkHolder.hmsSdk()?.room?.hlsStreamingState?.run {
            props["hmsStreamingState"] = running
        }
        hmsException.localizedMessage?.run {

            props["message"] = this
        }
        props["localisedMsg"] = hmsException.message
        // Added last, so any key the exception's own properties share with the entries above
        // overwrites them.
        props.putAll(hmsException.toAnalyticsProperties())

        AnalyticsTracker.trackEvent("HMS Live Error", props, this)
    }

    fun handleAudioError(e: Exception, showMessage: Boolean) {

        if (showMessage) {
            showToast(R.string.label_audio_error_live_error)
        }
        logLiveError(e, HmsErrorCode.EXO_ERR_TYPE_AUDIO)
    }

    fun stopLiveClassService() {
        // Unbinds only while isEnded is true; the flag is then cleared, so a second call does not
        // unbind again.
        if (isEnded) unbindService(mLiveClassServiceConnection)
        Intent(this@LiveSessionActivity, LiveClassService::class.java).apply {
            // The stop intent's action is null when no LiveClassService reference is held.
            action = liveClassService?.getServiceAction()
            stopService(this)
        }
        isEnded = false
    }

    fun reportLiveError(e: Exception?, errorCode: HmsErrorCode, description: String) {
        val props = HashMap<String, Any?>()
        props["errorType"] = errorCode.name
        props["classStarted"] = classStarted
        props["isAgora"] = agoraFlag.toString()
        props["description"] = description

        HmsSdkHolder.hmsSdk()?.room?.hlsStreamingState?.run {
            props["hmsStreamingState"] = running
        }
        e?.localizedMessage?.run {

            props["message"] = this
        }
        // Unlike reportHmsError, "localisedMsg" is left out when the message is null.
        e?.message?.run {

            props["localisedMsg"] = this
        }

        AnalyticsTracker.trackEvent("HMS Live Error", props, this)
    }

    fun handlePlaybackError(e: ExoPlaybackException, showMessage: Boolean) {

        if (showMessage) {
            // The code shown is "10" followed by the ExoPlayer error type, e.g. TYPE_RENDERER (1)
            // gives "101".
            showMessage(getString(R.string.label_error_live_error, "10${e.type}"))
        }

        when (e.type) {
            ExoPlaybackException.TYPE_SOURCE -> {
                logLiveError(e.sourceException, HmsErrorCode.EXO_ERR_TYPE_SOURCE)
            }
            ExoPlaybackException.TYPE_RENDERER -> {
                logLiveError(e.rendererException, HmsErrorCode.EXO_ERR_TYPE_RENDERER)
            }
            ExoPlaybackException.TYPE_UNEXPECTED -> {
                logLiveError(e.unexpectedException, HmsErrorCode.EXO_ERR_TYPE_UNEXPECTED)
            }
            // Remote errors carry no cause, so they are logged with null; types not listed here
            // are not logged.
            ExoPlaybackException.TYPE_REMOTE -> {
                logLiveError(null, HmsErrorCode.EXO_ERR_TYPE_REMOTE)
            }
        }
    }

    fun stopScreenCaptureService() {
        Logger.d(TAG, "stopService: ")
        // Unbinding is gated on isHandRaised3, which is cleared afterwards so repeated calls
        // unbind at most once.
        if (isHandRaised3) unbindService(mConnection)
        Intent(this@LiveSessionActivity, ScreenCaptureService::class.java).apply {
            action = "STOP"
            stopService(this)
        }
        isHandRaised3 = false
    }
}
