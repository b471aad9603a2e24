package co.valmera.app.ui.antmedia.ui.session.activities

import android.animation.ObjectAnimator
import android.graphics.Path
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.data.DataManager
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.antmedia.ui.session.hms.HmsSdkHolder
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog2
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.Logger
import co.valmera.app.utils.StringUtils
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.material.snackbar.Snackbar
import f.j.b
import java.util.Calendar
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSUpdateListener

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener, b {

    private var binding: LiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    @Inject
    lateinit var dataManager: DataManager
    @Inject
    lateinit var compositeDisposable: i.e.a0.a
    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    var mediaProjectionManager: MediaProjectionManager? = null
    var liveChatHandler: ConfirmDialog2? = null
    private lateinit var simpleExoplayer: SimpleExoPlayer

    var entityId: Int = -1
    var sessionId: Int = -1
    var liveSessionId = -1
    var selectedTrackIndex = 1
    private var currentStatusMessage = ""
    private var existingSessionId: String? = null
    private var agoraFlag: Int? = -1
    private var sessionStartTime: Long = 0L
    private var controlsLayout: LinearLayout? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    var isTutor = false
    private var isBackgrounded = false
    private var isScreenSharing = false
    private var isFailed = false
    private var isVideoMuted = false
    private var isMuted = false
    private var isHandRaised = false
    private var ended = false
    private var isFullScreen = false

    private var analyticsLabel: String? = ""
    private var snackbar: Snackbar? = null


    fun startScreenCapture2() {
        // A secure window shows up blank in screen capture, so the flag is cleared before capture
        // is requested.
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val captureIntent = mediaProjectionManager?.createScreenCaptureIntent()
        startActivityForResult(captureIntent, SCREEN_SHARE_REQUEST_CODE)
    }

    fun showTimeExceededDialog() {
        val timeExceededMsg = getString(R.string.time_exceed_warning)
        val liveClassEnded = getString(R.string.live_class_ended)
        val endSession = getString(R.string.end_session)

        val confirmdialogListener = object : ConfirmDialog2.ConfirmDialogListener {
            override fun onNegativeClick(type: Int) {
            }

            override fun onPositiveClick(type: Int) {
                liveChatHandler?.dismiss()
            }

        }
        // The dialog cannot be cancelled, and the negative click does nothing, so only the
        // positive click dismisses it.
        liveChatHandler = ConfirmDialog2(this, 1, R.drawable.ic_timeelapse_dialog, timeExceededMsg, liveClassEnded, endSession, confirmdialogListener, false, "")
        liveChatHandler?.run {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
        if (liveChatHandler?.isShowing == false) {
            liveChatHandler?.show()
        }
    }

    fun isConnectivityMessageShowing() : Boolean {
        // currentStatusMessage is compared with the resolved strings, so it has to be set from
        // these same string resources to match.
        return snackbar?.K() == true && (currentStatusMessage == getString(R.string.waiting_for_video) || currentStatusMessage == getString(R.string.no_internet_error) || currentStatusMessage == getString(R.string.tutor_facing_connectivity_issues))
    }

    fun scheduleCleanUp(delay: Long) {
        println("end Cleanup entered")
        runDelayed({
            try {
                if (isTutor) {
                    if (!mLiveSessionViewModel.isNonHmsSession()) {
                        leaveHmsSession()
                    }
                }
                // A viewer releases the player and leaves the room itself
                if (!isTutor && ::simpleExoplayer.isInitialized) {
                    // Stop playback before releasing, and release before detaching from the view,
                    // because a released player must not be used again.
                    simpleExoplayer.playWhenReady = false
                    simpleExoplayer.stop()
                    simpleExoplayer.clearMediaItems()
                    simpleExoplayer.clearVideoSurface()
                    simpleExoplayer.release()
                    binding?.playerView?.player = null
                    binding?.playerView?.videoSurfaceView?.setOnClickListener(null)
                    // Only HMS-backed sessions have a room to leave.
                    if (!mLiveSessionViewModel.isNonHmsSession()) {
                        HmsSdkHolder.sdk?.leave()
                    }
                }
                setHlsStarted(true)

                if (isTutor) {
                    // The tutor reports the end only while the session is still live, so an ended
                    // session is not reported twice.
                    if (mLiveSessionViewModel.isSessionLive()) {
                        updateSessionState(
                            isPlaying = true,
                            liveStarted = false
                        )
                    }
                }
                liveChatHandler?.dismiss()
                pollDialogHandler?.dismiss()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    releaseScreenCapture()
                }
                setSessionDone(
                    isDone = true
                )
                setPlaybackStarted(false)
                setReconnecting(false)
                // Guards against disposing twice when cleanup is scheduled more than once.
                if (!compositeDisposable.isDisposed) {
                    compositeDisposable.dispose()
                }
                mLiveSessionViewModel.setSessionInProgress(false)
                mLiveSessionViewModel.destroyHomeCompositeDisposable()
                // The viewer session is closed only after the player, dialogs and subscriptions
                // are released.
                if (isTutor.not()) {
                    closeViewerSession()
                }
            } catch (e: Exception) {
                mLiveSessionViewModel.logEvent(
                    "e",
                    "performCleanUp",
                    "called $e,${e.message}"
                )
                Logger.e("@@LiveSessionActivity", "cleanup_exception: $e")
                val bundle = Bundle()
                bundle.putString("liveSessionID", getBatchId().toString())
                bundle.putString("methodName", "performCleanUp()")
                bundle.putString("URL", getSessionId())
                bundle.putString("userType", role.toString())
                e.printStackTrace()
                bundle.putString("error", e.stackTraceToString())
                mLiveSessionViewModel.trackAnalyticsEvent(
                    context = this,
                    eventName = "cleanup_exception",
                    bundle = bundle
                )
                // A failed cleanup still closes the screen once the error has been logged and
                // reported.
                finish()
            } finally {
                // This runs on success and on failure, even after finish() in the catch block, so
                // the view models are always cleared.
                viewModelStore.clear()
            }
        }, delay)
    }

    fun startFloatingAnimation() {
        CoroutineScope(Dispatchers.Main).launch {
            if (ViewUtils.isTrue(mLiveSessionViewModel.getUserWatermarkFlag())) {
                binding?.tvSessionTitle?.text = sessionTitle
                binding?.tvUserName?.text = dataManager.getUserName()
                binding?.llTitleWatermark?.visibility = View.VISIBLE
                binding?.llFloatingWatermark?.visibility = View.VISIBLE
            }
            if (ViewUtils.isTrue(mLiveSessionViewModel.getLogoWatermarkFlag())) {
                binding?.ivLogoWatermark?.setImageDrawable(ContextCompat.getDrawable(this@LiveSessionActivity, R.mipmap.ic_launcher))
                // imageAlpha runs from 0 to 255, so 130 is about half opacity.
                binding?.ivLogoWatermark?.imageAlpha = 130
                binding?.ivLogoWatermark?.visibility = View.VISIBLE
            }
            // The watermarks stay still for 5 seconds before they start moving.
            delay(5000)

            // This is an arc of 359° in a 1000 × 1000 box at 0,0, which is nearly a full circle
            // with a diameter of 1000 px.
            val path = Path().apply {
                arcTo(
                    0f, 0f, 1000f, 1000f,
                    0f, 359f, true
                )
            }

            // The path sets View.X and View.Y, so the watermark's top-left corner follows the arc,
            // one lap every 30 s, and starts over from the beginning.
            val animator = ObjectAnimator.ofFloat(binding?.llFloatingWatermark, View.X, View.Y, path).apply {
                duration = 30000
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.RESTART
            }

            animator.start()
        }
    }


    // Runs the function after the delay unless the activity is already finishing
    fun runDelayed(function: () -> Unit, delayMillis: Long) {
            mainHandler.postDelayed(object : Runnable {
                override fun run() {
                    // The check happens when the delay ends, not when it is posted, so finishing
                    // in between skips the function.
                    if (!isFinishing) {
                        function.invoke()
                    }
                    // Only this runnable is removed; each runDelayed call posts a new object, so
                    // other pending calls still run.
                    mainHandler.removeCallbacks(this)
                }
            }, delayMillis)
        }

    fun endRoom() {
        // A failed session ends locally and skips stopping HLS.
        if (isFailed) endLocalSession()
        else {
            // Success and error both lead to onHlsStreamingStopped, so teardown goes on even if
            // stopping fails.
            HmsSdkHolder.sdk?.stopHLSStreaming(mLiveSessionViewModel.getHlsConfig(), object : HMSActionResultListener {
                    override fun onError(error: HMSException) {
                        Logger.e("@@LiveSessionActivity", "endRoom: Error: $error")
                        onHlsStreamingStopped()
                    }
                    override fun onSuccess() {
                        onHlsStreamingStopped()
                    }
                }
            )
            // The reset is called as soon as the stop request is sent; it does not wait for the
            // callback.
            HmsSdkHolder.reset()
        }
    }

    fun startLiveSession() {
        Logger.d("@@LiveSessionActivity", "startLiveSession: ")
        mLiveSessionViewModel.logEvent("i","startLiveSession", "called")
        // -1 means no live session id was given, and then nothing is started.
        if (liveSessionId != -1) {
            // With the label "Physics", the name is "Physics " followed by the current time in
            // SESSION_DATE_FORMAT.
            val sessionName = analyticsLabel + " " + StringUtils.formatTimestamp(
                Calendar.getInstance().timeInMillis,
                DateUtils2.SESSION_DATE_FORMAT
            )
            // With a raised hand, the session is resumed and no new one is fetched or created.
            if (isHandRaised) {
                mLiveSessionViewModel.resumeLiveSession()
                return
            }
            // The observer is registered before fetchOrCreateSession, so the response is not
            // missed.
            if (isTutor) {
                mLiveSessionViewModel.getExistingSessionLiveData().observe(this) { onExistingSessionResponse(it) }
            } else {
                mLiveSessionViewModel.getCreateSessionLiveData().observe(this) { onCreateSessionResponse(it) }
            }
            mLiveSessionViewModel.fetchOrCreateSession(liveSessionId, isTutor, existingSessionId, entityId, sessionId, sessionName, agoraFlag)
        }
    }

    fun showDisconnecting() {
        binding?.llDisconnecting?.visibility = View.VISIBLE
        binding?.tvDisconnecting?.text = getString(R.string.disconnecting)
        binding?.tvDisconnecting?.visibility = View.VISIBLE
    }

    ///HMS implementation
    fun joinHMSSession() {
        Logger.d("@@LiveSessionActivity", "joinHMSSession: isTutor: $isTutor")
        // The observer is attached before joining, so the join result is received.
        mLiveSessionViewModel.getJoinHmsSessionLiveData().observe(this) { onJoinHmsSessionResponse(it) }
        mLiveSessionViewModel.joinHmsSession()


    }

    fun pausePlayer() {
        Logger.d("@@LiveSessionActivity", "pausePlayer: ")
        mLiveSessionViewModel.logEvent("i", "pausePlayer", "called")
        // The player may not have been created yet.
        if (::simpleExoplayer.isInitialized) {
            simpleExoplayer.playWhenReady = false
        }
    }

    companion object {
        /**
         * Screen share results are matched by this request code.
         */
        private const val SCREEN_SHARE_REQUEST_CODE = 12321
    }
}
