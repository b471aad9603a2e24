package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.DialogInterface
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.material.snackbar.Snackbar
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.antmedia.ui.session.viewmodel.LiveSessionViewModel
import co.valmera.app.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.sdk.HMSUpdateListener

class LiveSessionActivity : BaseActivity(), Player.Listener,
    MediaSourceFactory, HMSUpdateListener, f.j.b_2 {

    companion object {
        private const val TAG = "@@LiveSessionActivity"

        @JvmStatic
        fun onTutorEndedSession(activity: LiveSessionActivity) {
            activity.updateOnUiThread()
            activity.showDisconnecting()
            activity.showGenericToast(activity.getString(R.string.tutor_ended_session), 1)
        }

        @JvmStatic
        fun startObservers(activity: LiveSessionActivity) {
            activity.observeChatCount()
            activity.observeMuteNotification()
            activity.observeDownloadSpeed()
            activity.observeUploadSpeed()
            activity.observeViewModelErrors()
            activity.observeParticipantCount()
            activity.observeLiveEvents()
            activity.observeInternetFlowDialog()
        }

        @JvmStatic
        fun onEndLiveClassSuccess(activity: LiveSessionActivity, model: EndLiveClassResponseModel) {
            // The clean-up runs one second after the end request succeeds.
            activity.scheduleCleanUp(1000L)
        }

        @JvmStatic
        fun onTimerTick(activity: LiveSessionActivity) {
            activity.updateTimeOnScreen(activity.startTime)
        }

        @JvmStatic
        fun onPollToggle(activity: LiveSessionActivity) {
            // A visible poll layout counts as opening. It restarts the tick and replaces
            // pollResults with a fresh empty list, so earlier results are not shown again.
            if (activity.binding?.pollLayout?.root?.visibility == View.VISIBLE) {
                activity.binding?.pollLayout?.root
                    ?.findViewById<AppCompatImageView>(R.id.close_iv)
                    ?.setImageResource(R.drawable.ic_poll_down)
                activity.isPollOpen = true
                // A delay of 0 still posts the runnable to the view's queue, so it runs after this
                // method returns, not inline.
                activity.binding?.pollLayout?.root?.postDelayed(activity.tickRunnable, 0L)
                activity.pollResults = ArrayList()
            } else {
                activity.isPollOpen = false
                activity.showPoll()
            }
        }

        @JvmStatic
        fun onPlayerClicked(activity: LiveSessionActivity, view: View) {
            // The 100 ms delay gives a double tap time to set isDoubleTapTriggered before this
            // single-tap branch runs. When the flag is set, this tap only clears it, so the next
            // tap behaves normally.
            activity.runDelayed({
                if (!activity.isDoubleTapTriggered) {
                    // While fragments are on the back stack, a tap pops one of them instead of
                    // toggling the control bars.
                    if (activity.supportFragmentManager.backStackEntryCount > 0) {
                        activity.onBackPressed()
                    } else {
                        // A single tap toggles the control bars
                        if (activity.binding?.topBar?.root?.visibility == View.VISIBLE) {
                            activity.binding?.bottomControls?.root?.visibility = View.GONE
                            activity.binding?.topBar?.root?.visibility = View.GONE
                        } else {
                            activity.binding?.bottomControls?.root?.visibility = View.VISIBLE
                            activity.binding?.topBar?.root?.visibility = View.VISIBLE
                            // Controls shown again hide on a timer only when the session has ended
                            // and isLeavingFlag is set; otherwise they stay visible.
                            if (activity.isEnded() && activity.isLeavingFlag) {
                                activity.scheduleHideControls()
                            }
                        }
                    }
                    Logger.d(TAG, "isDoubleTapTriggered: ${activity.isDoubleTapTriggered}")
                } else {
                    activity.isDoubleTapTriggered = false
                    Logger.d(TAG, "isDoubleTapTriggered: ${activity.isDoubleTapTriggered}")
                }
            }, 100L)
        }

        @JvmStatic
        fun onLiveEventsError(throwable: Throwable) {
            Logger.d(TAG, "observeLiveEvents: error: $throwable")
        }

        @JvmStatic
        fun onShowcaseCancelClicked(activity: LiveSessionActivity, view: View) {
            activity.actionQueue?.d()
        }

        @JvmStatic
        fun onPlayerTouched(gDetector: GestureDetector, view: View, event: MotionEvent): Boolean {
            // Returns whether the detector consumed the event, so unconsumed touches still reach
            // the view.
            return gDetector.onTouchEvent(event)
        }

        @JvmStatic
        fun onShowcaseDismissClicked(activity: LiveSessionActivity, view: View) {
            activity.actionQueue?.e()?.u()
        }

        @JvmStatic
        fun onMuteNotification(activity: LiveSessionActivity, isMuted: Boolean) {
            if (isMuted) {
                // 96 and 97 are the statuses of a rejected and of an ended hand-raise request
                if (activity.mLiveSessionViewModel.getHandRaiseStatus() == 96) {
                    activity.showGenericToast(activity.getString(R.string.raise_hand_request_rejected), 1)
                } else if (activity.mLiveSessionViewModel.getHandRaiseStatus() == 97) {
                    activity.showGenericToast(activity.getString(R.string.raise_hand_request_ended), 1)
                    // Dispatchers.Main keeps the view and player changes on the main thread.
                    CoroutineScope(Dispatchers.Main).launch {
                        activity.binding?.playerView?.visibility = View.VISIBLE
                        activity.binding?.surfaceView?.visibility = View.GONE
                        activity.simpleExoplayer.playWhenReady = true
                    }
                }
                // Every mute clears canSpeak and handRaised, whatever the hand-raise status is.
                activity.mLiveSessionViewModel.setCanSpeak(false)
                activity.mLiveSessionViewModel.setHandRaised(false)
                activity.binding?.bottomControls?.handRaiseIv?.setImageDrawable(
                    ResourcesCompat.getDrawable(activity.resources, R.drawable.ic_hand, activity.theme)
                )
                activity.updateOnUiThread()
                // Mirrors the isMuted value this callback last received.
                activity.isAudioMuted2 = true
            } else {
                activity.mLiveSessionViewModel.setCanSpeak(true)
                activity.runDelayed({
                    // The built string is discarded
                    StringBuilder().append(activity.mLiveSessionViewModel.getStreamPrefix()).append('u')
                        .append(activity.dataManager.getCurrentUserId()).toString()
                }, 0L)
                // The player view is swapped for the surface view and playback paused one second
                // after unmuting, while the toasts appear at once.
                activity.runDelayed({
                    activity.binding?.playerView?.visibility = View.GONE
                    activity.simpleExoplayer.playWhenReady = false
                    activity.binding?.surfaceView?.visibility = View.VISIBLE
                }, 1000L)
                activity.showGenericToast(activity.getString(R.string.raise_hand_request_accepted), 0)
                activity.showSnackbar(activity.getString(R.string.you_are_speaking), -2, 107)
                activity.isAudioMuted2 = false
            }
        }

        @JvmStatic
        fun onSessionStateChanged(activity: LiveSessionActivity, isActive: Boolean) {
            // Only the change to inactive does anything here; becoming active is ignored.
            if (!isActive) {
                activity.mLiveSessionViewModel.getSessionController()?.activeState?.m(false)
                activity.mLiveSessionViewModel.getSessionController()?.isActive = false
                // A tutor also marks the stream as stopped in the view model; a student only flags
                // the reset.
                if (activity.tutorMode) {
                    activity.tutorStateReset = true
                    activity.mLiveSessionViewModel.setStreamStopped(true)
                } else {
                    activity.studentStateReset = true
                }
            }
        }

        @JvmStatic
        fun dismissDialog(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        @JvmStatic
        fun postWaitTimeUpdate(activity: LiveSessionActivity, integer: Int?) {
            // The update may arrive off the main thread, so it is forwarded to the UI thread. A
            // null value is passed through unchanged.
            activity.runOnUiThread { onWaitTimeUpdated(activity, integer) }
        }

        @JvmStatic
        fun onWithdrawHandRaiseConfirmed(activity: LiveSessionActivity, dialog: DialogInterface, which: Int) {
            activity.binding?.bottomControls?.handRaiseIv?.setImageDrawable(
                ResourcesCompat.getDrawable(activity.resources, R.drawable.ic_hand, activity.theme)
            )
            activity.showGenericToast(activity.getString(R.string.hand_raise_request_has_been_withdrawn), 0)
            dialog.dismiss()
            activity.mLiveSessionViewModel.setHandRaised(false)
            // The player view and playback come back only while on stage; otherwise the views are
            // left as they are.
            if (activity.mLiveSessionViewModel.isOnStage()) {
                CoroutineScope(Dispatchers.Main).launch {
                    activity.binding?.playerView?.visibility = View.VISIBLE
                    activity.binding?.surfaceView?.visibility = View.GONE
                    activity.simpleExoplayer.playWhenReady = true
                }
            }
            with(activity.mLiveSessionViewModel) {
                // The cancel call uses whatever getHandRaiseData returns after handRaised has been
                // set to false.
                cancelHandRaise(getHandRaiseData())
            }
            activity.updateOnUiThread()
        }
    }

    private var isVideoOn = false

    private var isAudioMuted2 = false
    private var isVideoMuted2 = false

    /**
     * Every use goes through safe calls, so view updates become no-ops while binding is null.
     */
    var binding: LiveSessionBinding? = null

    private var snackbar: Snackbar? = null

    var titleView: TextView? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var isJoined = false
    /**
     * Both ids stay at -1 until one is assigned.
     */
    private var sessionId = -1
    private var liveSessionId = -1
    private var isScreenSharing = false

    private var tutorStateReset = false
    private var delayMillis: Long = 7000L
    private var endTimeMillis = 0L
    private var startTime = 0L

    private var actionQueue: m.a.a.a? = null

    private var studentStateReset = false

    private var isPollOpen = false
    private var pollResults: ArrayList<PollResultData> = ArrayList()
}
