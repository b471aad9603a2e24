/*
 * Keeps the live session's state for the screen and makes its server calls. Each call goes through
 * run or send: the work runs on the io scheduler, and the result comes back on the main thread
 * into a LiveData the screen observes. Any error is logged and also posted to errorMessage. Most
 * other members are plain flags and values that the screen sets and reads back. The local SDK,
 * mute and metadata calls go through the HmsSdkHolder singleton. Pending calls are cancelled by
 * setDestroyed(true) and by onCleared, except the end-of-class call.
 */
package co.valmera.app.ui.antmedia.ui.session.viewmodels

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.antmedia.ErrorResponses
import co.valmera.app.data.model.antmedia.SubmitPollData
import co.valmera.app.data.model.antmedia.createSessionRM.CreateOVLiveSessionResponseModel
import co.valmera.app.data.model.antmedia.getExistingSession.GetExistingSessionResponseModel
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import co.valmera.app.data.network.services.LiveSessionService
import co.valmera.app.ui.antmedia.ui.session.SessionController
import co.valmera.app.ui.antmedia.ui.session.helpers.SessionHelper
import co.valmera.app.ui.antmedia.ui.session.hms.HandRaiseRole
import co.valmera.app.ui.antmedia.ui.session.hms.HmsSdkHolder
import co.valmera.app.utils.Logger
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.role.HMSRole
import org.webrtc.SurfaceViewRenderer
import javax.inject.Inject

/** A plain server answer with a message ("success" when it worked). */
class MessageResponse(val message: String? = null, val count: Int? = null)

/** The address the student's player should play. */
class StreamUrlResponse(val data: String? = null)

/** Connectivity and live state of the session, watched by the screen. */
class SessionState {
    /**
     * Set only by a successful startSession(id, ...), and cleared by endLiveClass and
     * prepareSession.
     */
    var isLive = false
    /**
     * startSession() overwrites this with isNetworkConnected(), which also reads the view model's
     * connectivity flag. So once connectivity is true, this becomes true as well.
     */
    var isConnected = false
    val liveStatusData = MutableLiveData<Boolean>()
    var internetStateHandled: Boolean? = false
    var networkStateHandled: Boolean? = false
    val internetAvailable = MutableLiveData<Boolean>()
    val networkAvailable = MutableLiveData<Boolean>()
    /**
     * Set directly by startSession() and posted by setConnectivity, so either the main thread or
     * another thread may be the writer.
     */
    val internetConnected = MutableLiveData<Boolean>()
    val fallbackRequested = MutableLiveData<Boolean>()
    val connected = MutableLiveData<Boolean>()
    val networkLiveData = MutableLiveData<Boolean>()
    var isFlow0Working: Boolean? = null
    var isAndroidCallbackFlowWorking: Boolean? = null
}

/** Session settings the server sent. */
class LiveSessionConfig(val isReconnectEnabled: Boolean)

/** The tutor of the session. */
class TutorInfo(private val id: Int) {
    fun getId() = id
}

/** The local user's mute state. */
class MuteState(private val audioMuted: Boolean, private val videoMuted: Boolean) {
    fun isAudioMuted() = audioMuted
    fun isVideoMuted() = videoMuted
}

/** Network availability as the system reports it. */
class NetworkState {
    /**
     * The active network may be null, and the == true check turns that case into false.
     */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
}

/**
 * The live session's state and its server calls: the session and room token, start, end and
 * leave, the student's stream address, hand raises and poll answers.
 */
class LiveSessionViewModel @Inject constructor(private val dataManager: DataManager) : ViewModel() {
    /**
     * Holds every call started through run. clear() disposes them but keeps the container open, so
     * later run calls still get added.
     */
    private val disposables = CompositeDisposable()
    private val homeDisposables = CompositeDisposable()
    /**
     * A getter, so dataManager.getService is called on every use and the view model stores no
     * service of its own.
     */
    private val service get() = dataManager.getService(LiveSessionService::class.java)

