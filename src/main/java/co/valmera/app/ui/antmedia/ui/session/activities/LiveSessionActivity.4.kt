package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.ServiceConnection
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.live.data.NetworkEventType
import co.valmera.app.ui.live.events.ClassStartedEvent
import co.valmera.app.ui.live.events.FragmentChangeEvent
import co.valmera.app.ui.live.events.LiveEvent
import co.valmera.app.ui.live.events.LogTimerEvent
import co.valmera.app.ui.live.events.PollCreatedEvent
import co.valmera.app.ui.live.events.PollEndedWithResultEvent
import co.valmera.app.ui.live.events.RaiseHandAcceptedEvent
import co.valmera.app.ui.live.events.RaiseHandEndedEvent
import co.valmera.app.ui.live.events.RaiseHandRejectedEvent
import co.valmera.app.ui.live.events.SessionConfigurationEvent
import co.valmera.app.ui.live.events.StartSessionEvent
import co.valmera.app.ui.live.events.StudentCallEndedEvent
import co.valmera.app.ui.live.events.StudentCallStartedEvent
import co.valmera.app.ui.live.events.TutorAudioDisabledEvent
import co.valmera.app.ui.live.events.TutorAudioEnabledEvent
import co.valmera.app.ui.live.events.TutorDisconnectedEvent
import co.valmera.app.ui.live.events.TutorEndedSessionEvent
import co.valmera.app.ui.live.events.TutorVideoDisabledEvent
import co.valmera.app.ui.live.events.TutorVideoEnabledEvent
import co.valmera.app.ui.live.session.common.helper.SessionHelper
import co.valmera.app.ui.live.session.common.viewmodel.LiveSessionViewModel
import co.valmera.app.utils.Logger
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.antmedia.PollResultDataHMS
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import f.j.b_2
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.video.sdk.HMSUpdateListener

/**
 * Receives player, HMS and live session events and drives the session screen from them.
 */
