package co.valmera.app.ui.antmedia.ui.session.activities

import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat
import co.valmera.app.R
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.antmedia.ui.session.helper.SessionHelper
import co.valmera.app.ui.antmedia.ui.session.hms.HmsSdkHolder
import co.valmera.app.ui.antmedia.ui.session.popup.BitratePopupMenu
import co.valmera.app.ui.antmedia.ui.session.viewmodel.LiveSessionViewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.Logger
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import i.e.a0.a
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSUpdateListener

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener, f.j.b_2 {

    private var mediaProjectionManager: MediaProjectionManager? = null

    lateinit var bitratePopupMenu: BitratePopupMenu
    var binding: LiveSessionBinding? = null
    @Inject
    lateinit var disposables: a
    var isFirstLoad = false
    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var sessionId = -1
    private var liveSessionId = -1
    private var actionQueue: m.a.a.a? = null

    companion object

    private var isScreenSharing = false
    private var isVideoMuted = false
    private var isCameraSwitched = false
    private var isMuted = false
    private var isJoined = false
    private var endCallRequested = false
    private var startTimeMillis = 0L
    private var lastUpdateMillis = 0L
    private var elapsedMillis = 0L
    private var delayMillis = 7000L
    var bottomMenuTouched = false
    private var bottomLayout: LinearLayout? = null

    /**
     * Routes every bottom-bar tap by view id. bottomMenuTouched is set before any branch, so even
     * a tap whose branch does nothing still counts.
     */
    fun onClickBottomMenu(view: View) {
        Logger.d("@@LiveSessionActivity","onClickBottomMenu: ")
        bottomMenuTouched=true
        when (view.id) {
            R.id.ivVideoStatus -> {
                if (mLiveSessionViewModel.isMediaControlEnabled()) {
                    // The button stays unclickable until the timer's onFinish turns it back on.
                    // Taps during the 300 ms wait are ignored, so they cannot queue a second
                    // toggle.
                    view.isClickable = false
                    // Only onFinish matters: it runs once, 300 ms after start(). The 150 ms ticks
                    // do nothing.
                    val timer = object : CountDownTimer(300L, 150L) {
                        override fun onTick(millisUntilFinished: Long) {
                        }

                        override fun onFinish() {
                            // True means this tap pauses the video. It is read when the timer
                            // fires, not when the tap happens.
                            val videoPaused = !isVideoPaused()
                            if (videoPaused) {
                                // Pause
                                if (mLiveSessionViewModel.isAntMediaSession()) {
                                    // The remote call runs on a background dispatcher and is not
                                    // awaited. The UI below updates right away, whatever the
                                    // call's outcome.
                                    CoroutineScope(Dispatchers.Default).launch {
                                        pauseVideoRemote()
                                    }
                                } else {
                                    HmsSdkHolder.setLocalVideoEnabled(false)
                                }
                                binding?.pausedText?.text = resources.getText(R.string.you_paused_video)
                                binding?.pausedText?.visibility = View.VISIBLE
                                binding?.controls?.videoIcon?.setImageDrawable(
                                    ResourcesCompat.getDrawable(
                                        resources,
                                        R.drawable.ic_video_off,
                                        theme
                                    )
                                )
                                binding?.controls?.videoLabel?.text = resources.getText(R.string.start_video)

                                showStatusToast(getString(R.string.video_paused),0)
                            } else {
                                // Resume
                                if (mLiveSessionViewModel.isAntMediaSession()) {
                                    CoroutineScope(Dispatchers.Default).launch {
                                        resumeVideoRemote()
                                    }

                                } else {
                                    HmsSdkHolder.setLocalVideoEnabled(true)
                                }
                                binding?.controls?.videoIcon?.setImageDrawable(
                                    ResourcesCompat.getDrawable(
                                        resources,
                                        R.drawable.ic_video_n,
                                        theme
                                    )
                                )
                                binding?.pausedText?.visibility = View.GONE
                                binding?.controls?.videoLabel?.text = resources.getText(R.string.stop_video)
                                showStatusToast(getString(R.string.video_resumed),0)
                            }
                            // Receives the same flag that chose the branch above.
                            setVideoEnabled(videoPaused)
                            view.isClickable = true
                        }
                    }
                    timer.start()
                }
            }
            R.id.ivMuteStatus -> {
                if (mLiveSessionViewModel.isMediaControlEnabled()) {
                    view.isClickable = false
                    val timer = object : CountDownTimer(300L, 150L) {
                        override fun onTick(millisUntilFinished: Long) {
                        }

                        override fun onFinish() {
                            // True means this tap mutes. It is computed from isSharingFlag()
                            // before setMicEnabled runs.
                            val micMuted = !isSharingFlag()
                            if (micMuted) {
                                // Mute
                                if (mLiveSessionViewModel.isAntMediaSession()) {
                                    CoroutineScope(Dispatchers.Default).launch {
                                        disableMicRemote()
                                    }
                                } else {
                                    // In the HMS path, non-tutors go through setLocalMicMuted,
                                    // while tutors toggle the local audio track directly.
                                    if (!getTutorMode()) {
                                        setLocalMicMuted(true)
                                    }else{
                                        HmsSdkHolder.setLocalAudioEnabled(false)
                                    }

                                }
                                binding?.controls?.micIcon?.setImageDrawable(
                                    ResourcesCompat.getDrawable(
                                        resources,
                                        R.drawable.ic_microphone_off,
                                        theme
                                    )
                                )
                                binding?.controls?.micLabel?.text = resources.getText(R.string.unmute)
                                showStatusToast(getString(R.string.mic_disabled), 0)
                            } else {
                                // Unmute
                                if (mLiveSessionViewModel.isAntMediaSession()) {
                                    CoroutineScope(Dispatchers.Default).launch {
                                        enableMicRemote()
                                    }
                                } else {
                                    if (!getTutorMode()) {
                                        setLocalMicMuted(false)
                                    } else {
                                        HmsSdkHolder.setLocalAudioEnabled(true)
                                    }
                                }
                                binding?.controls?.micIcon?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_microphone, theme))
                                binding?.controls?.micLabel?.text = resources.getText(R.string.mute)
                                showStatusToast(getString(R.string.mic_enabled), 0)
                            }
                            setMicEnabled(micMuted)

                            // This reads isSharingFlag() after setMicEnabled, so the reported
                            // status includes any change that call made.
                            if (mLiveSessionViewModel.isAntMediaSession()) {
                                mLiveSessionViewModel.updateMicStatus(isSharingFlag())
                            }

                            view.isClickable = true
                        }

                    }
                    timer.start()
                }
            }
            R.id.ivRotateCamera -> {
                // Camera switching is ignored while isFirstLoad is true.
                if (!isFirstLoad) {
                    CoroutineScope(Dispatchers.Main).launch {
                        // If the SDK, local peer or video track is null, no switch is made.
                        // onCameraSwitched still runs.
                        HmsSdkHolder.getHmsSdk()?.localPeer?.videoTrack?.switchCamera(
                            object : HMSActionResultListener {
                                override fun onSuccess() {
                                }

                                override fun onError(error: HMSException) {
                                }
                            }
                        )
                        // This is called right after the request is issued, without waiting for
                        // onSuccess or onError.
                        onCameraSwitched()
                    }

                }
            }
            R.id.ivScreenShare -> {
                // Screen sharing can neither start nor stop while the video is muted.
                if (!isVideoMuted) {
                    if (isScreenSharing) {
                        onBackPressed()

                        binding?.controls?.screenShareIcon?.setImageDrawable(
                            ResourcesCompat.getDrawable(resources, R.drawable.screen_sharing, theme)
                        )

                        // The capture service is stopped only on Android 10 (Q) and above.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            stopScreenCaptureService()
                        }
                        // Both flags are cleared after stopping, so the next tap opens the share
                        // popup again.
                        isScreenSharing = false
                        isCameraSwitched = false
                    } else {
                        showSharePopup()
                    }
                } else {
                    showGenericToast(getString(R.string.please_resume_video_to_ss),1)
                }
            }
            co.valmera.eca.R.id.ivAspectRatio -> {
                toggleVideoResize()
            }
            R.id.ivChat -> {
                // The video frame is resized before the chat overlay appears.
                resizeVideoFrame(0)
                // The chat fragment is added under the tag "11"
                if (supportFragmentManager.findFragmentByTag("11") == null) {
                    showOverlay(R.id.fragmentContainer, 11, 0)
                }

                // The overlay becomes visible 200 ms later, after the fragment has been requested.
                runDelayed({
                    binding?.overlayLayout?.visibility = View.VISIBLE
                }, 200)
                SessionHelper.getInstance().onChatOpened()
            }
            R.id.ivEndCall -> {
                // The flag is set before the dialog is shown, whatever the user then chooses.
                endCallRequested = true
                showExitDialog()
            }
            R.id.ivHandRaise -> {
                mLiveSessionViewModel.apply {
                    Logger.d("@@LiveSessionActivity", "handraise clicked: isHandRaised: ${mLiveSessionViewModel.isHandRaised()}")
                     // When hand raise is disabled, only a toast is shown and no state changes.
                     if (this.isHandRaiseEnabled()) {
                        // A second tap on a raised hand asks to cancel instead of sending again.
                        if (isHandRaised()) {
                            showCancelHandRaiseDialog()
                        } else {
                            Logger.d("@@LiveSessionActivity", "onClickBottomMenu: isHandRaised: ${this.isHandRaised()}")
                            showGenericToast(getString(R.string.hand_raise_request_has_been_submitted), 0)
                            binding?.controls?.handRaiseIcon?.setImageDrawable(
                                ResourcesCompat.getDrawable(
                                    resources,
                                    R.drawable.ic_hand_raise_cancel,
                                    theme
                                )
                            )
                            setHandRaised(true)
                            // The value sent is read after setHandRaised(true), not captured
                            // before it.
                            this.sendHandRaiseStatus(this.isHandRaised())
                        }

                     } else {
                         showGenericToast(getString(R.string.tutor_has_disabled_the_handraise), 0)
                    }
                }
            }
            R.id.ivSettings -> {
                // 8388659 is Gravity.TOP | Gravity.START
                bitratePopupMenu.popupWindow.showAsDropDown(view, 0, -503,8388659)
            }
        }
    }
}