    private val state = SessionState()
    val networkState: NetworkState? = NetworkState()
    val muteLiveData = MutableLiveData<Boolean>()
    /** Poll answers waiting to go to the server; each one added is sent at once. */
    val pollAnswers = object : ArrayList<SubmitPollData>() {
        // super.add runs first, so the new answer is already in the list when submitPollAnswers
        // copies it.
        override fun add(element: SubmitPollData): Boolean = super.add(element).also { submitPollAnswers() }
    }
    /**
     * Set by any successful answer and never reset in this class.
     */
    var isPollSubmitted = false

    private val existingSession = MutableLiveData<GetExistingSessionResponseModel>()
    private val createSession = MutableLiveData<CreateOVLiveSessionResponseModel>()
    private val joinHms = MutableLiveData<JoinHMSSessionResponseModel>()
    private val joinResponse = MutableLiveData<JoinHMSSessionResponseModel>()
    private val startResponse = MutableLiveData<String>()
    private val endResponse = MutableLiveData<EndLiveClassResponseModel>()
    private val leaveResponse = MutableLiveData<String>()
    private val streamUrl = MutableLiveData<StreamUrlResponse?>()
    private val errorMessage = MutableLiveData<String>()
    private val endedSessionError = MutableLiveData<String?>()
    private val sessionError = MutableLiveData<String?>()
    private val errorResponse = MutableLiveData<ErrorResponses>()
    private val internetFlowNotWorking = MutableLiveData<Boolean?>()
    private val downloadSpeed = MutableLiveData<Int>()
    private val uploadSpeed = MutableLiveData<Int>()

    /**
     * -1 stands for no parsed id: setLiveSessionId("42") gives 42, but "abc" or "" gives -1.
     */
    private var liveSessionId = -1
    private var existingSessionId: String? = null
    private var isAgora: Int? = null
    private var streamKey = ""
    private var token = ""
    private var meetingUrl = ""
    private var rejoinDelay = 0L
    private var title = ""
    private var userName = ""
    private var analyticsLabel = ""
    private var hlsConfig: HMSHLSConfig? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var videoHeight = ""
    private var role = 1
    private var tutorJoined = false
    private var sessionStarted = false
    private var sessionEnded = false
    private var sessionInProgress = false
    private var destroyed = false
    private var timeEnded = false
    private var localLogEnabled = false
    private var playerStarted = false
    private var streamStopped = false
    private var streaming = false
    private var reconnectEnabled = true
    private var reconnecting = false
    private var retrying = false
    private var internetDisconnected = false
    private var connectivity = true
    private var fallbackActive = false
    private var handRaiseAllowed = false
    private var handRaiseDefault = false
    private var handRaiseEnabled = false
    private var handRaised = false
    private var handRaiseInProgress = false
    private var handRaiseRole = HandRaiseRole.HR_NONE
    private var raiseHandAccepted = false
    private var canSpeak = false
    private var pendingRoleChange: HMSRole? = null
    private var cameraOn = true
    private var micEnabled = true
    private var audioMuted = false
    private var webRtcActive = false
    private var webRtcEnabled = false
    private var webRtcInitialized = false
    private var screenShareTrack: HMSVideoTrack? = null
    private var tutorVideoTrack: HMSVideoTrack? = null
    private var localSurface: SurfaceViewRenderer? = null
    private var remoteSurface: SurfaceViewRenderer? = null
    private var selectedOptions = ArrayList<Int>()
    private var playbackItems: MutableList<Any> = ArrayList()
    private val controller = SessionController()
    private val logs = ArrayList<String>()

    // logs
    fun logEvent(level: String, tag: String, message: String) {
        // Lines are kept in logs only when local logging is on or the level is "e". Logger.d gets
        // every message at debug level, whatever the level argument is.
        if (localLogEnabled || level == "e") logs.add("$level/$tag: $message")
        Logger.d(tag, message)
    }

    fun logEvent(context: Context, eventName: String, bundle: Bundle) = trackAnalyticsEvent(context, eventName, bundle)

    fun trackAnalyticsEvent(context: Context, eventName: String, bundle: Bundle) {
        // Always kept, whatever localLogEnabled says. The bundle is stored through its toString.
        logs.add("event/$eventName: $bundle")
    }

    // the session
    fun setLiveSessionId(id: String) {
        liveSessionId = id.toIntOrNull() ?: -1
    }

