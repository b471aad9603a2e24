package co.valmera.app.ui.antmedia.ui.session.activities

import android.app.Dialog
import android.content.ServiceConnection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.ErrorResponses
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import co.valmera.app.ui.antmedia.ui.session.LiveClassService
import co.valmera.app.ui.antmedia.ui.session.screensharing.ScreenCaptureService
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.material.snackbar.Snackbar
import co.valmera.app.data.DataManager
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.a.c.a.c.HandRaiseState
import co.valmera.app.ui.a.c.a.f.SessionController
import co.valmera.app.ui.a.c.a.g.SessionHelper
import co.valmera.app.ui.a.c.a.h.LiveSessionViewModel
import co.valmera.app.ui.a.d.NetworkEventType
import co.valmera.app.ui.common.q0.h.ConfirmDialog2
import co.valmera.app.utils.p0.ClassesUpdatedEvent
import co.valmera.app.utils.r0.SchedulerProvider
import javax.inject.Inject
import live.hms.video.media.settings.HMSAudioTrackSettings
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.HMSUpdateListener

class LiveSessionActivity : BaseActivity(), Player.Listener,
    MediaSourceFactory, HMSUpdateListener,
    f.j.b_2 {

    private var dialog: Dialog? = null
    private var selectedOption: OptionData? = null
    private var countDownTimer: CountDownTimer? = null
    private var fallbackAlertDialog: c.b.a.c_2? = null
    private var existingSessionId: String? = null
    /**
     * Defaults to "HLS" until something reassigns it.
     */
    private var streamType: String = "HLS"
    /**
     * 7000 ms, that is 7 seconds.
     */
    private var delayMillis: Long = 7000L
    private var hlsStreamUrl: String? = null
    private var bitrate: Int = 0
    private var liveSessionId: Int = -1
    private var lastPollTime: Long = 0
    private var secondaryDialog: c.b.a.c_2? = null
    private var titleView: TextView? = null
    private var descriptionView1: TextView? = null
    private var countView: TextView? = null
    private var bottomLayout: LinearLayout? = null
    private var cta1TextView: TextView? = null
    private var cta2TextView: TextView? = null
    private var bottomLayout2: LinearLayout? = null
    private var imageUri: Uri? = null
    private var isFirstResume = true
    private var liveChatHandler: ConfirmDialog2? = null
    private var screenCaptureService: ScreenCaptureService? = null
    private var screenCaptureConnection: ServiceConnection? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var exoPlayer: SimpleExoPlayer? = null
    private var trackSelector: DefaultTrackSelector? = null
    @Inject
    lateinit var analytics: DataManager

    @Inject
    lateinit var preferences: SchedulerProvider

    @Inject
    lateinit var disposables: i.e.a0.a

    /**
     * Created lazily, on first access, so the context is used only after the activity exists. The
     * transfer listener is null.
     */
    private val dataSourceFactory: DefaultDataSourceFactory by lazy {
        DefaultDataSourceFactory(this, null, DefaultHttpDataSource.Factory())
    }
    private var actionQueue: m.a.a.a? = null

    private var binding: LiveSessionBinding? = null
    private var analyticsTracker: c.b.a.c_2? = null
    private var exitDialog: c.b.a.c_2? = null
    private var actionAlertDialog: c.b.a.c_2? = null
    private var snackbar: Snackbar? = null
    private var mediaProjectionManager: MediaProjectionManager? = null
    private var liveClassService: LiveClassService? = null
    private var liveClassConnection: ServiceConnection? = null
    /**
     * Nullable, starts as false, and is forwarded as-is in ClassesUpdatedEvent.
     */
    private var endFlag: Boolean? = false
    private var isFailed = false
    private var sessionId: Int? = -1
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whichever thread
     * posts it.
     */
    private var handler = Handler(Looper.getMainLooper())
    private var createdPoll: CreatedPollData? = null
    private var handRaiseState: HandRaiseState? = null
    private var pollResults = ArrayList<PollResultData>()
    private var remoteVideoTrack: HMSVideoTrack? = null
    private var listenerRegistry: f.j.c_2? = null
    private var trackSelectorParameters: DefaultTrackSelector.Parameters? = null
    private var sessionController: SessionController? = null

    private var selectedVideoIndex = -1
    private var selectedAudioIndex = -1
    private var retryCount = 1
    private var currentPage = 1
    private var pollDuration = 0
    private var participantCount = 0

    private var sessionStartTime: Long = 0
    private var sessionDuration: Long = 0
    private var pausedPosition: Long = 0
    private var pollStartTime: Long = 0

    private var messageList: List<String> = ArrayList()
    private var streamUrl: String = ""
    private var sessionName: String = ""
    private var roomId: String = ""
    private var authToken: String = ""
    private var pollId: String? = null
    private var pollQuestion: String = ""
    private var pollAnswer: String = ""
    private var peerId: String? = null

    private var isMicEnabled = false
    private var isCameraEnabled = false
    private var isChatEnabled = false
    private var isControlsVisible = false
    private var isFullScreen = false
    private var isLandscape = false
    private var isStreamStarted = false
    private var isPlayerReady = false
    private var isBuffering = false
    private var isScreenSharing = false
    private var isScreenShareRequested = false
    private var isRecording = false
    private var isHandRaised = false
    private var isChatOpen = false
    private var isPollOpen = false
    private var isParticipantsOpen = false
    private var isMuted = false
    private var isReconnecting = false
    private var isConnected = false
    private var isLeaving = false
    private var isVideoPaused = false
    private var isAudioOnly = false
    private var isQualityChanged = false
    private var isLiveEnded = false
    private var isServiceBound = false
    private var isDoubtOpen = false
    private var isTimerRunning = false
    private var isPollSubmitted = false
    private var isPollResultShown = false
    private var isPollActive = false
    private var isWhiteboardOpen = false
    private var isSpeakerOn = false
    private var isHmsJoined = false
    private var isFirstLoad = true
    private var isTrackSelectionChanged = false
    private var isRetrying = false
    private var isPipMode = false
    private var isRoomJoined = false

    private var useHardwareEchoCanceler = false
    /**
     * Built once, when the activity is constructed, so it captures the value
     * useHardwareEchoCanceler has at that moment (false). Assigning the flag later does not change
     * these settings. The flag must stay declared above this property, because Kotlin runs
     * property initializers in declaration order.
     */
    private val trackSettings = HMSTrackSettings.Builder()
        .audio(
            HMSAudioTrackSettings.Builder()
                .setUseHardwareAcousticEchoCanceler(useHardwareEchoCanceler)
                .build()
        )
        .build()

    /**
     * Lazy, so every access returns the same Runnable instance. Code that needs to find the posted
     * task by identity can rely on this.
     */
    private val delayedRunnable: Runnable by lazy {
        Runnable { runDelayedTask() }
    }


    companion object {

        @JvmStatic
        fun onEndLiveClassResponse(activity: LiveSessionActivity, response: EndLiveClassResponseModel) {
            // The shared SessionHelper is released only when the user is the tutor and the session
            // has started. Otherwise it is left as is.
            if (activity.isTutor() && activity.mLiveSessionViewModel.isSessionStarted()) {
                SessionHelper.getInstance().release()
            }

            // All four dialogs are dismissed before the end-of-class events go out. Any dialog
            // that was never created is null and is skipped.
            activity.getConfirmDialog()?.dismiss()
            activity.analyticsTracker?.dismiss()
            activity.dialog?.dismiss()
            activity.secondaryDialog?.dismiss()

            (activity.application as ValmeraApplication).getRxBus().send(
                ClassesUpdatedEvent(
                    activity.endFlag
                )
            )

            // Sent only when the response carries a shareability dialog.
            response.data?.shareabilityDialog?.let { shareabilityDialog ->
                (activity.application as ValmeraApplication).getRxBus().send(shareabilityDialog)
            }
            // Cleanup is scheduled 500 ms later, after the dialogs are dismissed and the update
            // events have been sent on the bus.
            activity.scheduleCleanUp(500L)
        }

        @JvmStatic
        fun showLayoutView(activity: LiveSessionActivity) {
            activity.binding?.containerLayout?.visibility = View.VISIBLE
        }

        @JvmStatic
        fun hideLayout(activity: LiveSessionActivity) {
            activity.binding?.bannerLayout?.visibility = View.GONE
        }

        @JvmStatic
        fun onPollCountChanged(activity: LiveSessionActivity, integer: Int) {
            // For a positive count, a visible poll fragment (tag "11") is notified instead of
            // showing the badge. For zero or a negative count, the badge text is still updated and
            // then hidden.
            if (integer > 0) {
                val pollFragment = activity.supportFragmentManager.findFragmentByTag("11")
                if (pollFragment != null && pollFragment.isVisible) {
                    SessionHelper.getInstance().notifyCountChanged()
                } else {
                    activity.binding?.toolsLayout?.countBadge?.visibility = View.VISIBLE
                    activity.binding?.toolsLayout?.countBadge?.text = integer.toString()
                }
            } else {
                activity.binding?.toolsLayout?.countBadge?.text = integer.toString()
                activity.binding?.toolsLayout?.countBadge?.visibility = View.GONE
            }
        }

        @JvmStatic
        fun onNetworkStatus(activity: LiveSessionActivity, status: Int) {
            // The network quality icon is set on the calling thread. Only the snackbar check is
            // posted to the UI thread.
            activity.setNetworkQualityIcon(activity.mLiveSessionViewModel.getNetworkQualityLabel())
            activity.runOnUiThread {
                showNetworkSlowError(status, activity)
            }
        }

        @JvmStatic
        fun showNetworkSlowError(status: Int, activity: LiveSessionActivity) {
            // The slow-network message is shown only for status 2 or below. setViewActive runs for
            // every status.
            if (status <= 2) {
                val message = activity.getString(R.string.network_slow_error_student)
                activity.showSnackbar(message, 0,
                    NetworkEventType.NETWORK_DISCONNECTED.ordinal
                )
            }
            activity.setViewActive()
        }

        @JvmStatic
        fun onSessionTitle(activity: LiveSessionActivity, response: String?) {
            activity.analyticsTracker?.i(response)
            activity.secondaryDialog = activity.createErrorDialog2()
            // Each value from the view model's error message is passed to onPollTitle.
            activity.mLiveSessionViewModel.getErrorMessage().i(activity) {
                onPollTitle(activity, it)
            }
        }

        @JvmStatic
        fun onPollTitle(activity: LiveSessionActivity, it: String?) {
            // A null or empty message falls back to the generic retry text. Both branches append a
            // trailing space.
            if (it.isNullOrEmpty().not()) {
                activity.mLiveSessionViewModel.isSessionStarted()
                activity.analyticsTracker?.i("$it ")
            } else {
                activity.mLiveSessionViewModel.isSessionStarted()
                activity.analyticsTracker?.i("${activity.getString(R.string.something_went_wrong_try_again)} ")
            }
            activity.analyticsTracker?.show()
        }

        @JvmStatic
        fun onPollQuestion(activity: LiveSessionActivity, it: String?) {
            // A null or empty question falls back to the generic retry text. The secondary dialog
            // is shown in either case.
            if (it.isNullOrEmpty().not()) {
                activity.mLiveSessionViewModel.isSessionStarted()
                activity.secondaryDialog?.i(it)
            } else {
                activity.mLiveSessionViewModel.isSessionStarted()
                activity.secondaryDialog?.i("${activity.getString(R.string.something_went_wrong_try_again)} ")
            }
            activity.secondaryDialog?.show()
        }

        @JvmStatic
        fun updateViewActive(context: LiveSessionActivity) {
            context.setViewActive()
        }

        @JvmStatic
        fun onErrorResponse(context: LiveSessionActivity, response: ErrorResponses) {
            // 0: joining the session failed, 1: starting the session failed
            when (response.code) {
                0 -> {
                    context.isFailed = true
                    context.analyticsTracker?.apply {
                        i(context.getString(R.string.failed_to_join_the_live_session))
                        show()
                    }
                }

                1 -> {
                    context.analyticsTracker?.apply {
                        i(context.getString(R.string.failed_to_start_the_live_session))
                        show()
                    }
                }
            }
        }

    }



}
