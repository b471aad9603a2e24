package co.valmera.app.ui.antmedia.ui.session.activities

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import co.valmera.app.data.DataManager
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.live.events.StartSessionEvent
import co.valmera.app.ui.live.events.TutorAudioDisabledEvent
import co.valmera.app.ui.live.events.TutorAudioEnabledEvent
import co.valmera.app.ui.live.events.ChatEnabledEvent
import co.valmera.app.ui.live.events.ChatDisabledEvent
import co.valmera.app.ui.live.events.TutorVideoDisabledEvent
import co.valmera.app.ui.live.events.TutorVideoEnabledEvent
import co.valmera.app.ui.live.session.hms.adapters.HandRaiseState
import co.valmera.app.ui.live.session.hms.sdk.HmsSdkHolder
import co.valmera.app.ui.live.session.hms.helpers.SessionHelper
import co.valmera.app.ui.live.session.hms.viewmodel.LiveSessionViewModel
import co.valmera.app.ui.live.enums.NetworkEventType
import co.valmera.app.ui.common.extensions.isNotNullOrEmptyValue
import co.valmera.app.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import javax.inject.Inject

class LiveSessionActivity : BaseActivity(),
        Player.Listener,
        MediaSourceFactory,
        HMSUpdateListener,
        f.j.b {

    /**
     * This is the wait used before sending the status after a publish starts.
     */
    private var TIMEOUT_MILLIS = 7000L
    private var binding: LiveSessionBinding? = null
    private var pollAdapter: HandRaiseState? = null

    private var startTime: Long = 0
    private var isHandRaised = false
    private var isScreenSharing = false
    private var isAudioMuted = false
    private var isVideoMuted = false
    private var isVideoMuted2 = false
    private var isAudioMuted2 = false
    private var isFirstResume = true
    private var classStarted = false
    private var shouldAutoHideControls = false
    private var isTutor = false
    private var isCameraSwitched = false
    private var isImageShareRequested = false
    private var sessionId: Int = -1
    private var snackbar: Snackbar? = null
    private var agoraFlag: Int? = -1
    private var layoutMode = 1
    private var ended: Boolean? = false
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var liveSessionId: Int = -1
    private var dialog: Dialog? = null
    private var messageTextView: TextView? = null
    private var messageLayout: LinearLayout? = null

    private var currentPage = 1
    private var createdPollData: CreatedPollData? = null

    @Inject
    lateinit var analytics: DataManager


    fun onShareScreenClicked(view:View){
        if (mLiveSessionViewModel.isShareAllowed()){
            // The camera flag and video mute are set before the share action runs. The dialog is
            // dismissed for any view id, including unmatched ones.
            isCameraSwitched = true
            setVideoStatus(isVideoMute = true, sendEvent = true)
            when (view.id) {
                R.id.btnWhiteBoard -> {
                    showFragment(null)
                }

                R.id.btnShareScreen -> {
                    handleScreenShareState(permissionGranted = false)
                }

                R.id.btnShareImage -> {
                    isImageShareRequested = true
                    openImageCapture()
                }
            }
            dialog?.dismiss()
        }
    }

    override fun onStart() {
        Logger.d("@@LiveSessionActivity", "onStart: ")
        super.onStart()
        mLiveSessionViewModel.logEvent("i", "onStart", "called")
        // A blocked session ends here, before the permission or package checks.
        if (isSessionBlocked()) {
            onSessionBlocked()
            return
        }
        if (isTutor) {
            checkPermissions()
        } else {
            loadBlockedPackages()
        }
    }

    override fun onStop() {
        mLiveSessionViewModel.logEvent("i", "onStop", "called")
        // Nothing is stopped here while audio is muted. When it is not, a tutor disables local
        // media only if the room is not joined, and a student's player is stopped.
        if (!isAudioMuted) {
            if (isTutor) {
                if (!mLiveSessionViewModel.isRoomJoined()) {
                    HmsSdkHolder.setVideoEnabled(false)
                    HmsSdkHolder.setAudioEnabled(false)
                }
            } else {
                stopExoplayer()
            }
        }
        super.onStop()
    }

    override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) {
        Logger.d("@@LiveSessionActivity", "onTrackUpdate: source: ${track.source}; type: ${type.name}; id: ${track.trackId}; peer: ${peer.name}")

        if (isTutor) {
            when (type) {
                HMSTrackUpdate.TRACK_ADDED -> {
                    Logger.d("@@LiveSessionActivity", "onTrackUpdate: Track_Added for Tutor")
                    // Only the local peer's "regular" track is attached to the local surface.
                    // Other sources are ignored for tutors.
                    if (peer is HMSLocalPeer && track.source == "regular") runDelayed({
                        localVideoTrack = peer.videoTrack
                        binding?.localSurfaceView?.let {
                            localVideoTrack?.addSink(it)
                        }
                    }, 0)
                }

                else -> {
                }
            }
        } else {
            // Non-tutors pass every track update, of any type, to TrackUpdateAction.
            runDelayed(TrackUpdateAction(type, peer, this@LiveSessionActivity, track),0)
        }

    }

    fun onViewClick(view: View) {
        Logger.d("@@LiveSessionActivity", "onViewClick: ")
        when (view.id) {
            R.id.ivBackButton -> onBackPressed()
            co.valmera.eca.R.id.localGLSurfaceView, R.id.video_view -> {
                // While fragments are on the back stack, a tap on the video pops one instead of
                // toggling the controls.
                if (supportFragmentManager.backStackEntryCount > 0) {
                    onBackPressed()
                } else {
                    val topVisible = binding?.layoutTop?.root?.visibility == View.VISIBLE
                    if (topVisible) {
                        binding?.layoutBottom?.root?.visibility = View.GONE
                        binding?.layoutTop?.root?.visibility = View.GONE
                    } else {
                        binding?.layoutBottom?.root?.visibility = View.VISIBLE
                        binding?.layoutTop?.root?.visibility = View.VISIBLE
                        // Auto-hide is scheduled only when the controls are re-shown after the
                        // class has started.
                        if (shouldAutoHideControls && classStarted) {
                            hideVideoBottomTopViews()
                        }
                    }
                }
            }
            // The participant list opens only when layoutMode is 0.
            R.id.tvTotalParticipantCount, R.id.viewGroupBG -> if (layoutMode == 0) loadRoomFragment()
        }
    }

    fun loadBlockedPackages() {
        val sharedPref = getSharedPreferences("blocked_packages", MODE_PRIVATE)
        val blockedpackages = sharedPref.getString("packages", null)
        // A null or empty stored value skips parsing. Parse errors are logged to both the view
        // model and Crashlytics, and are not rethrown.
        if (blockedpackages.isNotNullOrEmptyValue()) {
            try {
                val type = object : TypeToken<ArrayList<String>>() {}.type
                val data: ArrayList<String> = Gson().fromJson(blockedpackages, type)
                onBlockedPackagesFetched(data)
            } catch (ex: Exception) {
                mLiveSessionViewModel.logEvent("e", "checkSecurePackages", "called ${ex}," + ex.message)
                FirebaseCrashlytics.getInstance().log(ex.message
                        ?: "Exception while parsing blocked packages in LiveSessionActivity : 3795")
            }
        }
    }

    fun handlePublishStarted(streamId:String) {
        Logger.d("@@LiveSessionActivity", "onPublishStarted: ")
        mLiveSessionViewModel.logEvent("i", "onPublishStarted", "called")
        // The local participant is added only on the first publish start. Later publish starts
        // only log, on the UI thread.
        if (mLiveSessionViewModel.isParticipantAdded().not()) {
            Logger.d("@@LiveSessionActivity", "onPublishStarted: creating participant")
            val roomParticipant = RoomParticipants(
                    getString(R.string.user_name_you,this.getSessionTitle()),
                    SessionHelper.getInstance().getLocalStreamId(),
                    android.R.drawable.sym_contact_card,
                    false,
                    false,
                    NetworkEventType.REJECTED.ordinal,
                    layoutMode,
                    analytics.getLoginId(),
                    "",
                    false,
                    null,
                    null
            )

            // The local entry is inserted at index 0 so it comes first in the participant list.
            SessionHelper.getInstance().getParticipants().add(0, roomParticipant)

            SessionHelper.getInstance().getParticipants().size
            SessionHelper.getInstance().notifyParticipantsChanged()
            // The size is read after the insert, so the count includes the local participant.
            val size = SessionHelper.getInstance().getParticipants().size
            SessionHelper.getInstance().updateParticipantCount(size)

            SessionHelper.getInstance().getRxBus().send(StartSessionEvent())

        } else {
            runOnUiThread {
                logPublishStarted(streamId)
            }
        }

        // This scope is created here and is not lifecycleScope, so it is not cancelled when the
        // activity is destroyed.
        CoroutineScope(Dispatchers.Main).launch {
            if (this@LiveSessionActivity.isSessionEndRequested()) {
                endSessionNow()
            } else {
                // Nothing more is sent when the stored active batch differs from this session's
                // batch. The batch id is compared as a string.
                if (analytics.getActiveBatchId() != this@LiveSessionActivity.getBatchId().toString()) {
                    return@launch
                }
                // The 7000 ms wait is skipped while leaving. The joined-room check comes after the
                // wait, so the room state is read as it stands when the wait ends.
                if (isLeavingFlag().not()) delay(TIMEOUT_MILLIS)
                if (mLiveSessionViewModel.isRoomJoined()) {
                    SessionHelper.getInstance().sendVideoStatus(false, 106, "")
                    mLiveSessionViewModel.updateAudioMuted(false)
                    mLiveSessionViewModel.updateMetaData()
                }
            }

        }

        // Screen capture restarts only when the hand is raised, sharing is on and the room is
        // joined. The flags are reset before the capture starts.
        if (isHandRaised && isScreenSharing) if (mLiveSessionViewModel.isRoomJoined()) {
            isCameraSwitched = false
            isScreenSharing = false
            isFirstResume = true
            startScreenCapture()
        }
    }

    fun showPoll() {
        createdPollData?.let { poll ->
            startPollTimer((poll.duration ?: 60) * 1000L)
            binding?.layoutPoll?.root?.let {
                it.visibility = View.VISIBLE
                // Status and both control bars are hidden while the poll is visible.
                binding?.tvStatus?.visibility = View.GONE
                binding?.layoutBottom?.root?.visibility = View.GONE
                binding?.layoutTop?.root?.visibility = View.GONE

                // A null or blank question hides both the question text and its divider.
                if (poll.question.isNullOrBlank()) {
                    it.findViewById<View>(R.id.divider).visibility = View.GONE
                    it.findViewById<AppCompatTextView>(R.id.question_tv).visibility = View.GONE
                } else {
                    it.findViewById<AppCompatTextView>(R.id.question_tv).text = poll.question
                }

                // Each call builds a new adapter, replacing any adapter from an earlier poll.
                pollAdapter = HandRaiseState(::onOptionSelected)

                it.findViewById<RecyclerView>(R.id.option_rv).adapter = pollAdapter

                // Options are ordered by OptionIndexComparator. A null option list is passed on
                // unchanged.
                pollAdapter?.submitList(poll.optionList?.sortedWith(OptionIndexComparator()))

                it.findViewById<AppCompatImageView>(R.id.close_iv).setOnClickListener { view ->
                    togglePollOptions(it, poll, view)
                }


            }
        }

    }

    fun applyTutorMetaData(metaDataJson:String) {
        Logger.d("@@LiveSessionActivity", "checkTutorMetaData: ")
        try {
            // Any failure is swallowed, including malformed JSON or a null parse result, and no
            // event is sent.
            val tutorMetaData = Gson().fromJson(metaDataJson, HMSMetaData::class.java)
            // Status values other than the listed strings send no event.
            when (tutorMetaData.micStatus) {
                "TUTOR_MIC_MUTED" -> SessionHelper.getInstance().getRxBus().send(TutorAudioDisabledEvent())
                "TUTOR_MIC_UNMUTED" -> SessionHelper.getInstance().getRxBus().send(TutorAudioEnabledEvent())
            }
            when (tutorMetaData.videoStatus) {
                "TUTOR_VIDEO_ENABLED" -> SessionHelper.getInstance().getRxBus().send(TutorVideoEnabledEvent())
                "TUTOR_VIDEO_DISABLED" -> SessionHelper.getInstance().getRxBus().send(TutorVideoDisabledEvent())
            }
            when (tutorMetaData.chatStatus) {
                "CHAT_ENABLED" -> {
                    // Chat events are sent only on a real change: enable only while disabled,
                    // disable only while enabled.
                    if (SessionHelper.getInstance().getChatDisabled().get())
                        SessionHelper.getInstance().getRxBus().send(ChatEnabledEvent())
                }
                "CHAT_DISABLED" -> {
                    if (!SessionHelper.getInstance().getChatDisabled().get())
                        SessionHelper.getInstance().getRxBus().send(ChatDisabledEvent())
                }
            }
        } catch (e: Exception) {
        }
    }

    fun createErrorDialog2(): AlertDialog {
        // The exit flags are set before the 1000 ms delay, and cleanup runs after the dialog is
        // dismissed.
        return AlertDialog.Builder(this).setNegativeButton(R.string.exit) { dialog, _ ->
            lifecycleScope.launch(Dispatchers.Main) {
                sessionErrorEndNow = true
                rejoinTheHMSRoom = false
                delay(1000)
                dialog?.dismiss()
                disconnectingSessionProgressbar()
                performCleanUp(0)
            }
        }.setPositiveButton(R.string.retry) { dialog, _ ->
            lifecycleScope.launch(Dispatchers.Main) {
                // Retry goes ahead without a connection. The toast only informs the user.
                if (!isInternetAvailable()) {
                    showToast(R.string.connection_error)
                }
                sessionErrorEndNow = false
                rejoinTheHMSRoom = true
                delay(1000)
                dialog?.dismiss()
                rejoinHMSSession()
            }
        }.setCancelable(false).create()
    }

    fun handleSessionEnd() {
        // The video status goes out only when the room is joined, but the paused label is shown
        // either way. Metadata is always updated at the end.
        if (isVideoMuted2) {
            if (mLiveSessionViewModel.isRoomJoined()) {
                SessionHelper.getInstance().sendVideoStatus(true, 106, "")
            }
            runOnUiThread {
                showPausedVideoLabel()
            }
        }
        if (isAudioMuted2) {
            mLiveSessionViewModel.updateAudioMuted(isAudioMuted2)
            runOnUiThread {
                showMicDisabledMessage()
            }
        }
        mLiveSessionViewModel.updateMetaData()
    }
}