    fun setIsAgora(agora: Int?) {
        isAgora = agora
    }

    fun isTutor() = dataManager.isTutor
    fun isStudent() = dataManager.isStudent
    fun setRole(layoutMode: Int) {
        role = layoutMode
    }

    fun setUserName(name: String) {
        userName = name
    }

    fun setAnalyticsLabel(label: String) {
        analyticsLabel = label
    }

    fun getTitle() = title
    fun getTutorName() = title
    /**
     * A tutor gets their own user id and a student gets -1.
     */
    fun getTutorInfo() = TutorInfo(if (isTutor()) dataManager.getUserId() else -1)
    fun setLocalLogEnabled(enabled: Boolean) {
        localLogEnabled = enabled
    }

    fun onExistingSessionLoaded() {
        sessionInProgress = true
    }

    fun clearPendingState() {
        pendingRoleChange = null
        handRaiseInProgress = false
    }

    fun hasTutorJoined() = tutorJoined
    fun isTutorOnline() = tutorJoined
    /**
     * Needs both flags: the session must be marked in progress, and neither a completed end nor a
     * completed leave may have happened yet.
     */
    fun isSessionActive() = sessionInProgress && !sessionEnded
    fun isSessionStarted() = sessionStarted
    fun isSessionEnded() = sessionEnded
    fun isSessionLive() = state.isLive
    fun isStreamLive() = streaming
    /**
     * False once HmsSdkHolder.reset or release has dropped the SDK.
     */
    fun isRoomJoined() = HmsSdkHolder.getSdk()?.getRoom() != null
    fun isParticipantAdded() = playerStarted
    fun setSessionInProgress(inProgress: Boolean) {
        sessionInProgress = inProgress
    }

    fun setDestroyed(isDestroyed: Boolean) {
        destroyed = isDestroyed
        // Clearing cancels pending calls, so their success lambdas never write LiveData for a
        // screen that is gone.
        if (isDestroyed) disposables.clear()
    }

    fun setTimeEnded(ended: Boolean) {
        timeEnded = ended
    }

    fun prepareSession() {
        sessionEnded = false
        // Resets the end and live flags before a new join. The server-call flags such as
        // sessionStarted are left as they are.
        state.isLive = false
    }

    /** The session starts from the connection state: the screen joins once it is connected. */
    fun startSession() {
        // connectivity starts true, so on a first call this yields true unless
        // setConnectivity(false) came earlier.
        state.isConnected = isNetworkConnected()
        state.internetConnected.value = state.isConnected
    }

    fun connectStream() {
        streaming = true
    }

    fun resumeLiveSession() = joinHmsSession()

    /** The tutor loads the session that exists; a student opens a viewer session for it. */
    fun fetchOrCreateSession(liveSessionId: Int, isTutor: Boolean, existingSessionId: String?, entityId: Int, sessionId: Int, name: String, agoraFlag: Int?) {
        // Stored before the call, so a later joinHmsSession, leaveSession(isTutor) or poll
        // submission uses this id even if the fetch fails.
        this.liveSessionId = liveSessionId
        this.existingSessionId = existingSessionId
        if (isTutor) {
            run(service.getExistingSession(liveSessionId)) {
                title = it.getExistingData().title
                existingSession.value = it
            }
        } else {
            run(service.createViewerSession(liveSessionId, name)) {
                // A missing data block or title leaves the title empty.
                title = it.data?.title.orEmpty()
                createSession.value = it
            }
        }
    }

    fun getExistingSessionLiveData(): LiveData<GetExistingSessionResponseModel> = existingSession
    fun getCreateSessionLiveData(): LiveData<CreateOVLiveSessionResponseModel> = createSession

    /** Asks the server for the room token, HLS and recording settings. */
    fun joinHmsSession() {
        // The same response goes to both LiveData, so observers of either getter get it.
        run(service.joinHmsSession(liveSessionId)) {
            joinResponse.value = it
            joinHms.value = it
        }
    }

    fun getJoinHmsSessionLiveData(): LiveData<JoinHMSSessionResponseModel> = joinHms
    fun getJoinSessionResponse(): LiveData<JoinHMSSessionResponseModel> = joinResponse

