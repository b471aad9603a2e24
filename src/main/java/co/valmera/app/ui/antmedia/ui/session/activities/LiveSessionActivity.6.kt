package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.antmedia.ui.session.helpers.SessionHelper
import co.valmera.app.ui.antmedia.ui.session.poll.PollState
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.ui.antmedia.utils.NetworkEventType
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.Logger
import co.valmera.app.utils.events.ClassesUpdatedEvent
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.HMSUpdateListener

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener, f.j.b_2 {

    private var bottomMenuTouched: Boolean = false
    var classStarted = false
    private var antMediaTaskStarted = false
    private var snackbar: Snackbar? = null
    var startTime: Long = 0L
    var endTime: Long = 0L
    private var actionQueue: m.a.a.a? = null
    private var isDialogShown: Boolean = false
    private var parentView: LinearLayout? = null
    private var bitrate: Int = 0
    var endTimeMillis: Long = 0L
    private var createdPollData: CreatedPollData? = null
    private var analyticsTracker: c.b.a.c_2? = null
    var isPollActive: Boolean = false
    private var isPollLocked: Boolean = false
    private var isHandRaised3: Boolean = false
    var isScreenSharing: Boolean = false
    private var hmsVideoTrack: HMSVideoTrack? = null
    var binding: LiveSessionBinding? = null
    private var endCallRequested: Boolean = false
    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var isAudioMuted2 = false
    private var bitratePopupMenu: PollState? = null
    /**
     * Stays -1 until assigned. liveSessionId is the id sent when the class is ended.
     */
    var sessionId: Int = -1
    var liveSessionId: Int = -1
    var currentPage = 1
    private var serverUrl: String = ""
    private var currentStatusMessage: String = ""
    private var endFlag: Boolean? = false
    private var agoraFlag: Int? = -1
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whichever
     * thread posts it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {

        @JvmStatic
        fun delegateUpdateOnUiThread(activity: LiveSessionActivity) {
            activity.updateOnUiThread()
        }

        @JvmStatic
        fun delegatePostStudentAudioStatus(activity: LiveSessionActivity, flag: Boolean) {
            activity.postStudentAudioStatus(flag)
        }

        @JvmStatic
        fun onAmsTutorErrorDialogClick(activity: LiveSessionActivity, dialog: DialogInterface?, which: Int) {
            // The dialog is dismissed and the room state reset before the local session ends.
            activity.lifecycleScope.launch(Dispatchers.Main) {
                dialog?.dismiss()
                resetRoomState(activity)
                delegateEndLocalSession(activity)
            }
        }

        @JvmStatic
        fun onViewerCountChanged(activity: LiveSessionActivity, count: Int?) {
            val countView = activity.binding?.layoutTopBar?.tvViewerCount
            // A null count is shown as the text "null", because Kotlin's toString on a null Int?
            // returns that string.
            countView?.text = count.toString()
            // a student still without a tutor after 5 s is told to wait and the tutor info is hidden
            activity.runDelayed({
                // Tutor mode and the leaving flag are read when the delayed block runs, not when
                // it is scheduled. A tutor joining or the user leaving within the 5 s cancels the
                // effect.
                if (!activity.getTutorMode() && !isLeavingFlag(activity)) {
                    val viewModel = activity.mLiveSessionViewModel
                    if (viewModel.isStudent()) {
                        val message = activity.getString(R.string.waiting_for_tutor)
                        delegateSnackbar(activity, message, -2, NetworkEventType.SESSION_TIMER_UPDATE.ordinal)
                        val tutorDetails = activity.binding?.llTutorDetails
                        tutorDetails?.visibility = View.GONE
                        val tutorStatus = activity.binding?.tvTutorStatus
                        tutorStatus?.visibility = View.GONE
                    }
                }
            }, 5000L)
        }

        @JvmStatic
        fun delegateDisposeHlsView(activity: LiveSessionActivity) {
            activity.disposeHlsView()
        }

        @JvmStatic
        fun delegateReconnectTutorConnection(activity: LiveSessionActivity) {
            activity.reconnectTutorConnection()
        }

        @JvmStatic
        fun onEndCallDialogCancel(activity: LiveSessionActivity, dialog: DialogInterface, which: Int) {
            // Cancelling clears the end-call request and leaves the class running.
            activity.endCallRequested = false
            dialog.dismiss()
        }

        @JvmStatic
        fun delegateDisposeWebRtcView(activity: LiveSessionActivity) {
            activity.disposeWebRtcView()
        }

        @JvmStatic
        fun delegateRejoinHMSSession2(activity: LiveSessionActivity) {
            activity.rejoinHMSSession2()
        }

        @JvmStatic
        fun onSessionEndedDialogClick(activity: LiveSessionActivity, dialog: DialogInterface?, which: Int) {
            // runOnUiThread runs the block immediately when already on the UI thread, and posts it
            // otherwise.
            activity.runOnUiThread { dismissAndClose(dialog, activity) }
        }

        @JvmStatic
        fun onNetworkQualityChanged(activity: LiveSessionActivity, quality: Int) {
            val viewModel = activity.mLiveSessionViewModel
            // The icon comes from the view model's network status, not from the quality argument.
            // Only the slow-network warning is posted to the UI thread.
            activity.setNetworkQualityIcon(viewModel.getNetworkStatus())
            activity.runOnUiThread { showSlowNetworkWarning(quality, activity) }
        }

        @JvmStatic
        fun onEndCallDialogConfirm(activity: LiveSessionActivity, dialog: DialogInterface, which: Int) {
            activity.showDisconnecting()
            // agoraFlag is passed as it stands. It starts at -1 unless set elsewhere.
            activity.mLiveSessionViewModel.endLiveClass(activity.liveSessionId, null, activity.agoraFlag)
            // The observer is bound to the activity lifecycle, so it is removed when the activity
            // is destroyed.
            activity.mLiveSessionViewModel.getEndLiveClassResponse().observe(activity) { model ->
                onEndLiveClassResponse(activity, dialog, model)
            }
        }

        @JvmStatic
        fun delegateEndHmsRoom(activity: LiveSessionActivity) {
            activity.endHmsRoom()
        }

        @JvmStatic
        fun delegateHandleAudioError(activity: LiveSessionActivity, exception: Exception, flag: Boolean) {
            activity.handleAudioError(exception, flag)
        }

        @JvmStatic
        fun dismissAndClose(dialog: DialogInterface?, activity: LiveSessionActivity) {
            dialog?.dismiss()
            activity.showDisconnecting()
            // A delay of 0 schedules cleanup without waiting.
            activity.scheduleCleanUp(0L)
        }

        @JvmStatic
        fun showSlowNetworkWarning(quality: Int, activity: LiveSessionActivity) {
            // Values of 2 or less trigger the warning. setViewActive runs for every quality value.
            if (quality <= 2) {
                val message = activity.getString(R.string.network_slow_error)
                activity.showSnackbar(message, 0, NetworkEventType.NETWORK_DISCONNECTED.ordinal)
            }
            activity.setViewActive()
        }

        @JvmStatic
        fun onEndLiveClassResponse(activity: LiveSessionActivity, dialog: DialogInterface, model: EndLiveClassResponseModel?) {
            val viewModel = activity.mLiveSessionViewModel
            if (!viewModel.isStudent()) {
                // Only a tutor-side user tears down the stream, and only while connected with the
                // class started. Role 0 publishes, so it stops publishing; every other role stops
                // playing.
                if (SessionHelper.getInstance().isConnected() && activity.classStarted) {
                    if (activity.getRole() == 0) {
                        SessionHelper.getInstance().stopPublishing()
                    } else {
                        SessionHelper.getInstance().stopPlaying()
                    }
                }
            }
            dialog.dismiss()
            (activity.application as ValmeraApplication).getBus().send(ClassesUpdatedEvent(activity.endFlag))
            model?.data?.shareabilityDialog?.let { shareabilityDialog ->
                (activity.application as ValmeraApplication).getBus().send(shareabilityDialog)
            }
            // Cleanup here is delayed 500 ms, unlike the 0 ms cleanup used by the other dialog
            // paths.
            activity.scheduleCleanUp(500L)
        }

        @JvmStatic
        fun delegateEndLiveSession(activity: LiveSessionActivity) {
            activity.endLiveSession()
        }

        @JvmStatic
        fun delegateHandlePlaybackError(activity: LiveSessionActivity, exception: ExoPlaybackException, flag: Boolean) {
            activity.handlePlaybackError(exception, flag)
        }

        @JvmStatic
        fun delegateEndLocalSession(activity: LiveSessionActivity) {
            activity.endLocalSession()
        }

        @JvmStatic
        fun delegateRestartExoPlayer(activity: LiveSessionActivity) {
            activity.restartExoPlayer()
        }

        @JvmStatic
        fun onFallbackDialogPositive(activity: LiveSessionActivity, dialog: DialogInterface, which: Int) {
            activity.logLiveInternetEvent(9, "setPositiveButton")
            activity.lifecycleScope.launch(Dispatchers.Main) {
                val viewModel = activity.mLiveSessionViewModel
                // postValue hands the value to the main thread later, so observers see it after
                // this coroutine finishes rather than inline.
                viewModel.getSessionState()?.fallbackRequested?.postValue(true)
            }
        }

        @JvmStatic
        fun delegateShowGenericToast(activity: LiveSessionActivity, message: String, type: Int) {
            activity.showGenericToast(message, type)
        }

        @JvmStatic
        fun delegateResetJoinFlag(activity: LiveSessionActivity) {
            activity.resetJoinFlag()
        }

        @JvmStatic
        fun onFallbackDialogNegative(activity: LiveSessionActivity, dialog: DialogInterface, which: Int) {
            activity.logLiveInternetEvent(10, "setNegativeButton")
            // Declining the fallback ends the session at once, with no rejoin.
            activity.scheduleCleanUp(0L)
        }

        @JvmStatic
        fun getBitrate(activity: LiveSessionActivity): Int {
            return activity.bitrate
        }

        @JvmStatic
        fun setBitrate(activity: LiveSessionActivity, value: Int) {
            activity.bitrate = value
        }

        @JvmStatic
        fun onPublishStarted(streamId: String?) {
            Logger.d("@@LiveSessionActivity", "onPublishStarted: $streamId")
            // A null stream id is still logged, but no publish event is recorded for it.
            if (streamId != null) {
                SessionHelper.getInstance().logPublishEvent(false, 154, streamId)
            }
        }

        @JvmStatic
        fun onPollToggleClick(activity: LiveSessionActivity, binding: View, pollData: CreatedPollData, view: View) {
            // This condition reduces to isPollActive || isPollLocked. In either case the tick
            // runnable is posted instead of the layout being toggled.
            if (activity.isPollActive && !activity.isPollLocked || activity.isPollLocked) {
                // With a 0 ms delay the tick runs on the next pass of the view's message queue. If
                // binding or the poll layout is null, nothing is posted.
                activity.binding?.layoutPoll?.root?.postDelayed(activity.getTickRunnable(), 0L)
            } else {
                // collapse the poll when its options are shown, expand it otherwise
                if (binding.findViewById<RecyclerView>(R.id.option_rv).visibility == View.VISIBLE) {
                    binding.findViewById<Group>(R.id.max_group).visibility = View.GONE
                    binding.findViewById<AppCompatImageView>(R.id.close_iv).setImageResource(R.drawable.ic_poll_up)
                } else {
                    val question = pollData.question
                    // A blank or null question shows the options list directly; otherwise the max
                    // group is shown.
                    if (question.isNullOrBlank()) {
                        binding.findViewById<RecyclerView>(R.id.option_rv).visibility = View.VISIBLE
                    } else {
                        binding.findViewById<Group>(R.id.max_group).visibility = View.VISIBLE
                    }
                    binding.findViewById<AppCompatImageView>(R.id.close_iv).setImageResource(R.drawable.ic_poll_down)
                }
            }
        }

        @JvmStatic
        fun getServerUrl(activity: LiveSessionActivity): String {
            return activity.serverUrl
        }

        @JvmStatic
        fun setBottomMenuTouched(activity: LiveSessionActivity, value: Boolean) {
            activity.bottomMenuTouched = value
        }

        @JvmStatic
        fun onHmsErrorDialogPositive(activity: LiveSessionActivity, dialog: DialogInterface?, which: Int) {
            // lifecycleScope cancels this coroutine if the activity is destroyed during the 1 s
            // delay. The dismiss and cleanup after it are then skipped.
            activity.lifecycleScope.launch(Dispatchers.Main) {
                // Both flags are set before the delay, so during that second the state already
                // reads "leave, not rejoin".
                setLeaveRequested(activity, true)
                setRejoinRequested(activity, false)
                delay(1000L)
                dialog?.dismiss()
                resetRoomState(activity)
                delegateCleanUp(activity, 0L)
            }
        }

        @JvmStatic
        fun getBitratePopupMenu(activity: LiveSessionActivity): PollState? {
            return activity.bitratePopupMenu
        }

        @JvmStatic
        fun setIsAudioMuted2(activity: LiveSessionActivity, value: Boolean) {
            activity.isAudioMuted2 = value
        }

        @JvmStatic
        fun showPausedMessage(activity: LiveSessionActivity) {
            val pausedMessage = activity.binding?.tvPausedMessage
            pausedMessage?.text = activity.resources.getText(R.string.you_paused_video)
            val pausedView = activity.binding?.tvPausedMessage
            pausedView?.visibility = View.VISIBLE
        }

        @JvmStatic
        fun onHmsErrorDialogNegative(activity: LiveSessionActivity, dialog: DialogInterface?, which: Int) {
            // This mirrors the positive path with the flags inverted. After the same 1 s delay the
            // session is rejoined instead of cleaned up.
            activity.lifecycleScope.launch(Dispatchers.Main) {
                // The connection-error toast appears only when the session is not active. The
                // rejoin is attempted either way.
                if (!isSessionActive(activity)) {
                    activity.showToast(R.string.connection_error)
                }
                setLeaveRequested(activity, false)
                setRejoinRequested(activity, true)
                delay(1000L)
                dialog?.dismiss()
                delegateRejoinHMSSession2(activity)
            }
        }

        @JvmStatic
        fun getCreatedPollData(activity: LiveSessionActivity): CreatedPollData? {
            return activity.createdPollData
        }

        @JvmStatic
        fun setBitratePopupMenu(activity: LiveSessionActivity, value: PollState?) {
            activity.bitratePopupMenu = value
        }

        @JvmStatic
        fun showMicDisabledToast(activity: LiveSessionActivity) {
            val message = activity.getString(R.string.mic_disabled)
            activity.showGenericToast(message, 0)
        }

        @JvmStatic
        fun getCurrentStatusMessage(activity: LiveSessionActivity): String {
            return activity.currentStatusMessage
        }

        @JvmStatic
        fun delegateAdjustPlayerLayoutMargins(activity: LiveSessionActivity) {
            activity.adjustPlayerLayoutMargins()
        }

        @JvmStatic
        fun getAnalyticsTracker(activity: LiveSessionActivity): c.b.a.c_2? {
            return activity.analyticsTracker
        }

        @JvmStatic
        fun setIsHandRaised3(activity: LiveSessionActivity, value: Boolean) {
            activity.isHandRaised3 = value
        }

        @JvmStatic
        fun getMainHandler(activity: LiveSessionActivity): Handler {
            return activity.mainHandler
        }

        @JvmStatic
        fun setIsDialogShown(activity: LiveSessionActivity, value: Boolean) {
            activity.isDialogShown = value
        }

        @JvmStatic
        fun getHmsVideoTrack(activity: LiveSessionActivity): HMSVideoTrack? {
            return activity.hmsVideoTrack
        }

        @JvmStatic
        fun setAntMediaTaskStarted(activity: LiveSessionActivity, value: Boolean) {
            activity.antMediaTaskStarted = value
        }
    }
}
