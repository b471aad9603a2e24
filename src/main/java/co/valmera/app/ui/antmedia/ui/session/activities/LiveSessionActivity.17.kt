package co.valmera.app.ui.antmedia.ui.session.activities

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.HandraiseMessage
import co.valmera.app.data.model.antmedia.Messages
import co.valmera.app.data.model.antmedia.SendNewMessage
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.gson.Gson
import co.valmera.app.data.remote.error.HmsErrorCode
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.live.events.ChatDisabledEvent
import co.valmera.app.ui.live.events.ChatEnabledEvent
import co.valmera.app.ui.live.events.PollCreatedEvent
import co.valmera.app.ui.live.events.PollEndedWithResultEvent
import co.valmera.app.ui.live.events.TutorAudioDisabledEvent
import co.valmera.app.ui.live.events.TutorAudioEnabledEvent
import co.valmera.app.ui.live.events.TutorEndedSessionEvent
import co.valmera.app.ui.live.events.TutorVideoDisabledEvent
import co.valmera.app.ui.live.events.TutorVideoEnabledEvent
import co.valmera.app.ui.live.model.NetworkEventType
import co.valmera.app.ui.live.session.hms.HandRaiseRole
import co.valmera.app.ui.live.session.hms.helper.SessionHelper
import co.valmera.app.ui.live.session.hms.sdk.HmsSdkHolder
import co.valmera.app.ui.live.session.hms.viewmodel.LiveSessionViewModel
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.Logger
import f.j.b_2
import f.j.c_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSHLSMeetingURLVariant
import live.hms.video.sdk.models.HMSHlsRecordingConfig
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSRoom
import java.util.Date
import java.util.Locale
import java.util.Objects

