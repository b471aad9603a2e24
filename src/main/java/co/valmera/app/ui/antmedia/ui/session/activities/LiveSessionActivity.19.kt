package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import co.valmera.app.data.remote.errors.HmsErrorCode
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.live.session.hms.helper.SessionHelper
import co.valmera.app.ui.live.session.hms.sdk.HmsSdkHolder
import co.valmera.app.ui.live.session.hms.viewmodel.LiveSessionViewModel
import co.valmera.app.utils.Logger
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import events.callback.Listener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import network.connectivity.flow.ConnectivityObserver

class LiveSessionActivity :
    BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener,
    Listener {

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var isDisplayed = false
    private var isFirstLoad = false
    private var isFirstResume = true
    private var isImageShareRequested = false
    private var agoraFlag: Int? = -1
    private var classStarted = false
    private var binding: LiveSessionBinding? = null
    private var sessionId: Int = -1
    private var isTutor = false
    private var isScreenSharing = false
    private var isJoined = false
    private var existingSessionId: String? = null
    private var liveSessionId: Int = -1
    private var hlsStreamUrl: String? = null
    private var ended = false
    private var startTime: Long = 0
    private var bottomMenuTouched: Boolean = false
    private var isAudioMuted: Boolean = false
    private var isVideoMuted: Boolean = false
    private var delayMillis = 7000L

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Any other request code is left to the superclass alone.
        if (requestCode == 16) {
            // Granted only when every permission passed both checks
            var isGranted = false

            // An empty permissions array leaves isGranted false, so no connectivity observers
            // start.
            for (perm in permissions) {
                // A permission that still warrants a rationale ends the screen at once and stops
                // checking the rest.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                    isGranted = false
                    finishWithRequiredPermission()
                    break
                }
                if (!isPermissionGranted(perm)) {
                    isGranted = false
                    finishWithSettingsPermission()
                    break
                }
                isGranted = true
            }
            // Connectivity is observed only after every listed permission is confirmed granted.
            if (isGranted) {
                observeNetworkChange()
                observeInternetConnection()
            }
        }
    }

    override fun onResume() {

        mLiveSessionViewModel.logEvent("i", "onResume", "called")
        stopLiveClassService()

        // Both connectivity flows are launched on every resume, including the first, in scopes not
        // tied to this activity's lifecycle.
        ConnectivityObserver().observeInternetConnectivity()
            .onEach { isConnected ->
                mLiveSessionViewModel.setConnected(true)
                logLiveInternetEvent(2, "observeInternetConnectivity")

                // A null state or a null flag compares unequal to false, so nothing is posted
                // until the state exists.
                if (mLiveSessionViewModel.getState()?.internetStateHandled == false) {
                    if (!mLiveSessionViewModel.isInternetRetrying()) {
                        // The retrying flag is set before posting, so later emissions post nothing
                        // while it stays set.
                        mLiveSessionViewModel.setRetrying(true)
                        mLiveSessionViewModel.getState()?.internetAvailable?.postValue(isConnected)
                        logLiveInternetEvent(3, "observeInternetConnectivity")
                    }
                }
            }
            .launchIn(CoroutineScope(Dispatchers.Default))

        val connectivityObserver = ConnectivityObserver()
        connectivityObserver.observeNetworkConnectivity(applicationContext)
            .onEach { connectivity ->
                logLiveInternetEvent(4, "observeNetworkConnectivity")
                if (mLiveSessionViewModel.getState()?.networkStateHandled == false) {
                    if (!mLiveSessionViewModel.isInternetRetrying()) {
                        // This path checks the retrying flag but never sets it.
                        mLiveSessionViewModel.getState()?.networkAvailable?.postValue(connectivity.isAvailable())
                        logLiveInternetEvent(5, "observeNetworkConnectivity")
                    }
                }
            }
            .launchIn(CoroutineScope(Dispatchers.Default))

        // The first resume only starts the observers; session restoring and the image-share reset
        // below are skipped.
        if (isFirstResume) {
            isFirstResume = false
            super.onResume()
            return
        }

        if (mLiveSessionViewModel.isSessionLive()) {

            if (isTutor) {
                binding?.let {
                    it.tutorOverlayLayout?.root?.visibility = View.VISIBLE
                    it.tutorVideoLayout?.root?.visibility = View.VISIBLE
                    it.tutorVideoLayout?.root?.invalidate()
                }
                if (ended && classStarted) hideVideoBottomTopViews()

                if (mLiveSessionViewModel.isHelperStreaming()) {
                    // Video resumes only if the user had not muted it and the pause was not for an
                    // image share.
                    if (!isVideoMuted && !isImageShareRequested) {
                        SessionHelper.getInstance().updateStreamState(false, 106, "")
                        if (isScreenSharing) {
                            isScreenSharing = false
                            startScreenCapture()
                        }
                    }
                    if (!isAudioMuted && !isImageShareRequested) {
                        mLiveSessionViewModel.muteAudio(false)
                    }
                } else {
                    if (!isVideoMuted)
                        HmsSdkHolder.muteLocalVideo(true)
                    if (!isAudioMuted)
                        HmsSdkHolder.muteLocalAudio(true)
                }
                mLiveSessionViewModel.logEvent("i", "onResume tutor", "called")

            } else {
                if (!mLiveSessionViewModel.isStudentStreamActive()) {
                    // isDisplayed and isJoined are reset so the student rejoin is handled as a
                    // fresh join.
                    runDelayed({ reloadStudentStream() }, 0L)
                    isDisplayed = false
                    isJoined = false
                    mLiveSessionViewModel.refreshStudentSession()
                    mLiveSessionViewModel.logEvent("i", "onResume student", "called")
                }
            }
        }

        // Cleared after the checks above, so an image-share round trip skips unmuting for exactly
        // one resume.
        isImageShareRequested = false
        super.onResume()
    }

    override fun onReconnecting(error: HMSException) {
        Logger.debug("@@LiveSessionActivity", "onReconnecting: ")
        super.onReconnecting(error)
        Logger.info("@@LiveSessionActivity", "onReconnecting: error: ${error.description}")
        reportHmsError(error, HmsErrorCode.HMS_ERR_EVENT_RECONN)
    }

    override fun onReconnected() {
        super.onReconnected()
        Logger.debug("@@LiveSessionActivity", "onReconnected: ")
        updateOnUiThread()
        // Only tracks the tutor had not muted are unmuted after reconnecting.
        if (isTutor) {
            if (!isVideoMuted)
                HmsSdkHolder.getSdk()?.localPeer?.videoTrack?.setMute(false)
            if (!isAudioMuted)
                HmsSdkHolder.getSdk()?.localPeer?.audioTrack?.setMute(false)
        }
    }

    override fun onRemovedFromRoom(notification: HMSRemovedFromRoom) {
        super.onRemovedFromRoom(notification)
        Logger.debug("onRemovedFromRoom", "${notification.reason} ${notification.peerWhoRemoved} ${notification.roomWasEnded}")
        // lifecycleScope cancels this if the activity is destroyed within the delay, and no error
        // is shown.
        lifecycleScope.launch(Dispatchers.Main) {
            // Set before the delay so it is visible at once, while the error waits one second.
            isRemovedFromRoom = true
            val errorMessage: String = getString(R.string.label_ended_live_error, "101")

            delay(1000)
            mLiveSessionViewModel.showError(errorMessage)
        }
    }

    override fun onRoleChangeRequest(request: HMSRoleChangeRequest) {
        Logger.debug("@@LiveSessionActivity", "onRoleChangeRequest: ")
    }

    override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) {
        Logger.debug("@@LiveSessionActivity", "onRoomUpdate: roomName: ${hmsRoom.name} " +
                "type: $type; isExistingSession: $existingSessionId")
        if (type == HMSRoomUpdate.HLS_STREAMING_STATE_UPDATED) {
            // Acts only while no stream URL is held, using the first HLS variant the SDK reports.
            if (hlsStreamUrl.isNullOrEmpty()) {
                val urlList = HmsSdkHolder.getSdk()?.room?.hlsStreamingState?.variants
                urlList?.firstOrNull()?.hlsStreamUrl?.let { url ->
                    if (isTutor) {
                        // The tutor registers the session; only students start playback here.
                        mLiveSessionViewModel.startLiveSession(
                            this.liveSessionId,
                            this.existingSessionId,
                            agoraFlag
                        )
                    } else try {
                        // Only exceptions thrown directly by launch or fetchStreamUrl reach the
                        // catch below; failures inside the coroutine do not.
                        CoroutineScope(Dispatchers.Main).launch {
                            mLiveSessionViewModel.streamUrlData()
                                .observe(this@LiveSessionActivity) { urlResponse ->
                                    val streamUrl = urlResponse?.data ?: url
                                    if (streamUrl.isNotEmpty()) {
                                        setPlaybackUrl(streamUrl)
                                    } else {
                                        setPlaybackUrl(url)
                                    }
                                }
                        }
                        mLiveSessionViewModel.fetchStreamUrl(liveSessionId.toString(), url)
                    } catch (e: Exception) {
                        startPlayback(url)
                        reportLiveError(e, HmsErrorCode.API_ERR, "streamUrl api error")
                    }
                }
            }
        }
    }

    companion object
}