    fun setStreamKey(key: String) {
        streamKey = key
    }

    fun getStreamId() = streamKey
    fun getStreamPrefix() = "live_"
    fun setToken(token: String) {
        this.token = token
    }

    fun getHmsToken() = token
    fun setMeetingUrl(url: String) {
        meetingUrl = url
    }

    fun getMeetingUrl() = meetingUrl
    fun setRejoinDelay(delay: Long) {
        rejoinDelay = delay
    }

    fun setHlsConfig(config: HMSHLSConfig) {
        hlsConfig = config
    }

    fun getHlsConfig() = hlsConfig

    /** Tells the server the tutor's class went live. */
    fun startSession(liveSessionId: Int, existingSessionId: String?, agoraFlag: Int?) {
        // Set before the server replies, so hasTutorJoined is true even when the call fails.
        // sessionStarted and isLive change only on success.
        tutorJoined = true
        run(service.startSession(liveSessionId, existingSessionId, agoraFlag)) {
            sessionStarted = true
            state.isLive = true
            startResponse.value = it.message.orEmpty()
        }
    }

    fun startLiveSession(liveSessionId: Int, existingSessionId: String?, agoraFlag: Int?) = startSession(liveSessionId, existingSessionId, agoraFlag)

    fun getStartSessionResponse(): LiveData<String> = startResponse
    fun startRecording() = logEvent("i", "startRecording", "called")
    fun onSessionStarted() {
        sessionStarted = true
    }

    fun endLiveClass(liveSessionId: Int, unused: Nothing?, agoraFlag: Int?) {
        // Not one of the disposables: the cleanup clears the view models right after asking for the end.
        send(service.endLiveClass(liveSessionId, agoraFlag)) {
            // Only a successful reply marks the session ended. On failure the error path posts
            // errorMessage and the flags stay as they were.
            sessionEnded = true
            state.isLive = false
            endResponse.value = it
        }
    }

    fun getEndLiveClassResponse(): LiveData<EndLiveClassResponseModel> = endResponse

    fun leaveSession(liveSessionId: Int, unused: Nothing?, reasonCode: Int?) {
        // Unlike endLiveClass, this leaves state.isLive unchanged.
        run(service.leaveSession(liveSessionId, reasonCode)) {
            sessionEnded = true
            leaveResponse.value = it.message.orEmpty()
        }
    }

    /**
     * Both branches use the stored liveSessionId. The tutor passes the stored isAgora flag, while
     * a student always sends reason code 0.
     */
    fun leaveSession(isTutor: Boolean) = if (isTutor) endLiveClass(liveSessionId, null, isAgora) else leaveSession(liveSessionId, null, 0)

    fun rejoinSession(isTutor: Boolean) = joinHmsSession()

    fun getLeaveSessionResponse(): LiveData<String> = leaveResponse

    /** The student's stream address: the server may hand out another than the room's. */
    fun fetchStreamUrl(liveSessionId: String, url: String) {
        run(service.getStreamUrl(liveSessionId, url)) { streamUrl.value = it }
    }

    fun streamUrlData(): LiveData<StreamUrlResponse?> = streamUrl

    fun refreshStudentSession() = joinHmsSession()

    // errors
    fun getErrorMessage(): LiveData<String> = errorMessage
    fun showError(message: String) = postEndedSessionError(message)

    /** The session has ended: the screen takes the ended-session stream, then shows the error message. */
    fun postEndedSessionError(message: String) {
        // postValue allows calls from any thread. If two errors are posted before the main thread
        // runs, each LiveData delivers only the last one.
        endedSessionError.postValue(message)
        errorMessage.postValue(message)
    }
    fun postSessionError(message: String) = sessionError.postValue(message)
    fun getEndedSessionErrorLiveData(): LiveData<String?> = endedSessionError
    fun getSessionErrorLiveData(): LiveData<String?> = sessionError
    fun getErrorResponseLiveData(): LiveData<ErrorResponses> = errorResponse