@InternalCoroutinesApi
class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener,
    b_2 {

    lateinit var liveSessionViewModel: LiveSessionViewModel

    var binding: LiveSessionBinding? = null

    private lateinit var actionQueue: m.a.a.a

    private var eventBus: c_2? = null

    private var errorDialog: AlertDialog? = null

    private var isFirstLoad = false

    private var mediaProjectionManager: MediaProjectionManager? = null

    private var isTutor = false

    private var sessionId = -1

    private var liveSessionId = -1

    private var isAudioMuted2 = false

    private var isMuted2: Boolean = false

    private var isHandRaised: Boolean = false
    var isVideoOn: Boolean = false
    private var isVideoMuted: Boolean = false
    private var isAudioMuted: Boolean = false

    private var isFailed: Boolean = false

    private var startTime = 0L

    private var delayTime = 7000L

    private var counter = 1

    private var statusMessage = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.debug("@@LiveSessionActivity", "onCreate: ")
        f.a0.a.c_2.a()
        f.a0.a.c_2.f(f.a0.a.s.b_2())
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)
        setupDependencies()
        actionQueue = m.a.a.a()
        binding = DataBindingUtil.setContentView(this, R.layout.activity_live_session)
        liveSessionViewModel =
            ViewModelProvider(this, vmFactory)[LiveSessionViewModel::class.java]
        binding?.setViewModel(liveSessionViewModel)
        binding?.lifecycleOwner = this
        postStatusText(getString(R.string.Initiating_the_live_session))
        binding?.statusLayout?.visibility = View.VISIBLE
        binding?.statusText?.visibility = View.VISIBLE

        readIntentData()
        createErrorDialog()
        if (isTutor && liveSessionViewModel.isSessionActive()) {
            errorDialog?.show()
        } else {
            setViewModelData()
            if (isTutor) {
                mediaProjectionManager =
                    getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            }

            liveSessionViewModel.prepareSession()
            checkInternetConnection()
            liveSessionViewModel.startSession()
            initEventListeners()
            if (isTutor) {
                resetTimer()
            }
            initSystemUiVisibilityListener()
        }

    }

    override fun onDestroy() {
        if (!isAudioMuted && !isVideoMuted && !liveSessionViewModel.isSessionEnded()) {
            scheduleCleanUp(0)
        }
        liveSessionViewModel.setDestroyed(true)
        eventBus?.j(this)
        super.onDestroy()
    }

    //region for HMS sdk
    @SuppressLint("StringFormatMatches")
    override fun onError(error: HMSException) {
        Logger.debug(
            "@@LiveSessionActivity",
            "onError: HMSException: name: ${error.name}; desc: ${error.description}; code: ${error.code}; msg: ${error.message}"
        )

        lifecycleScope.launch(Dispatchers.Main) {
            when {
                error.message == "Token expired" -> {
                    // An expired token shows no dialog here.
                }

                error.description == "User denied permission to JoinFromConnectedMedium" -> {
                    isFailed = true
                    val txt = getString(
                        if (isTutor) R.string.tutor_already_live else R.string.tutor_not_live
                    )

                    val builder = AlertDialog.Builder(this@LiveSessionActivity)
                        .setCancelable(!isTutor)
                        .setMessage(txt)
                        .setPositiveButton(getString(R.string.ok)) { dialog, _ -> if (isTutor) onBackPressed() else dialog?.dismiss() }

                    if (!isFinishing && !isDestroyed) builder.show()
                    return@launch
                }

                else -> {
                    isFailed = true
                    var message = ""
                    val dialogBuilder = AlertDialog.Builder(this@LiveSessionActivity)
                    when (error.code) {
                        3001 -> {
                            message = getString(R.string.error_oops)
                        }

                        3003 -> {
                            message = getString(R.string.error_oops_msg)
                            dialogBuilder.setPositiveButton(getString(R.string.lbl_rejoin)) { _, _ ->
                                lifecycleScope.launch(Dispatchers.Main) {
                                    liveSessionViewModel.rejoinSession(isTutor)
                                }
                            }.setNegativeButton(getString(R.string.leave)) { _: DialogInterface, _: Int ->
                                lifecycleScope.launch(Dispatchers.Main) {
                                    liveSessionViewModel.leaveSession(isTutor)
                                }
                            }
                        }

                        4005 -> {
                            message =
                                getString(R.string.alert_chat_banner_content, liveSessionViewModel.getTutorName(), liveSessionViewModel.getTutorName())
                        }

                        4001 -> {
                            message = getString(R.string.error_max_participant_reached)
                        }

                        5020 -> {
                            liveSessionViewModel.logEvent(
                                Logger.STATE_LOG,
                                "HMS",
                                "PeerLeft"
                            )
                        }

                        else -> {
                            message = getString(R.string.failed_connecting_to_session)
                        }
                    }

                    message += "\n \n" + getString(
                        R.string.error_code_meesage,
                        error.code.toString()
                    )
                    dialogBuilder.setCancelable(false)
                        .setMessage(message)
                    if (!isTutor) {
                        dialogBuilder.setPositiveButton(getString(R.string.ok)) { _, _ -> }
                    }

                    if (!isFinishing && !isDestroyed) dialogBuilder.show()
                }
            }
        }
    }

    override fun onJoin(room: HMSRoom) {
        Logger.debug("@@LiveSessionActivity", "onJoin: ")
        isFailed = false
        if (isTutor) {
            val isRecordingOn = liveSessionViewModel.getJoinSessionResponse().value
                ?.data?.hasRecording?.video ?: false
            val isHlsOn = liveSessionViewModel.getJoinSessionResponse().value
                ?.data?.hasRecording?.hls == true

            liveSessionViewModel.setHlsConfig(
                HMSHLSConfig(listOf(HMSHLSMeetingURLVariant(liveSessionViewModel.getMeetingUrl())),
                    HMSHlsRecordingConfig(isRecordingOn, isHlsOn)
                )
            )

            // start hls streaming in case of tutor
            HmsSdkHolder.getHmsSdk()?.startHLSStreaming(liveSessionViewModel.getHlsConfig(), object : HMSActionResultListener {
                override fun onError(error: HMSException) {
                    Logger.error(
                        "@@LiveSessionActivity",
                        "onJoin: startHLSStreaming; error: ${error.message} "
                    )
                    handleHmsError(
                        error,
                        HmsErrorCode.HMS_ERR_START_HLS_STREAM
                    )
                }

                override fun onSuccess() {
                    Logger.debug("@@LiveSessionActivity", "onJoin: startHLSStreaming onSuccess: ")
                    showProgressMessage(getString(R.string.starting_the_live_session))
                    val roomId = HmsSdkHolder.getHmsSdk()?.room?.roomId
                    Logger.debug("@@LiveSessionActivity", "onSuccess: roomId: $roomId")
                }
            })

            if (isTutor && isHandRaised || !isTutor && isVideoOn || isMuted2) {
                handleRejoined()
            } else {
                handlePublishStarted(room.roomId)
            }
            isHandRaised = false
            isMuted2 = false
            restoreHandRaiseStates()

        } else {
            isVideoOn = false
            isMuted2 = false
            HmsSdkHolder.getHmsSdk()?.peers
                ?.filter { !it.hmsRole.name.equals("student", true) }?.firstOrNull()?.let {
                    applyTutorMetaData(it.metadata)
                }

            if (liveSessionViewModel.isOnWebrtc()) {
                val pid = HmsSdkHolder.getHmsSdk()?.localPeer?.peerID
                Logger.debug("@@LiveSessionActivity", "onJoin: student disconnect case on webrtc; pid: $pid")
                switchStudentToHls(Objects.requireNonNull(HmsSdkHolder.getHmsSdk()?.localPeer))

                runDelayed({
                    binding?.controls?.handRaiseIcon?.setImageDrawable(
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.ic_hand_raise,
                            theme
                        )
                    )
                    liveSessionViewModel.setHandRaised(false)
                }, 0)
            }
        }
    }

    override fun onMessageReceived(message: HMSMessage) {
        Logger.debug(
            "@@LiveSessionActivity",
            "onMessageReceived: type: ${message.type}; message:${message.message}"
        )
        when (message.type) {
            "chat".toUpperCase(Locale.ROOT) -> {
                if (message.sender.isLocal) return
                val time = DateUtils2.formatDate(
                    Date().time, DateUtils2.common_date
                ) ?: ""
                val msg: SendNewMessage = Gson().fromJson(message.message, SendNewMessage::class.java)
                SessionHelper.getInstance().addMessage(
                    Messages(
                        msg.user.name,
                        msg.message,
                        time,
                        NetworkEventType.INCOMING_MESSAGE.ordinal,
                        msg.user.id.toString(), false
                    )
                )
            }

            "poll_created".toUpperCase(Locale.getDefault()) -> {
                SessionHelper.getInstance().getEventBus().send(PollCreatedEvent(message.message))
            }

            "POLL_RESULT" -> {
                SessionHelper.getInstance().getEventBus().send(PollEndedWithResultEvent(message.message))
            }

            "TUTOR_MIC_MUTED" -> {
                if (isTutor) return@onMessageReceived
                SessionHelper.getInstance().getEventBus().send(TutorAudioDisabledEvent())
            }

            "TUTOR_MIC_UNMUTED" -> {
                if (isTutor) return@onMessageReceived
                SessionHelper.getInstance().getEventBus().send(TutorAudioEnabledEvent())
            }

            "TUTOR_VIDEO_ENABLED" -> {
                if (isTutor) return@onMessageReceived
                SessionHelper.getInstance().getEventBus().send(TutorVideoEnabledEvent())
            }

            "TUTOR_VIDEO_DISABLED" -> {
                if (isTutor) return@onMessageReceived
                SessionHelper.getInstance().getEventBus().send(TutorVideoDisabledEvent())
            }

            "CHAT_ENABLED" -> {
                if (isTutor) return@onMessageReceived
                SessionHelper.getInstance().getEventBus().send(ChatEnabledEvent())
            }

            "CHAT_DISABLED" -> {
                if (isTutor) return@onMessageReceived
                SessionHelper.getInstance().getEventBus().send(ChatDisabledEvent())
            }

            "END_LIVE_SESSION" -> {
                if (isTutor) return@onMessageReceived
                SessionHelper.getInstance().getEventBus().send(TutorEndedSessionEvent())
            }

            "HR_REQ_REJ" -> {
                Logger.debug(
                    "@@LiveSessionActivity",
                    "messageReceived: HR_REQ_REJ: msg: ${message.message}; type: ${message.type}"
                )
                val msg = Gson().fromJson(message.message, HandraiseMessage::class.java)
                if (isTutor) return@onMessageReceived
                Logger.debug(
                    "@@LiveSessionActivity",
                    "Constants.HR_REQ_REJ: ${msg.userId},   ${getDataManager().getCurrentUserId()}"
                )
                if (msg.userId!!.toInt() != getDataManager().getCurrentUserId()) return@onMessageReceived
                runDelayed({
                    showMessage(getString(R.string.handraise_denied), 0)
                    binding?.controls?.handRaiseIcon?.setImageDrawable(
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.ic_hand_raise,
                            theme
                        )
                    )
                    liveSessionViewModel.setHandRaised(false)
                }, 0)
                liveSessionViewModel.setHandRaiseState(HandRaiseRole.HR_NONE)
            }

            "STUDENT_MIC_UNMUTED" -> {
                if (isTutor) showGenericToast(getString(R.string.student_unmuted_the_mic), 0)
            }

            "STUDENT_MIC_MUTED" -> {
                if (isTutor) showGenericToast(getString(R.string.student_muted_the_mic), 0)
            }
        }
    }

    override fun onPause() {
        liveSessionViewModel.logEvent("i", "Onpause", "called")
        super.onPause()
    }
}