class LiveSessionActivity : BaseActivity(), Player.Listener,
    MediaSourceFactory, HMSUpdateListener, b_2 {

    private var binding: LiveSessionBinding? = null

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private lateinit var simpleExoplayer: SimpleExoPlayer
    private var titleView: TextView? = null
    private var bottomLayout: LinearLayout? = null
    private var serviceConnection: ServiceConnection? = null
    private var overlay: m.a.a.a? = null
    private var startTime: Long = 0L
    private var bitrate = 0
    private var currentPage: Int = 1
    private var batchName = ""
    private var endTimeMillis: Long = 0L
    private var createdPollData: CreatedPollData? = null
    private var isPollActive2: Boolean = false
    private var isCameraOn: Boolean = false
    private var isScreenSharing: Boolean = false
    private var canExitActivity: Boolean = false
    private var endCallRequested: Boolean = false
    private var isBlocked: Boolean = false
    private var classStarted: Boolean = false
    private var isStudentCallOngoing: Boolean = false
    private var isAudioMuted2: Boolean = false
    private var isFullScreen: Boolean = false
    private var isPlayerPaused: Boolean = false
    private var isChatOpen: Boolean = false
    private var sessionType: Int = -1
    private var liveSessionId: Int = -1
    /**
     * This is the wait, in milliseconds, before the tutor mic status notices are shown.
     */
    private var delayMillis: Long = 7000L
    private var exoPlayerUrl: String = ""
    private var serverUrl: String = ""
    private var reasonCode: Int? = -1
    private var pollResults = arrayListOf<PollResultData>()

    /**
     * Reacts to a live session event by updating the UI, the player and the view model.
     */
    fun observeLiveEvents(event: LiveEvent) {
        // There is no else branch, so event types not listed here are ignored.
        when (event) {
            is ClassStartedEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnClassStarted")
                mLiveSessionViewModel.sendLog(
                    "i",
                    "observeLiveEvents OnClassStarted",
                    "called"
                )
                classStarted = true
                mLiveSessionViewModel.setStreamKey(event.streamId)
                // The HLS address is built from the event's server and stream. For example, server
                // "S" and stream "abc" give "S/streams/abc_adaptive.m3u8".
                exoPlayerUrl = "${event.serverUrl}/streams/${event.streamId}_adaptive.m3u8"
                Logger.d("@@LiveSessionActivity", "Player URL: $exoPlayerUrl")
                startSessionIfNeeded()
                // Refreshing the player is skipped while the media is unpublished. The waiting
                // state and info text are cleared either way.
                runDelayed({
                    if (!isMediaUnpublished()) {
                        refreshPlayer()
                    }
                    setWaitingForTutor(false)
                    binding?.tvInfo?.isVisible = false
                }, 0)

                // Even after a start event, the top and bottom video views stay hidden once the
                // session is ended.
                if (isEnded()) {
                    hideVideoBottomTopViews()
                }
            }

            is FragmentChangeEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnFragmentChangeCalled")
                loadFragment(event.fragmentName, event.fragmentData, event.fragmentTag, false)
            }

            is StudentCallStartedEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnStudentCallStarted")
                isStudentCallOngoing = true
            }

            is StudentCallEndedEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnStudentCallEnded")
            }

            is SessionConfigurationEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnSessionConfigurationReceived")
                mLiveSessionViewModel.sendLog(
                    "i",
                    "OnSessionConfigurationReceived",
                    "called"
                )
                mLiveSessionViewModel.setStreamKey(event.configuration.streamKey)
                Logger.d("stream key", event.configuration.streamKey)
                serverUrl = event.configuration.serverUrl
                // These fields are assigned before startAntMediaSession, so any read of them
                // inside sees this configuration.
                bitrate = event.configuration.bitrate
                batchName = event.configuration.sessionToken
                startAntMediaSession()
            }

            is StartSessionEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnStartSession")
                // Returning here leaves observeLiveEvents entirely. Non-tutor mode does nothing
                // for this event.
                if (!getTutorMode()) return
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: startSession response received")
                runDelayed({

                    // The retry counter restarts before the response is observed.
                    retryCount = 0
                    mLiveSessionViewModel.getStartSessionResponse().observe(this) {
                        // This is a substring match, so any response text containing "success"
                        // counts.
                        if (it.contains("success")) {
                            if (!isNetworkDisconnected()) {
                                binding?.liRPStatus?.isVisible = false
                                binding?.tvPinnedStatus?.isVisible = false
                                val str = getString(R.string.connected)
                                showSystemStatusView(str, 0, NetworkEventType.NETWORK_CONNECTED.ordinal)
                                if (mLiveSessionViewModel.isAntMedia()) {
                                    SessionHelper.getInstance().onNetworkReconnected()
                                }
                            }

                            // Watched data is updated only when the stored last session id equals
                            // this one, which is when the same session is started again. The id is
                            // stored below, so the next start compares against this session.
                            if (getDataManager().getLastSessionId() == sessionId.toString()) {
                                updateSessionWatchedData(false, true)
                            }

                            setTutorMode(true)
                            updateHomeButtonIcon(false)
                            getDataManager().setLastSessionId(sessionId.toString())
                            updateMediaUnPublished(false)
                            mLiveSessionViewModel.setReconnecting(false)
                        }

                        Logger.d(
                            "session recording ",
                            mLiveSessionViewModel.getStreamId()
                        )
                        // Recording and onSessionStarted run whether or not the response reported
                        // success. Recording starts only while nothing is published yet.
                        if (!isPublished()) {
                            mLiveSessionViewModel.startRecording()
                        }
                        mLiveSessionViewModel.onSessionStarted()
                        mLiveSessionViewModel.sendLog(
                            "i",
                            "observeLiveEvents OnStartSession",
                            "called"
                        )
                    }
                }, 100)
            }

            is TutorVideoEnabledEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnTutorVideoEnabled")
                // On enable, the video state is refreshed first. The notice appears 800 ms later
                // and hides after another 3000 ms.
                lifecycleScope.launch(Dispatchers.Main) {
                    refreshTutorVideoState()
                    delay(800)

                    binding?.tvInfo?.text =
                        getString(R.string.tutor_unmuted_video)
                    binding?.tvInfo?.isVisible = true

                    delay(3000)
                    binding?.tvInfo?.isVisible = false
                }

            }

            is TutorVideoDisabledEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnTutorVideoDisabled")
                // On disable, the refresh waits 800 ms. There is no hide step here, so the muted
                // notice stays until another branch hides tvInfo.
                lifecycleScope.launch(Dispatchers.Main) {
                    delay(800)

                    refreshTutorVideoState()

                    binding?.tvInfo?.text =
                        getString(R.string.tutor_muted_video)
                    binding?.tvInfo?.isVisible = true
                }
            }

            is TutorAudioEnabledEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnTutorAudioEnabled")
                // The mic notice is delayed by delayMillis and is skipped if a Bluetooth headset
                // is connected when it fires.
                if (!getTutorMode()) return
                val str = getString(R.string.tutor_unmuted_mic)
                runDelayed({
                    if (!isBluetoothHeadsetConnected()) {
                        showSystemStatusView(str, -1, 108)
                    }
                }, delayMillis)
            }

            is TutorAudioDisabledEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnTutorAudioDisabled")
                // Like the unmute branch, this is tutor-only, delayed, and suppressed while a
                // Bluetooth headset is connected.
                if (!getTutorMode()) return
                val str = getString(R.string.tutor_muted_mic)
                runDelayed({
                    if (!isBluetoothHeadsetConnected()) {
                        showSystemStatusView(str, -2, 108)
                    }
                }, delayMillis)
            }

            is TutorDisconnectedEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnTutorDisconnected")
                // Clearing classStarted marks the class as not running until the next
                // ClassStartedEvent.
                classStarted = false
                runDelayed({
                    val msg = getString(R.string.network_issue_tutor_end_error)
                    showSystemStatusView(msg, -2, NetworkEventType.TUTOR_NETWORK_DISCONNECTED.ordinal)
                    // Clearing the surface removes the last frame shown before the disconnect.
                    simpleExoplayer.clearVideoSurface()
                }, 0)
            }

            is TutorEndedSessionEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnTutorEndedSession")
                // The tutor-ended notice is ignored for the tutor, and also while an end call,
                // block, screen share or exit is already in progress. Otherwise the session is
                // left with the current reasonCode, which starts at -1.
                if (endCallRequested || getTutorMode() || isBlocked || isScreenSharing || canExitActivity) return
                // runOnUiThread lets this branch be entered from any thread.
                runOnUiThread { setWatchTimerView() }
                mLiveSessionViewModel.leaveSession(liveSessionId, null, reasonCode)
                mLiveSessionViewModel.getLeaveSessionResponse().observe(this) {
                    onLeaveSessionResponse(it)
                }
            }

            is RaiseHandAcceptedEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnRaiseHandRequestAccepted")
                mLiveSessionViewModel.setRaiseHandAccepted(true)
                runDelayed({
                    val streamName = "${mLiveSessionViewModel.getStreamId()}u${getDataManager().getUserId()}"
                }, delayMillis = 0)

                runDelayed({
                    // One second after acceptance, the stream player is paused and hidden and the
                    // surface view is shown. RaiseHandEndedEvent reverses these three steps.
                    binding?.playerView?.isVisible = false
                    simpleExoplayer.playWhenReady = false
                    binding?.constraintSurfaceScreenView?.isVisible = true
                }, 1000)
                showGenericToast(getString(R.string.raise_hand_request_accepted), Toast.LENGTH_SHORT)
                val msg = getString(R.string.you_are_speaking)
                showSnackbar(msg, -2, 107)
                // Acceptance leaves the mic unmuted, while rejection sets it muted.
                isAudioMuted2 = false
            }

            is RaiseHandRejectedEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnRaiseHandRequestRejected")
                showGenericToast(getString(R.string.raise_hand_request_rejected), Toast.LENGTH_LONG)
                mLiveSessionViewModel.setRaiseHandAccepted(false)
                mLiveSessionViewModel.setHandRaised(false)

                binding?.llQuality?.tvRotateCamera?.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.ic_hand,
                        theme
                    )
                )
                updateOnUiThread()
                isAudioMuted2 = true
            }

            is RaiseHandEndedEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnRaiseHandRequestEnded")
                showGenericToast(getString(R.string.raise_hand_request_ended), Toast.LENGTH_LONG)
                CoroutineScope(Dispatchers.Main).launch {
                    binding?.playerView?.isVisible = true
                    binding?.constraintSurfaceScreenView?.isVisible = false
                    simpleExoplayer.playWhenReady = true
                }
            }

            is LogTimerEvent -> {
                // The remaining time drops by one on each timer event, but only for the tutor and
                // never when sessionType is 4.
                if (getTutorMode() && sessionType != 4) {
                    endTimeMillis--
                    runOnUiThread {
                        updateWatchTimeView()
                    }
                }
                // simpleExoplayer is lateinit, and reading it before assignment throws. The
                // isInitialized check lets timer events arrive before the player exists.
                if (!getTutorMode() && this::simpleExoplayer.isInitialized) {
                    Logger.d(
                        "Log CBDuration",
                        simpleExoplayer.contentBufferedPosition.toString()
                    )
                    Logger.d(
                        "Log TBDuration",
                        simpleExoplayer.totalBufferedDuration.toString()
                    )
                    Logger.d("Log seekable", simpleExoplayer.isCurrentWindowSeekable.toString())
                }
                Logger.d(
                    "Log timer :",
                    event.time
                )
            }

            is PollCreatedEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnPollCreated")
                mLiveSessionViewModel.sendLog(
                    "i",
                    "OnPollCreated",
                    "called " + event.sPollData
                )

                // A new poll is ignored while one is marked active.
                if (!isPollActive2) {
                    isCameraOn = false
                    createdPollData = Gson().fromJson(event.sPollData, CreatedPollData::class.java)

                    // Options without text are labelled A, B, C... by their position
                    var optionLabel = 'A'
                    // When the poll has no option list, labelling is skipped.
                    createdPollData?.optionList?.let { optionList ->
                        for (optionData in optionList) {
                            if (optionData.text == "") {
                                optionData.text = optionLabel.toString()
                            }
                            // The label advances for every option, including those that already
                            // have text, so each label matches its position. For example, options
                            // "Yes", "", "" become "Yes", "B", "C". Past the 26th option the label
                            // moves beyond 'Z' to the next character codes.
                            optionLabel++
                        }
                    }

                    // Selected options are reset only on the non-AntMedia path.
                    if (mLiveSessionViewModel.isAntMedia().not()) {
                        mLiveSessionViewModel.setSelectedOptions(ArrayList<Int>())
                    }

                    runOnUiThread {
                        setPollCreatedToolbar()
                    }
                }
            }

            is PollEndedWithResultEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnPollEndedWithResult")
                // The HMS branch appends to this list, so clearing it keeps results from an
                // earlier poll out. The AntMedia branch replaces the list with a freshly parsed
                // one instead.
                if (pollResults.size > 0) {
                    pollResults.clear()
                }

                if (mLiveSessionViewModel.isAntMedia()) {
                    val type = object : TypeToken<ArrayList<PollResultData>>() {}.type
                    pollResults = Gson().fromJson(event.sPollResult, type)
                    showPollResult(pollResults)
                } else {
                    val pollResult = Gson().fromJson(event.sPollResult, PollResultDataHMS::class.java)
                    pollResult.options.forEach {
                        // Only the index and the percent (converted to Float) are carried over
                        // into the shared PollResultData shape.
                        pollResults.add(PollResultData(it.index, it.percent.toFloat()))
                    }
                    showPollResult(pollResults)
                }
                mLiveSessionViewModel.sendLog(
                    "i",
                    "OnPollEndedWithResult",
                    "called " + event.sPollResult
                )
            }
        }
    }
}