    // connectivity
    fun getState(): SessionState? = state
    /**
     * A new object each call, built from the current reconnectEnabled.
     */
    fun getLiveSessionConfig(): LiveSessionConfig? = LiveSessionConfig(reconnectEnabled)
    fun setReconnectEnabled(enabled: Boolean) {
        reconnectEnabled = enabled
    }

    fun setInternetDisconnected(disconnected: Boolean) {
        internetDisconnected = disconnected
    }

    fun setConnectivity(connected: Boolean) {
        connectivity = connected
        // postValue, so an observer sees the change only after the main thread handles it.
        state.internetConnected.postValue(connected)
    }

    fun setConnected(connected: Boolean) {
        state.isConnected = connected
    }

    /**
     * True if either flag is true, for example isConnected false with connectivity true.
     */
    fun isNetworkConnected() = state.isConnected || connectivity
    fun isDisconnecting() = sessionEnded
    fun setFallbackActive(active: Boolean) {
        fallbackActive = active
    }

    /**
     * Returns the LiveData's current value, which is null until something sets it.
     */
    fun isFlow1Working() = state.internetAvailable.value
    fun isFlow2Working() = state.networkAvailable.value
    fun isFlow1Used() = state.internetStateHandled
    fun isFlow2Used() = state.networkStateHandled
    fun getInternetFlowNotWorking(): LiveData<Boolean?> = internetFlowNotWorking
    fun setReconnecting(isReconnecting: Boolean) {
        reconnecting = isReconnecting
    }

    fun reconnect() = joinHmsSession()
    fun isInternetRetrying() = retrying
    fun setRetrying(isRetrying: Boolean) {
        retrying = isRetrying
    }

    /**
     * Fixed at false, so isAntMediaSession and isNonHmsSession are false too.
     */
    fun isAntMedia() = false
    fun isAntMediaSession() = isAntMedia()
    fun isNonHmsSession() = isAntMedia()
    /**
     * The upload speed wins whenever it is set: upload 5 gives "Excellent". With no upload and
     * download 2 the result is "Average". With neither set, the default of 3 gives "Good".
     */
    fun getNetworkQualityLabel() = when (uploadSpeed.value ?: downloadSpeed.value ?: 3) {
        in 4..Int.MAX_VALUE -> "Excellent"
        3 -> "Good"
        else -> "Average"
    }

    fun getNetworkStatus() = getNetworkQualityLabel()
    fun getDownloadSpeed(): LiveData<Int> = downloadSpeed
    fun getUploadSpeed(): LiveData<Int> = uploadSpeed
    /** The room's count, which the room's joins and leaves change (SessionHelper). */
    fun getParticipantCount(): LiveData<Int> = SessionHelper.getInstance().getParticipantCount()

    // media
    fun isMediaControlEnabled() = !sessionEnded
    fun isMicBlocked() = !micEnabled
    fun isMicEnabled() = micEnabled
    fun updateMicStatus(enabled: Boolean) {
        micEnabled = enabled
    }

    fun updateAudioMuted(muted: Boolean) {
        audioMuted = muted
        muteLiveData.postValue(muted)
    }

    fun muteAudio(mute: Boolean) = HmsSdkHolder.muteLocalAudio(mute)
    /**
     * Video counts as muted when the camera is off.
     */
    fun getMuteState() = MuteState(audioMuted, !cameraOn)
    fun isTutorMicMuted() = audioMuted
    fun isTutorVideoOn() = cameraOn
    fun isVideoAllowed() = cameraOn
    fun setCameraOn(on: Boolean) {
        cameraOn = on
    }

    /** The tutor's mic, video and chat state goes to the room as the peer's metadata. */
    fun updateMetaData() {
        // The chat flag is read back from the holder, so it passes through unchanged. The user id
        // is passed as the metadata owner.
        HmsSdkHolder.updateMetadata(audioMuted, !cameraOn, HmsSdkHolder.isChatDisabled(), dataManager.getUserId())
    }

    fun isScreenShareActive() = screenShareTrack != null
    fun isShareAllowed() = isTutor()
    fun isHelperStreaming() = streaming
    fun isStudentStreamActive() = playerStarted
    /**
     * A student who cannot speak is treated as an HLS viewer.
     */
    fun isStudentHls() = !canSpeak
    fun isOnStage() = canSpeak
    fun isOnWebrtc() = webRtcActive
    fun updateStreaming(isStreaming: Boolean) {
        streaming = isStreaming
    }

    fun setStreamStopped(stopped: Boolean) {
        streamStopped = stopped
    }

    fun setPlayerStarted(started: Boolean) {
        playerStarted = started
    }

    fun getSessionController(): SessionController? = controller
    fun isWebViewEnabled() = false
    fun getUserWatermarkFlag() = true
    fun getLogoWatermarkFlag() = true

    fun setTrackSelector(selector: DefaultTrackSelector) {
        trackSelector = selector
    }

    fun setVideoHeight(height: String) {
        videoHeight = height
    }

    /** The qualities the menu offers: the stream's height and the lower standard ones. */
    fun getVideoQualities(): List<String> {
        // A height that is empty or not a number gives no qualities. "720" gives 720p, 480p, 360p
        // and 240p. "1000" gives the same list, and anything below 240 gives an empty one.
        val height = videoHeight.toIntOrNull() ?: return emptyList()
        return listOf(1080, 720, 480, 360, 240).filter { it <= height }.map { "${it}p" }
    }

    fun getPlaybackItems(): MutableList<Any> = playbackItems
    fun setPlaybackItems(items: ArrayList<Any>) {
        playbackItems = items
    }

    // tracks and WebRTC
    fun getScreenShareTrack() = screenShareTrack
    fun setScreenShareTrack(track: HMSVideoTrack?) {
        screenShareTrack = track
    }

    fun getTutorVideoTrack() = tutorVideoTrack
    fun setTutorVideoTrack(track: HMSVideoTrack?) {
        tutorVideoTrack = track
    }

    fun getLocalVideoTrack() = HmsSdkHolder.getSdk()?.getLocalPeer()?.videoTrack
    fun getRemoteVideoTrack() = tutorVideoTrack
    fun setLocalSurface(surface: SurfaceViewRenderer?) {
        localSurface = surface
    }

    fun setRemoteSurface(surface: SurfaceViewRenderer?) {
        remoteSurface = surface
    }

    fun setWebRtcActive(active: Boolean) {
        webRtcActive = active
    }

    fun isStudentInWebRtc() = webRtcActive
    fun isWebRtcInitialized() = webRtcInitialized
    fun setWebRtcEnabled(enabled: Boolean) {
        webRtcEnabled = enabled
    }

    fun setWebRtcInitialized(initialized: Boolean) {
        webRtcInitialized = initialized
    }

    // hand raise
    fun getStudentRole(): HMSRole? = HmsSdkHolder.getSdk()?.getRoles()?.firstOrNull { it.name == "student" }
    /**
     * Matched by exact role name. Null when there is no SDK or no role with that name.
     */
    fun getRoleForHandRaise(): HMSRole? = HmsSdkHolder.getSdk()?.getRoles()?.firstOrNull { it.name == "studenthandraise" }
    fun setHandRaiseAllowed(allowed: Boolean) {
        handRaiseAllowed = allowed
    }

    fun isHandRaiseAllowed() = handRaiseAllowed
    fun setHandRaiseDefault(default: Boolean) {
        // The default also sets the current enabled state, which setHandRaiseEnabled can change
        // later.
        handRaiseDefault = default
        handRaiseEnabled = default
    }

    fun setHandRaiseEnabled(enabled: Boolean) {
        handRaiseEnabled = enabled
    }

    fun isHandRaiseEnabled() = handRaiseEnabled
    fun isHandRaiseVisible() = handRaiseAllowed && !isTutor()
    fun isHandRaised() = handRaised
    fun setHandRaised(raised: Boolean) {
        handRaised = raised
    }

    fun setHandRaiseInProgress(inProgress: Boolean) {
        handRaiseInProgress = inProgress
    }

    fun setHandRaiseRole(role: HandRaiseRole) {
        handRaiseRole = role
        // Only HR_NONE lowers the hand here; every other role leaves handRaised as it was.
        if (role == HandRaiseRole.HR_NONE) handRaised = false
    }

    fun setHandRaiseState(role: HandRaiseRole) = setHandRaiseRole(role)
    fun setPendingRoleChange(role: HMSRole?) {
        pendingRoleChange = role
    }

    fun setRaiseHandAccepted(accepted: Boolean) {
        raiseHandAccepted = accepted
    }

    fun isHandRaiseAccepted() = raiseHandAccepted
    fun setCanSpeak(speak: Boolean) {
        canSpeak = speak
    }

    /** 96: the tutor declined the last hand raise; 97: the student's turn ended. */
    fun getHandRaiseStatus() = when (handRaiseRole) {
        // Any other role, including HR_NONE, gives 0.
        HandRaiseRole.HR_REQ_REJ -> 96
        HandRaiseRole.HR_REQ_ACC_WITHDRAW -> 97
        else -> 0
    }

    /** The student's hand-raise state, which the withdraw reads after the icon is lowered. */
    fun getHandRaiseData() = handRaiseRole

    /** The student's hand goes up or down on the server and in the room's metadata. */
    fun sendHandRaiseStatus(raised: Boolean) {
        // Local state changes before the server answers, so the screen shows the new state even if
        // the call fails. A failure still reaches errorMessage through send.
        handRaised = raised
        handRaiseRole = if (raised) HandRaiseRole.HR_REQ else HandRaiseRole.HR_REQ_WITHDRAW
        run(service.sendHandRaise(liveSessionId.toString(), raised)) {}
        // The enum name goes in as the value, so raising gives {"handraiseStatus":"HR_REQ"} and
        // lowering gives {"handraiseStatus":"HR_REQ_WITHDRAW"}.
        val metadata = "{\"handraiseStatus\":\"${handRaiseRole.name}\"}"
        // With no SDK in the holder, the metadata step is skipped and only the server call goes
        // out.
        HmsSdkHolder.getSdk()?.changeMetadata(metadata, object : live.hms.video.sdk.HMSActionResultListener {
            override fun onSuccess() {}
            override fun onError(error: live.hms.video.error.HMSException) = logEvent("e", "sendHandRaiseStatus", error.message)
        })
    }

    fun cancelHandRaise(role: HandRaiseRole) {
        // Any role other than HR_NONE, for example HR_REQ, lowers the hand through
        // sendHandRaiseStatus(false), which also sets the role to HR_REQ_WITHDRAW.
        if (role != HandRaiseRole.HR_NONE) sendHandRaiseStatus(false)
    }

    // polls
    fun setSelectedOptions(options: ArrayList<Int>) {
        selectedOptions = options
    }

    /** Sends the queued poll answers to the server; each is counted there once. */
    fun submitPollAnswers() {
        // Loops over a copy, so removing answers in the success callbacks never changes the list
        // being walked. An answer with an empty sessionId falls back to the stored id as text, for
        // example "42", or "-1" when none was parsed.
        ArrayList<SubmitPollData>(pollAnswers).forEach { answer ->
            run(service.submitPollAnswer(answer.sessionId.ifEmpty { liveSessionId.toString() }, answer.pollId, answer.optionIndex)) {
                // Only a successful reply removes the answer. A failed one stays queued and is
                // sent again by the next submit.
                pollAnswers.remove(answer)
                isPollSubmitted = true
            }
        }
    }

    fun destroyHomeCompositeDisposable() = homeDisposables.clear()

    private fun <T : Any> run(call: Observable<T>, onSuccess: (T) -> Unit) {
        // Keeping the subscription lets setDestroyed and onCleared cancel it. Calls made through
        // send alone are not kept.
        disposables.add(send(call, onSuccess))
    }

    private fun <T : Any> send(call: Observable<T>, onSuccess: (T) -> Unit) =
        call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(onSuccess) { e ->
            logEvent("e", "LiveSessionViewModel", e.message.orEmpty())
            // Runs on the main thread because of observeOn, so setting value directly is allowed.
            // The "e" level above means the error is always kept in logs.
            errorMessage.value = e.message.orEmpty()
        }

    override fun onCleared() {
        // Disposes all pending calls tracked here when the view model goes away.
        disposables.clear()
        homeDisposables.clear()
    }
}
