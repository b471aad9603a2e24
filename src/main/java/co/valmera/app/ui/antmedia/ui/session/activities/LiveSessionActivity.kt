/*
 * Runs the live class screen for tutors and students on top of an HMS room. A join response from
 * the view model builds the SDK kept in HmsSdkHolder; tutors then start HLS streaming, and
 * students watch the HLS URL in ExoPlayer until an accepted hand raise moves them to the WebRTC
 * view. Room callbacks and broadcasts become LiveEvent objects on SessionHelper's event bus, and
 * observeLiveEvents applies them on the UI thread. Companion functions take the activity
 * explicitly and act as listener bodies and delegates. Delayed UI work goes through runDelayed,
 * and the exit paths end in scheduleCleanUp.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import android.Manifest
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.graphics.Path
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.media.AudioManager
import android.text.format.DateUtils
import live.hms.video.sdk.HMSMessageResultListener
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import com.vanniktech.emoji.EmojiManager
import com.vanniktech.emoji.google.GoogleEmojiProvider
import me.toptas.fancyshowcase.FancyShowCaseQueue
import me.toptas.fancyshowcase.FocusShape
import me.toptas.fancyshowcase.listener.OnCompleteListener
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.data.analytics.AnalyticsTracker
import co.valmera.app.data.analytics.events.EventTracker
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.ErrorResponses
import co.valmera.app.data.model.antmedia.Events
import co.valmera.app.data.model.antmedia.HandraiseMessage
import co.valmera.app.data.model.antmedia.JoinSession
import co.valmera.app.data.model.antmedia.Messages
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.data.model.antmedia.PollResultDataHMS
import co.valmera.app.data.model.antmedia.RoomParticipants
import co.valmera.app.data.model.antmedia.SendNewMessage
import co.valmera.app.data.model.antmedia.SubmitPollData
import co.valmera.app.data.model.antmedia.createSessionRM.CreateOVLiveSessionResponseModel
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingData
import co.valmera.app.data.model.antmedia.getExistingSession.GetExistingSessionResponseModel
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import co.valmera.app.data.remote.errors.HmsErrorCode
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.antmedia.player.CustomTrackSelectionFactory
import co.valmera.app.ui.antmedia.ui.session.LiveClassService
import co.valmera.app.ui.antmedia.ui.session.SessionController
import co.valmera.app.ui.antmedia.ui.session.adapters.PollAdapter
import co.valmera.app.ui.antmedia.ui.session.fragments.ChatFragmentFactory
import co.valmera.app.ui.antmedia.ui.session.fragments.ControlsFragmentFactory
import co.valmera.app.ui.antmedia.ui.session.fragments.OverlayFragmentFactory
import co.valmera.app.ui.antmedia.ui.session.fragments.ParticipantFragmentFactory
import co.valmera.app.ui.antmedia.ui.session.fragments.RoomFragment
import co.valmera.app.ui.antmedia.ui.session.helpers.SessionHelper
import co.valmera.app.ui.antmedia.ui.session.hms.HandRaiseRole
import co.valmera.app.ui.antmedia.ui.session.hms.HmsSdkHolder
import co.valmera.app.ui.antmedia.ui.session.popup.BitratePopupMenu
import co.valmera.app.ui.antmedia.ui.session.screensharing.ScreenCaptureService
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.ui.antmedia.utils.NetworkEventType
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.gone
import co.valmera.app.ui.common.utils.hide
import co.valmera.app.ui.common.utils.isNotNullOrEmptyValue
import co.valmera.app.ui.common.utils.show
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog2
import co.valmera.app.ui.live.events.ChatDisabledEvent
import co.valmera.app.ui.live.events.ChatEnabledEvent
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
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.AppUtils
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.ImageLoader
import co.valmera.app.utils.Logger
import co.valmera.app.utils.StringUtils
import co.valmera.app.utils.events.ClassesUpdatedEvent
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsCollector
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.util.Clock
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker
import com.treebo.internetavailabilitychecker.InternetConnectivityListener
import co.valmera.app.ui.antmedia.ui.session.fragments.WhiteboardFragment
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.Objects
import javax.inject.Inject
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSAudioTrackSettings
import live.hms.video.media.settings.HMSTrackSettings
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSSDK
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.sdk.models.HMSHLSConfig
import live.hms.video.sdk.models.HMSHLSMeetingURLVariant
import live.hms.video.sdk.models.HMSHlsRecordingConfig
import live.hms.video.sdk.models.HMSLocalPeer
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRemovedFromRoom
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest
import live.hms.video.utils.SharedEglContext
import me.toptas.fancyshowcase.FancyShowCaseView
import me.toptas.fancyshowcase.listener.DismissListener
import me.toptas.fancyshowcase.listener.OnViewInflateListener
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import network.connectivity.flow.ConnectivityObserver

/**
 * HMSUpdateListener is implemented because the activity itself is passed to join(), so onJoin,
 * onError, onPeerUpdate, onTrackUpdate and the other room callbacks arrive here.
 * InternetConnectivityListener is registered in setupDependencies and removed in onDestroy.
 * MediaSourceFactory is handed to the ExoPlayer builder in initExoPlayer, so media items resolve
 * through createMediaSource.
 */
class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener, InternetConnectivityListener {

    companion object {

        // Companion forms of the activity's members; each reaches the activity's own state.
        @JvmStatic
        fun isLeavingFlag(activity: LiveSessionActivity) = activity.isLeavingFlag

        /**
         * Called with true by onHmsErrorDialogPositive and with false by onHmsErrorDialogNegative.
         * isLeavingFlag then changes how a returning network, player source errors and the delayed
         * waiting-for-tutor check behave.
         */
        @JvmStatic
        fun setLeaveRequested(activity: LiveSessionActivity, requested: Boolean) {
            activity.isLeavingFlag = requested
        }

        /**
         * rejoinTheHMSRoom is the gate rejoinHMSSession checks before doing anything; onJoin
         * clears it again after a successful join.
         */
        @JvmStatic
        fun setRejoinRequested(activity: LiveSessionActivity, requested: Boolean) {
            activity.rejoinTheHMSRoom = requested
        }

        /**
         * Run before cleanup by the error dialogs, so a later session does not inherit the hand
         * raise role or SessionHelper's singleton state.
         */
        @JvmStatic
        fun resetRoomState(activity: LiveSessionActivity) {
            activity.mLiveSessionViewModel.setHandRaiseRole(HandRaiseRole.HR_NONE)
            SessionHelper.getInstance().reset()
        }

        @JvmStatic
        fun scheduleCleanUp(activity: LiveSessionActivity, delay: Long) = activity.scheduleCleanUp(delay)

        /**
         * Forwards to onViewerCountChanged, so a wait-time update is written into the viewer count
         * text and also schedules the same 5 s check for a missing tutor.
         */
        @JvmStatic
        fun onWaitTimeUpdated(activity: LiveSessionActivity, count: Int?) = onViewerCountChanged(activity, count)

        @JvmStatic
        fun showSnackbar(activity: LiveSessionActivity, message: String, duration: Int, type: Int) =
            activity.showSnackbar(message, duration, type)

        /**
         * Handles the end-class response for endLiveSession. Only a tutor whose session has
         * started releases SessionHelper here; a student's media teardown happens later in
         * scheduleCleanUp.
         */
        @JvmStatic
        fun onEndLiveClassResponse(activity: LiveSessionActivity, response: EndLiveClassResponseModel) {
            if (activity.isTutor && activity.mLiveSessionViewModel.isSessionStarted()) {
                SessionHelper.getInstance().release()
            }

            // All four dialogs are dismissed before the bus events, so none stays on screen while
            // the delayed cleanup below runs.
            activity.confirmDialog?.dismiss()
            activity.hmsErrorDialog?.dismiss()
            activity.dialog?.dismiss()
            activity.secondaryDialog?.dismiss()

            (activity.application as ValmeraApplication).getEventBus().send(
                ClassesUpdatedEvent(
                    activity.endFlag
                )
            )

            response.data?.shareabilityDialog?.let { shareabilityDialog ->
                (activity.application as ValmeraApplication).getEventBus().send(shareabilityDialog)
            }
            // Cleanup runs 500 ms later through runDelayed, so it is skipped if the activity is
            // already finishing by then.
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

        /**
         * Observed from SessionHelper.chatCount through observeChatCount. A positive count either
         * notifies SessionHelper, when the panel tagged "11" is visible, or shows the badge with
         * the number; zero or less hides the badge. Example: a count of 3 with the panel closed
         * shows a badge reading 3.
         */
        @JvmStatic
        fun onPollCountChanged(activity: LiveSessionActivity, integer: Int) {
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

        /**
         * Fed by the download speed LiveData. The icon comes from the view model's quality label
         * rather than from status; the slow-network check is posted to the UI thread because it
         * shows a snackbar.
         */
        @JvmStatic
        fun onNetworkStatus(activity: LiveSessionActivity, status: Int) {
            activity.setNetworkQualityIcon(activity.mLiveSessionViewModel.getNetworkQualityLabel())
            activity.runOnUiThread {
                showNetworkSlowError(status, activity)
            }
        }

        /**
         * Any status of 2 or less shows the student slow-network snackbar (2 shows it, 3 does
         * not). setViewActive runs either way, which may start the feature tour or schedule the
         * bars to hide.
         */
        @JvmStatic
        fun showNetworkSlowError(status: Int, activity: LiveSessionActivity) {
            if (status <= 2) {
                val message = activity.getString(R.string.network_slow_error_student)
                activity.showSnackbar(message, Snackbar.LENGTH_LONG,
                    NetworkEventType.NETWORK_DISCONNECTED.ordinal
                )
            }
            activity.setViewActive()
        }

        /**
         * Fed by getEndedSessionErrorLiveData. The response becomes hmsErrorDialog's message,
         * secondaryDialog is rebuilt, and an observer is registered on getErrorMessage whose
         * values overwrite that message and show the dialog through onErrorMessage.
         */
        @JvmStatic
        fun onEndedSessionError(activity: LiveSessionActivity, response: String?) {
            activity.hmsErrorDialog?.setMessage(response)
            activity.secondaryDialog = activity.createRejoinDialog()
            // Each value from the view model's error message is passed to onErrorMessage.
            activity.mLiveSessionViewModel.getErrorMessage().observe(activity) {
                onErrorMessage(activity, it)
            }
        }

        /**
         * Shows hmsErrorDialog, whose only button is OK wired to onHmsErrorDialogPositive, so from
         * here the user can only leave. A null or empty message falls back to the generic
         * try-again text; a space is appended in both cases.
         */
        @JvmStatic
        fun onErrorMessage(activity: LiveSessionActivity, it: String?) {
            if (it.isNullOrEmpty().not()) {
                activity.mLiveSessionViewModel.isSessionStarted()
                activity.hmsErrorDialog?.setMessage("$it ")
            } else {
                activity.mLiveSessionViewModel.isSessionStarted()
                activity.hmsErrorDialog?.setMessage("${activity.getString(R.string.something_went_wrong_try_again)} ")
            }
            activity.hmsErrorDialog?.show()
        }

        /**
         * Same shape as onErrorMessage but uses secondaryDialog, whose Retry and Exit buttons come
         * from createRejoinDialog. A non-empty message is set as is; an empty one gets the generic
         * text with a trailing space.
         */
        @JvmStatic
        fun onSessionError(activity: LiveSessionActivity, it: String?) {
            if (it.isNullOrEmpty().not()) {
                activity.mLiveSessionViewModel.isSessionStarted()
                activity.secondaryDialog?.setMessage(it)
            } else {
                activity.mLiveSessionViewModel.isSessionStarted()
                activity.secondaryDialog?.setMessage("${activity.getString(R.string.something_went_wrong_try_again)} ")
            }
            activity.secondaryDialog?.show()
        }

        @JvmStatic
        fun updateViewActive(context: LiveSessionActivity) {
            context.setViewActive()
        }

        /**
         * Codes other than 0 and 1 are ignored. Only a failed join sets isFailed, which later
         * makes endRoom skip stopping HLS and go straight to endLocalSession.
         */
        @JvmStatic
        fun onErrorResponse(context: LiveSessionActivity, response: ErrorResponses) {
            // 0: joining the session failed, 1: starting the session failed
            when (response.code) {
                0 -> {
                    context.isFailed = true
                    context.hmsErrorDialog?.apply {
                        setMessage(context.getString(R.string.failed_to_join_the_live_session))
                        show()
                    }
                }

                1 -> {
                    context.hmsErrorDialog?.apply {
                        setMessage(context.getString(R.string.failed_to_start_the_live_session))
                        show()
                    }
                }
            }
        }

        private const val TAG = "@@LiveSessionActivity"

        /**
         * The student's reaction to the tutor ending the class: any snackbar is dismissed, the
         * disconnecting overlay shown, and a long toast raised (length 1 is Toast.LENGTH_LONG).
         */
        @JvmStatic
        fun onTutorEndedSession(activity: LiveSessionActivity) {
            activity.updateOnUiThread()
            activity.showDisconnecting()
            activity.genericToastMessage(activity.getString(R.string.tutor_ended_session), 1)
        }

        /**
         * Called once from onCreate, and only when the tutor-with-active-session branch was not
         * taken. observeViewModelErrors builds hmsErrorDialog and secondaryDialog before its
         * observers, and observeInternetFlowDialog builds the fallback dialog before observing, so
         * the handlers always find their dialogs.
         */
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

        /**
         * The response body is not read; cleanup is scheduled after 1 s through runDelayed.
         */
        @JvmStatic
        fun onEndLiveClassSuccess(activity: LiveSessionActivity, model: EndLiveClassResponseModel) {
            activity.scheduleCleanUp(1000L)
        }

        /**
         * Called once per loop turn by startClassTimer; updateTimeOnScreen acts only when
         * endTimeMillis equals one of its exact thresholds.
         */
        @JvmStatic
        fun onTimerTick(activity: LiveSessionActivity) {
            activity.updateTimeOnScreen(activity.endTimeMillis)
        }

        /**
         * If the poll card is visible, the icon turns down, the poll is marked open, tickRunnable
         * (ActivityRunnable) is posted to show the options, and a fresh result list starts.
         * Otherwise the poll is marked closed and showPoll runs, which restarts the poll timer.
         */
        @JvmStatic
        fun onPollToggle(activity: LiveSessionActivity) {
            if (activity.binding?.pollLayout?.root?.visibility == View.VISIBLE) {
                activity.binding?.pollLayout?.root
                    ?.findViewById<AppCompatImageView>(R.id.close_iv)
                    ?.setImageResource(R.drawable.ic_poll_down)
                activity.isPollOpen = true
                activity.binding?.pollLayout?.root?.postDelayed(activity.tickRunnable, 0L)
                activity.pollResults = ArrayList()
            } else {
                activity.isPollOpen = false
                activity.showPoll()
            }
        }

        /**
         * The tap is handled 100 ms later. If isDoubleTapTriggered is set by then, this tap is
         * swallowed and the flag cleared; otherwise it closes an open panel or toggles the top and
         * bottom bars.
         */
        @JvmStatic
        fun onPlayerClicked(activity: LiveSessionActivity, view: View) {
            activity.runDelayed({
                if (!activity.isDoubleTapTriggered) {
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
                            // Bars shown again are scheduled to hide after delayMillis only when
                            // both isEnded and isLeavingFlag are true.
                            if (activity.isEnded && activity.isLeavingFlag) {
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

        /**
         * Skip cancels the whole showcase queue, while onShowcaseDismissClicked below only hides
         * the current step so the queue moves on to the next one.
         */
        @JvmStatic
        fun onShowcaseCancelClicked(activity: LiveSessionActivity, view: View) {
            activity.actionQueue?.cancel(true)
        }

        /**
         * Returns whatever the GestureDetector returns for the event; the detector's listener
         * built in initExoPlayer handles double taps.
         */
        @JvmStatic
        fun onPlayerTouched(gDetector: GestureDetector, view: View, event: MotionEvent): Boolean {
            return gDetector.onTouchEvent(event)
        }

        @JvmStatic
        fun onShowcaseDismissClicked(activity: LiveSessionActivity, view: View) {
            activity.actionQueue?.current?.hide()
        }

        /**
         * Fed by the view model's muteLiveData. true ends the student's turn to speak: a toast
         * picked by hand raise status, can-speak and raised flags cleared, hand icon restored,
         * snackbar dismissed, and isAudioMuted2 set so a rejoin joins muted. false starts the
         * turn: the HLS player is paused and hidden after 1 s, the surface view shown, and an
         * indefinite speaking snackbar raised.
         */
        @JvmStatic
        fun onMuteNotification(activity: LiveSessionActivity, isMuted: Boolean) {
            if (isMuted) {
                // 96 and 97 are the statuses of a rejected and of an ended hand-raise request
                if (activity.mLiveSessionViewModel.getHandRaiseStatus() == 96) {
                    activity.genericToastMessage(activity.getString(R.string.raise_hand_request_rejected), 1)
                } else if (activity.mLiveSessionViewModel.getHandRaiseStatus() == 97) {
                    activity.genericToastMessage(activity.getString(R.string.raise_hand_request_ended), 1)
                    // For status 97 only, the HLS player is shown again and resumed; the view
                    // switch is launched on the main dispatcher.
                    CoroutineScope(Dispatchers.Main).launch {
                        activity.binding?.playerView?.visibility = View.VISIBLE
                        activity.binding?.surfaceView?.visibility = View.GONE
                        activity.simpleExoplayer.playWhenReady = true
                    }
                }
                activity.mLiveSessionViewModel.setCanSpeak(false)
                activity.mLiveSessionViewModel.setHandRaised(false)
                activity.binding?.bottomControls?.handRaiseIv?.setImageDrawable(
                    ResourcesCompat.getDrawable(activity.resources, R.drawable.ic_hand, activity.theme)
                )
                activity.updateOnUiThread()
                activity.isAudioMuted2 = true
            } else {
                activity.mLiveSessionViewModel.setCanSpeak(true)
                activity.runDelayed({
                    // The built string is discarded
                    StringBuilder().append(activity.mLiveSessionViewModel.getStreamPrefix()).append('u')
                        .append(activity.dataManager.getCurrentUserId()).toString()
                }, 0L)
                // Runs 1 s after acceptance through runDelayed, so nothing is switched if the
                // activity is finishing by then.
                activity.runDelayed({
                    activity.binding?.playerView?.visibility = View.GONE
                    activity.simpleExoplayer.playWhenReady = false
                    activity.binding?.surfaceView?.visibility = View.VISIBLE
                }, 1000L)
                activity.genericToastMessage(activity.getString(R.string.raise_hand_request_accepted), 0)
                activity.showSnackbar(activity.getString(R.string.you_are_speaking), Snackbar.LENGTH_INDEFINITE, 107)
                activity.isAudioMuted2 = false
            }
        }

        /**
         * Fed by the state's networkLiveData. Only false acts: the session controller's active
         * state is cleared, tutors also mark the stream stopped, students only set
         * studentStateReset.
         */
        @JvmStatic
        fun onSessionStateChanged(activity: LiveSessionActivity, isActive: Boolean) {
            if (!isActive) {
                activity.mLiveSessionViewModel.getSessionController()?.activeState?.setValue(false)
                activity.mLiveSessionViewModel.getSessionController()?.isActive = false
                if (activity.getTutorMode()) {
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

        /**
         * The update is moved to the UI thread before reaching onViewerCountChanged, because that
         * writes to a TextView.
         */
        @JvmStatic
        fun postWaitTimeUpdate(activity: LiveSessionActivity, integer: Int?) {
            activity.runOnUiThread { onWaitTimeUpdated(activity, integer) }
        }

        /**
         * Positive button of showCancelHandRaiseDialog. Restores the hand icon, toasts, clears the
         * raised flag and, when the student is on stage, switches back to the HLS player before
         * cancelling the request with the view model's stored hand raise data.
         */
        @JvmStatic
        fun onWithdrawHandRaiseConfirmed(activity: LiveSessionActivity, dialog: DialogInterface, which: Int) {
            activity.binding?.bottomControls?.handRaiseIv?.setImageDrawable(
                ResourcesCompat.getDrawable(activity.resources, R.drawable.ic_hand, activity.theme)
            )
            activity.genericToastMessage(activity.getString(R.string.hand_raise_request_has_been_withdrawn), 0)
            dialog.dismiss()
            activity.mLiveSessionViewModel.setHandRaised(false)
            if (activity.mLiveSessionViewModel.isOnStage()) {
                CoroutineScope(Dispatchers.Main).launch {
                    activity.binding?.playerView?.visibility = View.VISIBLE
                    activity.binding?.surfaceView?.visibility = View.GONE
                    activity.simpleExoplayer.playWhenReady = true
                }
            }
            with(activity.mLiveSessionViewModel) {
                cancelHandRaise(getHandRaiseData())
            }
            activity.updateOnUiThread()
        }

        /**
         * The delegate functions only forward to members of the activity, so callers holding just
         * the companion can reach them.
         */
        @JvmStatic
        fun delegateUpdateOnUiThread(activity: LiveSessionActivity) {
            activity.updateOnUiThread()
        }

        @JvmStatic
        fun delegatePostStudentAudioStatus(activity: LiveSessionActivity, flag: Boolean) {
            activity.postStudentAudioStatus(flag)
        }

        /**
         * OK button of errorDialog, which onCreate shows when a tutor opens a session the view
         * model already reports as active. Runs on Main in lifecycleScope: dismiss, reset room
         * state, then endLocalSession, which releases the SDK and finishes.
         */
        @JvmStatic
        fun onAmsTutorErrorDialogClick(activity: LiveSessionActivity, dialog: DialogInterface?, which: Int) {
            activity.lifecycleScope.launch(Dispatchers.Main) {
                dialog?.dismiss()
                resetRoomState(activity)
                delegateEndLocalSession(activity)
            }
        }

        /**
         * Fed by the participant count LiveData and by wait-time updates.
         */
        @JvmStatic
        fun onViewerCountChanged(activity: LiveSessionActivity, count: Int?) {
            val countView = activity.binding?.layoutTopBar?.tvViewerCount
            // A null count is written as the text "null", since Kotlin's toString on a null value
            // returns that string.
            countView?.text = count.toString()
            // a student still without a tutor after 5 s is told to wait and the tutor info is hidden
            activity.runDelayed({
                // The tutor's presence and the leaving flag are read when the delayed block runs,
                // not when it is scheduled. A tutor joining or the user leaving within the 5 s
                // cancels the effect.
                if (!SessionHelper.getInstance().isTutorPresent() && !isLeavingFlag(activity)) {
                    val viewModel = activity.mLiveSessionViewModel
                    // Only students are told to wait; for a tutor the delayed block changes
                    // nothing.
                    if (viewModel.isStudent()) {
                        val message = activity.getString(R.string.waiting_for_tutor)
                        showSnackbar(activity, message, Snackbar.LENGTH_INDEFINITE, NetworkEventType.SESSION_TIMER_UPDATE.ordinal)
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
            activity.endCallRequested = false
            dialog.dismiss()
        }

        @JvmStatic
        fun delegateDisposeWebRtcView(activity: LiveSessionActivity) {
            activity.disposeWebRtcView()
        }

        @JvmStatic
        fun delegateRejoinHMSSession(activity: LiveSessionActivity) {
            activity.rejoinHMSSession()
        }

        /**
         * Positive click of a session-ended dialog: moves to the UI thread, dismisses it, shows
         * the disconnecting overlay and cleans up at once.
         */
        @JvmStatic
        fun onSessionEndedDialogClick(activity: LiveSessionActivity, dialog: DialogInterface?, which: Int) {
            activity.runOnUiThread { dismissAndClose(dialog, activity) }
        }

        /**
         * Fed by the upload speed LiveData. Unlike onNetworkStatus it takes the icon label from
         * getNetworkStatus and uses the non-student slow-network text for a quality of 2 or less.
         */
        @JvmStatic
        fun onNetworkQualityChanged(activity: LiveSessionActivity, quality: Int) {
            val viewModel = activity.mLiveSessionViewModel
            activity.setNetworkQualityIcon(viewModel.getNetworkStatus())
            activity.runOnUiThread { showSlowNetworkWarning(quality, activity) }
        }

        /**
         * OK button of showExitDialog. Asks the server to end the class and handles the response
         * with the dialog-taking onEndLiveClassResponse overload below.
         */
        @JvmStatic
        fun onEndCallDialogConfirm(activity: LiveSessionActivity, dialog: DialogInterface, which: Int) {
            activity.showDisconnecting()
            activity.mLiveSessionViewModel.endLiveClass(activity.liveSessionId, null, activity.agoraFlag)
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

        /**
         * Closes without delay: dismiss, disconnecting overlay, then scheduleCleanUp(0).
         */
        @JvmStatic
        fun dismissAndClose(dialog: DialogInterface?, activity: LiveSessionActivity) {
            dialog?.dismiss()
            activity.showDisconnecting()
            activity.scheduleCleanUp(0L)
        }

        @JvmStatic
        fun showSlowNetworkWarning(quality: Int, activity: LiveSessionActivity) {
            if (quality <= 2) {
                val message = activity.getString(R.string.network_slow_error)
                activity.showSnackbar(message, Snackbar.LENGTH_LONG, NetworkEventType.NETWORK_DISCONNECTED.ordinal)
            }
            activity.setViewActive()
        }

        /**
         * Connected non-students with the class started stop their own media first: role 0
         * (layoutMode for a tutor, per setupDependencies) stops publishing, any other role stops
         * playing. Students skip this step. Then the same bus events and 500 ms cleanup as the
         * single-argument overload.
         */
        @JvmStatic
        fun onEndLiveClassResponse(activity: LiveSessionActivity, dialog: DialogInterface, model: EndLiveClassResponseModel?) {
            val viewModel = activity.mLiveSessionViewModel
            if (!viewModel.isStudent()) {
                if (SessionHelper.getInstance().isConnected() && activity.classStarted) {
                    if (activity.getRole() == 0) {
                        SessionHelper.getInstance().stopPublishing()
                    } else {
                        SessionHelper.getInstance().stopPlaying()
                    }
                }
            }
            dialog.dismiss()
            (activity.application as ValmeraApplication).getEventBus().send(ClassesUpdatedEvent(activity.endFlag))
            model?.data?.shareabilityDialog?.let { shareabilityDialog ->
                (activity.application as ValmeraApplication).getEventBus().send(shareabilityDialog)
            }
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

        /**
         * Retry button of the network fallback dialog. Logs flow 9 and posts fallbackRequested =
         * true to the session state; the button click itself closes the dialog.
         */
        @JvmStatic
        fun onFallbackDialogPositive(activity: LiveSessionActivity, dialog: DialogInterface, which: Int) {
            activity.logLiveInternetEvent(9, "setPositiveButton")
            activity.lifecycleScope.launch(Dispatchers.Main) {
                val viewModel = activity.mLiveSessionViewModel
                viewModel.getState()?.fallbackRequested?.postValue(true)
            }
        }

        @JvmStatic
        fun delegateShowGenericToast(activity: LiveSessionActivity, message: String, type: Int) {
            activity.genericToastMessage(message, type)
        }

        @JvmStatic
        fun delegateResetJoinFlag(activity: LiveSessionActivity) {
            activity.resetJoinFlag()
        }

        /**
         * Cancel button of the fallback dialog: logs flow 10 and cleans up at once.
         */
        @JvmStatic
        fun onFallbackDialogNegative(activity: LiveSessionActivity, dialog: DialogInterface, which: Int) {
            activity.logLiveInternetEvent(10, "setNegativeButton")
            activity.scheduleCleanUp(0L)
        }

        /**
         * The getters and setters from here on read or write one field with no other logic;
         * setBitratePopupMenu ignores null because the field is a non-null lateinit.
         */
        @JvmStatic
        fun getBitrate(activity: LiveSessionActivity): Int {
            return activity.bitrate
        }

        @JvmStatic
        fun setBitrate(activity: LiveSessionActivity, value: Int) {
            activity.bitrate = value
        }

        /**
         * Logs the publish event to SessionHelper only when the stream id is non-null. Reached
         * from handlePublishStarted when the local participant entry already exists.
         */
        @JvmStatic
        fun onPublishStarted(streamId: String?) {
            Logger.d("@@LiveSessionActivity", "onPublishStarted: $streamId")
            if (streamId != null) {
                SessionHelper.getInstance().logPublishEvent(false, 154, streamId)
            }
        }

        /**
         * Close icon handler set in showPoll. The first test reduces to isPollActive ||
         * isPollLocked, so a running poll or one showing results just re-shows the options through
         * tickRunnable. Otherwise the card toggles: visible options collapse with the icon
         * pointing up; a collapsed card expands to the option list when there is no question, or
         * to max_group when there is one.
         */
        @JvmStatic
        fun onPollToggleClick(activity: LiveSessionActivity, binding: View, pollData: CreatedPollData, view: View) {
            if (activity.isPollActive && !activity.isPollLocked || activity.isPollLocked) {
                activity.binding?.layoutPoll?.root?.postDelayed(activity.tickRunnable, 0L)
            } else {
                // collapse the poll when its options are shown, expand it otherwise
                if (binding.findViewById<RecyclerView>(R.id.option_rv).visibility == View.VISIBLE) {
                    binding.findViewById<Group>(R.id.max_group).visibility = View.GONE
                    binding.findViewById<AppCompatImageView>(R.id.close_iv).setImageResource(R.drawable.ic_poll_up)
                } else {
                    val question = pollData.question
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

        /**
         * OK button of hmsErrorDialog. Marks leaving, cancels any rejoin, waits 1 s, then
         * dismisses, resets room state and cleans up; the wait runs in lifecycleScope, so
         * destroying the activity cancels the rest.
         */
        @JvmStatic
        fun onHmsErrorDialogPositive(activity: LiveSessionActivity, dialog: DialogInterface?, which: Int) {
            activity.lifecycleScope.launch(Dispatchers.Main) {
                setLeaveRequested(activity, true)
                setRejoinRequested(activity, false)
                delay(1000L)
                dialog?.dismiss()
                resetRoomState(activity)
                scheduleCleanUp(activity, 0L)
            }
        }

        @JvmStatic
        fun getBitratePopupMenu(activity: LiveSessionActivity): BitratePopupMenu? {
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

        /**
         * Sets rejoinTheHMSRoom to true before calling rejoinHMSSession 1 s later, since that
         * method does nothing without it. A toast warns when isSessionActive is false, and the
         * rejoin is tried anyway.
         */
        @JvmStatic
        fun onHmsErrorDialogNegative(activity: LiveSessionActivity, dialog: DialogInterface?, which: Int) {
            activity.lifecycleScope.launch(Dispatchers.Main) {
                if (!activity.isSessionActive) {
                    activity.showToast(R.string.connection_error)
                }
                setLeaveRequested(activity, false)
                setRejoinRequested(activity, true)
                delay(1000L)
                dialog?.dismiss()
                delegateRejoinHMSSession(activity)
            }
        }

        @JvmStatic
        fun getCreatedPollData(activity: LiveSessionActivity): CreatedPollData? {
            return activity.createdPollData
        }

        @JvmStatic
        fun setBitratePopupMenu(activity: LiveSessionActivity, value: BitratePopupMenu?) {
            if (value != null) activity.bitratePopupMenu = value
        }

        @JvmStatic
        fun showMicDisabledToast(activity: LiveSessionActivity) {
            val message = activity.getString(R.string.mic_disabled)
            activity.genericToastMessage(message, 0)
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
        fun getHmsErrorDialog(activity: LiveSessionActivity): AlertDialog? {
            return activity.hmsErrorDialog
        }

        @JvmStatic
        fun setCaptureServiceBound(activity: LiveSessionActivity, value: Boolean) {
            activity.isCaptureServiceBound = value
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

        /**
         * Passed to resizeVideoFrame by loadRoomFragment as a resize mode; AspectRatioFrameLayout
         * defines 1 as RESIZE_MODE_FIXED_WIDTH.
         */
        private const val WINDOW_SLAB_MODE_RESPONSE = 1

        /**
         * Request code of the media projection prompt, matched in onActivityResult; the image
         * picker uses 12322 instead.
         */
        private const val SCREEN_SHARE_REQUEST_CODE = 12321

        /**
         * These keys are written by createIntent, while getIntentData reads the same extras by
         * their literal strings, so a changed key value must also be changed there.
         */
        private const val PARAM_IS_EXISTING_SESSION = "PARAM_IS_EXISTING_SESSION"

        private const val PARAM_IS_TUTOR = "PARAM_IS_TUTOR"

        private const val PARAM_IS_DEEPLINK = "PARAM_IS_DEEPLINK"

        private const val LIVE_SESSION_ID = "LIVE_SESSION_ID"

        private const val PARAM_WHO_CALLED_ME = "PARAM_WHO_CALLED_ME"

        const val PARAM_IS_TRIAL_CLASS = "PARAM_IS_TRIAL_CLASS"

        const val PARAM_IS_AGORA = "PARAM_IS_AGORA"

        /**
         * Builds the launch intent, each argument under its own key. getIntentData parses
         * LIVE_SESSION_ID with toInt, so sessionID must be numeric, and turns a null
         * existing-session value into "0".
         */
        fun createIntent(
            context: Context,
            isTutor: Boolean,
            sessionID: String,
            isDeeplink: Boolean,
            isExistingSession: String?,
            whoCalledMe: String,
            isTrialClass: Boolean?,
            isAgora: Int?,
        ): Intent = Intent(context, LiveSessionActivity::class.java).apply {
            putExtra(PARAM_IS_TUTOR, isTutor)
            putExtra(LIVE_SESSION_ID, sessionID)
            putExtra(PARAM_IS_DEEPLINK, isDeeplink)
            putExtra(PARAM_IS_EXISTING_SESSION, isExistingSession)
            putExtra(PARAM_WHO_CALLED_ME, whoCalledMe)
            putExtra(PARAM_IS_TRIAL_CLASS, isTrialClass)
            putExtra(PARAM_IS_AGORA, isAgora)
        }
    }

    /**
     * Handles the four codes onError routes here. 500 uses the ended-session template and, after 1
     * s, posts to the ended-session LiveData, whose dialog only lets the user leave; the others
     * use the connectivity template. Example: a student receiving 4005 sees the student
     * slow-network text followed by "(4005)" in secondaryDialog, which offers Retry.
     */
    private suspend fun onErrorCoroutine(error: HMSException, activity: LiveSessionActivity) {
        Logger.e("@@LiveSessionActivity", "HMS Session Error ${error.message}")
        reportHmsError(error, HmsErrorCode.HMS_STANDARD_ERR)
        var errorMessage = if (error.code != 500) {
            getString(R.string.label_live_session_connectivity_error, error.code.toString())
        } else {
            getString(R.string.label_ended_live_error, error.code.toString())
        }

        // updateRetry and updateConnectionStatus run before any message is shown, so retryEnabled
        // and the view model's connected flag already match the dialog when it appears.
        when (error.code) {
            500 -> {
                updateRetry(true)
                updateConnectionStatus(false)
                delay(1000)
                mLiveSessionViewModel.postEndedSessionError(errorMessage)
            }
            4005, 1003 -> {
                updateRetry(false)
                // For 4005 and 1003 a tutor keeps connected = true and gets showError, while a
                // student is marked disconnected and sent to the retry dialog.
                if (getTutorMode()) {
                    updateConnectionStatus(true)
                    showError(errorMessage)
                } else {
                    updateConnectionStatus(false)
                    errorMessage = getString(R.string.network_slow_error_student)
                    mLiveSessionViewModel.postSessionError("$errorMessage(${error.code})")
                }
            }
            5001 -> {
                updateConnectionStatus(false)
                updateRetry(false)
                showError(errorMessage)
            }
            else -> {
                // A terminal error posts the message and then cleans up at once through
                // handleTerminalError; a non-terminal one only shows the message.
                if (error.isTerminal) {
                    updateConnectionStatus(false)
                    updateRetry(false)
                    mLiveSessionViewModel.postSessionError(errorMessage)
                    handleTerminalError()
                } else {
                    updateConnectionStatus(false)
                    updateRetry(false)
                    showError(errorMessage)
                }
            }
        }
    }

    /**
     * After 800 ms, sets pausedText from isVideoMuted and puts the tutor-muted-video text in
     * tvVideoStatus.
     */
    private suspend fun showMutedLabelCoroutine(activity: LiveSessionActivity) {
        delay(800)
        updateMutedVideoViews()
        binding?.tvVideoStatus?.text = getString(R.string.tutor_muted_video)
        binding?.tvVideoStatus?.visibility = VISIBLE
    }

    /**
     * Moves playback to the next window at its default position and prepares again, the same steps
     * as PlayNextAction but without its initialization check.
     */
    private fun playerErrorCoroutine(activity: LiveSessionActivity) {
        simpleExoplayer.next()
        simpleExoplayer.seekToDefaultPosition()
        simpleExoplayer.prepare()
    }

    /**
     * Don't do anything
     */
    object NoOpAction : () -> Unit {
        override fun invoke() {
            // no-op
        }
    }

    /**
     * Dismiss listener given to every showcase step; both callbacks do nothing.
     */
    class MessageListener : DismissListener {
        override fun onDismiss(id: String?) {
        }

        override fun onSkipped(id: String?) {
        }

    }

    /**
     * Result listener for changeRole calls from the METADATA_CHANGED handler and from
     * answerHandRaise; both outcomes are only logged.
     */
    class ChangeRoleListener : HMSActionResultListener {
        override fun onError(error: HMSException) {
            Logger.d("@@LiveSessionActivity", "changeRole to student: onError: " + error.description)
        }

        override fun onSuccess() {
            Logger.d("@@LiveSessionActivity", "changeRole to student: onSuccess:")
        }
    }

    /**
     * Posted by disposeHlsView after the player is stopped. Its last step, resetVideoViews, calls
     * setUi(false), which makes playerView visible again and hides localSurfaceView.
     */
    class HideViewsAction(val activity: LiveSessionActivity) : () -> Unit {
        override fun invoke() {
            activity.binding?.playerView?.let { ViewUtils.hide(it) }
            activity.binding?.layoutLiveOverlay?.ivOverlayIcon?.let { ViewUtils.hide(it) }
            activity.binding?.layoutLiveOverlay?.tvOverlayText?.let { ViewUtils.hide(it) }

            activity.resetVideoViews()
        }
    }

    /**
     * Orders poll options by index parsed as Int, so "9" comes before "10"; compareValues puts a
     * null index first, and a non-numeric index throws NumberFormatException.
     */
    class OptionIndexComparator : Comparator<OptionData> {
        override fun compare(opt1: OptionData, opt2: OptionData): Int {
            return compareValues(opt1.index?.toInt(), opt2.index?.toInt())
        }
    }

    /**
     * Student-side handling of one track update, posted to the main thread by onTrackUpdate. A
     * screen-share video track takes over surfaceViewRenderer; a video track from a peer whose
     * role is named "tutor" is stored and, while no screen share exists, attached to
     * localGLSurfaceView. Removing the screen track puts the tutor's camera back.
     */
    class TrackUpdateAction(
        private val update: HMSTrackUpdate,
        private val peer: HMSPeer,
        val activity: LiveSessionActivity,
        private val track: HMSTrack
    ) :
        () -> Unit {
        override fun invoke() {
            if (update == HMSTrackUpdate.TRACK_ADDED) {
                Logger.d(
                    "@@LiveSessionActivity",
                    "onTrackUpdate: TRACK_ADDED: peer: " + peer.name + "; role: " + peer.hmsRole.name + "; isLocal: " + peer.isLocal +
                            "; video : " + peer.videoTrack + "; audio : " + peer.audioTrack
                )
                activity.handleTrackAdded()
                // HMS names a track's source "screen" for a screen share and "regular" for camera
                // and microphone tracks.
                if (track.source == "screen") {
                    Logger.d(
                        "@@LiveSessionActivity",
                        "onTrackUpdate: TRACK_ADDED: source: SCREEN; trackId: " + track.trackId
                    )
                    if (track is HMSVideoTrack) {
                        activity.mLiveSessionViewModel.setScreenShareTrack(track)
                        val binding = activity.binding?.surfaceViewRenderer
                        if (binding != null) {
                            activity.mLiveSessionViewModel.setScreenShareTrack(track)
                            // The tutor's camera track is detached from the renderer first, so the
                            // renderer then draws only the screen share.
                            if (activity.mLiveSessionViewModel.getTutorVideoTrack() != null) {
                                activity.mLiveSessionViewModel.getTutorVideoTrack()?.removeSink(binding)
                            }
                            track.addSink(binding)
                        }
                    }
                } else if (peer.hmsRole.name == "tutor"){
                    if (track is HMSVideoTrack) {
                        Logger.d("@@LiveSessionActivity", "onTrackUpdate: studenthandraise; switching to webrtc")
                        activity.mLiveSessionViewModel.setTutorVideoTrack(track)
                        if (activity.mLiveSessionViewModel.getScreenShareTrack() == null) {
                            if (activity.mLiveSessionViewModel.isTutor()) {
                                activity.resetVideoViews()
                                activity.binding?.surfaceViewRenderer?.let { ViewUtils.show(it) }
                                if (activity.mLiveSessionViewModel.getTutorVideoTrack() != null) {
                                    activity.mLiveSessionViewModel.getTutorVideoTrack()
                                        ?.removeSink(activity.findViewById<SurfaceViewRenderer>(R.id.localGLSurfaceView))
                                }
                                track.addSink(activity.findViewById<SurfaceViewRenderer>(R.id.localGLSurfaceView))
                            } else {
                                activity.mLiveSessionViewModel.getScreenShareTrack()
                                    ?.removeSink(activity.findViewById<SurfaceViewRenderer>(R.id.localGLSurfaceView))
                                track.addSink(activity.findViewById<SurfaceViewRenderer>(R.id.localGLSurfaceView))
                            }
                        }
                    }
                }
            } else if (update == HMSTrackUpdate.TRACK_REMOVED) {
                Logger.d(
                    "@@LiveSessionActivity",
                    "onTrackUpdate: TRACK_REMOVED; source: " + track.source + "; id: " + track.trackId
                )
                // The stored screen track is detached and cleared, then the tutor's camera track,
                // when one is stored, is attached to the local surface again.
                if (track.source == "screen") {
                    if (track is HMSVideoTrack) {
                        if (activity.mLiveSessionViewModel.getScreenShareTrack() != null) {
                            activity.mLiveSessionViewModel.getScreenShareTrack()
                                ?.removeSink(activity.findViewById<SurfaceViewRenderer>(R.id.localGLSurfaceView))
                            activity.mLiveSessionViewModel.setScreenShareTrack(null)
                        }
                        activity.mLiveSessionViewModel.getTutorVideoTrack()
                            ?.addSink(activity.findViewById<SurfaceViewRenderer>(R.id.localGLSurfaceView))
                    }
                } else if (track.source == "regular") {
                    if (track is HMSVideoTrack) {
                        activity.mLiveSessionViewModel.setTutorVideoTrack(null)
                    }
                }
            }
        }
    }

    /**
     * Restarts the student's player only when it has not started and the view model's session has
     * not started; the view model is marked reconnecting first.
     */
    class RestartIfIdleAction(val activity: LiveSessionActivity) : () -> Unit {
        override fun invoke() {
            if (!activity.isPlayerStarted && !activity.isSessionReady()) {
                activity.updateReconnecting(true)
                activity.supportStudentReconnection()
            }
        }
    }

    /**
     * simpleExoplayer is lateinit, so reading it before initExoPlayer would throw
     * UninitializedPropertyAccessException; the check makes this action do nothing in that case.
     */
    class PlayNextAction(private val activity: LiveSessionActivity) : () -> Unit {
        override fun invoke() {
            if (activity::simpleExoplayer.isInitialized) {
                activity.simpleExoplayer.next()
                activity.simpleExoplayer.seekToDefaultPosition()
                activity.simpleExoplayer.prepare()
            }
        }
    }

    /**
     * Share popup from showSharePopup; onShareScreenClicked and onEndLiveClassResponse dismiss it.
     */
    private var dialog: Dialog? = null

    /**
     * Option chosen while the screen was in the background (submitPollAnswer). When the network
     * returns, onInternetConnectionChanged submits it if the poll is still active and unanswered,
     * and clears it otherwise.
     */
    private var selectedOption: OptionData? = null

    private var countDownTimer: CountDownTimer? = null

    /**
     * Created once in observeInternetFlowDialog and shown each time getInternetFlowNotWorking
     * emits true.
     */
    private var fallbackAlertDialog: AlertDialog? = null

    /**
     * Read from the intent; getIntentData turns null into "0". reconnectTutorConnection sets it to
     * "1", and onJoinHmsSessionResponse applies the default hand raise setting only while it is
     * "0".
     */
    private var existingSessionId: String? = null

    /**
     * preparePlayer builds an HLS source when this equals "HLS" and a DASH source for any other
     * value.
     */
    private var streamType: String = "HLS"

    /**
     * 7000 ms, that is 7 seconds.
     * This is the wait, in milliseconds, before the tutor mic status notices are shown.
     * Delay before the top and bottom controls are auto-hidden, 7000 ms.
     * 7000 ms is 7 seconds.
     * 7000 ms, i.e. 7 seconds.
     */
    private var delayMillis: Long = 7000L

    /**
     * HLS URL from the join response. While it is null or empty, onRoomUpdate takes the URL from
     * the room's HLS streaming variants instead.
     */
    private var hlsStreamUrl: String? = null

    /**
     * Set from SessionConfigurationEvent; read and written through the companion's getBitrate and
     * setBitrate.
     */
    private var bitrate: Int = 0

    /**
     * -1 until getIntentData reads a LIVE_SESSION_ID; startLiveSession does nothing while it is
     * -1.
     */
    private var liveSessionId = -1

    /**
     * Position initExoPlayer seeks to, together with currentWindowIndex.
     */
    private var lastPollTime: Long = 0

    /**
     * Rejoin dialog from createRejoinDialog with Retry and Exit; rebuilt by onEndedSessionError
     * and shown by onSessionError.
     */
    private var secondaryDialog: AlertDialog? = null

    private var titleView: TextView? = null

    private var descriptionView1: TextView? = null

    var countView: TextView? = null

    private var bottomLayout: LinearLayout? = null

    var cta1TextView: TextView? = null

    private var cta2TextView: TextView? = null

    var bottomLayout2: LinearLayout? = null

    /**
     * Output location given to camera capture intents; onActivityResult uses it when the picker
     * result carries no data URI.
     */
    private var imageUri: Uri? = null

    /**
     * The first onResume returns right after super.onResume without the tutor and student restore
     * work. handleScreenShareState clears it and handlePublishStarted sets it again.
     */
    private var isFirstResume = true

    /**
     * Built by showTimeExceededDialog when the countdown reaches 0; dismissed by its positive
     * button and by scheduleCleanUp.
     */
    private var timeExceededDialog: ConfirmDialog2? = null

    private var screenCaptureService: ScreenCaptureService? = null

    private var screenCaptureConnection: ServiceConnection? = null

    /**
     * Assigned in onCreate from ViewModelProvider; most handlers reach the session state through
     * it.
     */
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var exoPlayer: SimpleExoPlayer? = null

    private lateinit var trackSelector: DefaultTrackSelector

    /**
     * Injected DataManager; handlePublishStarted reads the login id and the active batch id
     * through it.
     */
    @Inject
    lateinit var analytics: DataManager

    @Inject
    lateinit var preferences: SchedulerProvider

    /**
     * Holds the event bus subscription added by observeLiveEvents().
     */
    @Inject
    lateinit var disposables: CompositeDisposable

    /**
     * Built on first use and shared by the HLS and DASH factories and createMediaSource. The null
     * argument means no transfer listener is attached to the data sources.
     */
    private val dataSourceFactory: DefaultDataSourceFactory by lazy {
        DefaultDataSourceFactory(this, null, DefaultHttpDataSource.Factory())
    }

    /**
     * Showcase queue created in onCreate; showFancyShowCase adds steps to it and startQueue shows
     * them in the order added.
     */
    private var actionQueue: FancyShowCaseQueue? = null

    /**
     * Null until setContentView in onCreate, which is why every view access goes through a safe
     * call.
     */
    private var binding: LiveSessionBinding? = null

    /**
     * Built by observeViewModelErrors with only an OK button; onErrorResponse, onErrorMessage and
     * onEndedSessionError set its message and show it.
     */
    private var hmsErrorDialog: AlertDialog? = null

    private var exitDialog: AlertDialog? = null

    private var actionAlertDialog: AlertDialog? = null

    /**
     * The snackbar last created by showSnackbar; dismissSnackbar and the onDismissed callback read
     * it.
     */
    private var snackbar: Snackbar? = null

    // screen share setting variables
    private var mediaProjectionManager: MediaProjectionManager? = null

    private var liveClassService: LiveClassService? = null

    private var liveClassConnection: ServiceConnection? = null

    private var endFlag: Boolean? = false

    /**
     * Set when joining failed or an HMS error dialog is shown; onJoin clears it. endRoom checks it
     * to end the local session without stopping HLS.
     */
    private var isFailed = false

    /**
     * Both ids stay at -1 until one is assigned.
     * Stays -1 until assigned. liveSessionId is the id sent when the class is ended.
     * Both ids start at -1 until assigned.
     */
    private var sessionId = -1

    private var handler = Handler(Looper.getMainLooper())

    private var createdPoll: CreatedPollData? = null

    private var handRaiseState: PollAdapter? = null

    /**
     * Results of the last ended poll, filled from PollEndedWithResultEvent and passed to
     * updatePollResults, which may append zero entries to it.
     */
    private var pollResults = ArrayList<PollResultData>()

    private var remoteVideoTrack: HMSVideoTrack? = null

    private var listenerRegistry: InternetAvailabilityChecker? = null

    private var trackSelectorParameters: DefaultTrackSelector.Parameters? = null

    private var sessionController: SessionController? = null

    private var selectedVideoIndex = -1

    private var selectedAudioIndex = -1

    /**
     * Reset to 0 each time a tutor handles StartSessionEvent.
     */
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

    /**
     * Acts as a first-connection flag in onInternetConnectionChanged: the first connected value
     * starts the session task and clears it, and every later connected value takes the reconnect
     * path.
     */
    private var isChatEnabled = true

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

    /**
     * Toggled by onPollToggle; hidePollView keeps the poll data while it is true and then reopens
     * the poll through showPoll.
     */
    private var isPollOpen = false

    private var isParticipantsOpen = false

    private var isFromDeeplink = false

    private var isReconnecting = false

    private var isConnected = false

    private var isLeaving = false

    /**
     * Alias read by the video toggle in onClickBottomMenu; setVideoEnabled writes the underlying
     * isVideoMuted.
     */
    private val isVideoPaused get() = isVideoMuted

    private var isAudioOnly = false

    private var isQualityChanged = false

    private var isLiveEnded = false

    private var isServiceBound = false

    private var isDoubtOpen = false

    /**
     * Guards startClassTimer so a second StartSessionEvent does not start a second loop; the loop
     * keeps running while it stays true.
     */
    private var isTimerRunning = false

    private var isPollSubmitted = false

    private var isPollResultShown = false

    /**
     * True from startPollTimer until the countdown finishes or hidePollView runs. selectPollOption
     * accepts a choice only then, and a new PollCreatedEvent is ignored while it is true.
     */
    private var isPollActive = false

    private var isWhiteboardOpen = false

    private var isSpeakerOn = false

    private var isHmsJoined = false

    /**
     * Set by the first initExoPlayer call; the rotate-camera button acts only while it is still
     * false.
     */
    private var isFirstLoad = false

    private var isTrackSelectionChanged = false

    private var isRetrying = false

    private var isPipMode = false

    private var isRoomJoined = false

    /**
     * Read only once, by the trackSettings initializer below.
     */
    private var useHardwareEchoCanceler = false

    /**
     * Built once, when the activity is constructed, so it captures the value
     * useHardwareEchoCanceler has at that moment (false). Assigning the flag later does not change
     * these settings. The flag must stay declared above this property, because Kotlin runs
     * property initializers in declaration order.
     * Built once when the activity object is created, so the echo-canceller flag is read only at
     * that moment. Every SDK built in onJoinHmsSessionResponse reuses these settings.
     * Built once when the activity is constructed, so the echo-canceller flag keeps the
     * isConnected value read at that moment; later changes to isConnected have no effect on it.
     */
    private val trackSettings = HMSTrackSettings.Builder()
        .audio(
            HMSAudioTrackSettings.Builder()
                .setUseHardwareAcousticEchoCanceler(useHardwareEchoCanceler)
                .build()
        )
        .build()

    /**
     * Created on first access; running it calls runDelayedTask, which schedules the bars to hide.
     */
    private val delayedRunnable: Runnable by lazy {
        Runnable { runDelayedTask() }
    }

    /**
     * Set true by onPlaybackStarted and, for students, when the internet drops; cleared when a
     * student's connection returns. RestartIfIdleAction restarts the player only while it is
     * false.
     */
    private var isPlayerStarted = false

    /**
     * Created in initExoPlayer; pausePlayer, stopExoplayer, saveExoPlayerState, PlayNextAction and
     * scheduleCleanUp check isInitialized before touching it.
     */
    private lateinit var simpleExoplayer: SimpleExoPlayer

    private var currentPosition = -1

    private var previousPosition = -1

    /**
     * Installed by initSystemUiVisibilityListener. When the fullscreen flag is cleared, it is set
     * again after delayMillis through runDelayed.
     */
    fun onSystemUiVisibilityChange(visibility: Int) {
        // Hide the status bar again after a delay once it has been shown
        if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            runDelayed({
                // The flag is assigned rather than OR-ed in, so any other system UI flag on the
                // decor view is cleared at the same time.
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            }, delayMillis)
        }
    }

    /**
     * Observer for the state's internetConnected LiveData, registered by
     * observeInternetConnection. Each value also refreshes the reconnect-enabled flag from the
     * live session config, which is false when there is no config.
     */
    fun onInternetConnectionChanged(isInternetConnected: Boolean) {
        val e = mLiveSessionViewModel.getLiveSessionConfig()
        mLiveSessionViewModel.setReconnectEnabled(e != null && e.isReconnectEnabled)
        mLiveSessionViewModel.logEvent("i", "observeInternetConnection", "called and value is:$isInternetConnected")
        if (isInternetConnected) {
            // The first connection starts the session, later ones reconnect it
            if (isChatEnabled) {
                startAntMediaTask()
                isChatEnabled = false
            } else {
                if (!getTutorMode()) {
                    // Student reconnect on Main: an AntMedia student in the room reconnects
                    // SessionHelper, then after 3 s any option picked in the background is
                    // submitted if the poll is still active and unanswered (isCameraOn false);
                    // otherwise the pending option is dropped.
                    CoroutineScope(Dispatchers.Main).launch {
                        if (mLiveSessionViewModel.isAntMediaSession() && isStudentInSession) {
                            SessionHelper.getInstance().reconnect()
                        }
                        delay(3000)
                        if (isPollActive && !isCameraOn) {
                            createdPollData?.let { pollData ->
                                selectedOption?.let { selectedOption ->
                                    submitPollAnswer(pollData, selectedOption)
                                }
                            }
                        } else {
                            selectedOption = null
                        }
                        // While not leaving, the student ends up with the tutor-network snackbar,
                        // which replaces the connected snackbar shown below because this runs 3 s
                        // later.
                        if (!isLeavingFlag) {
                                val message = getString(R.string.network_issue_tutor_end_error)
                                showSnackbar(message, Snackbar.LENGTH_INDEFINITE, NetworkEventType.TUTOR_NETWORK_DISCONNECTED.ordinal)
                        } else {
                            dismissSnackbar()
                        }
                    }
                    val message = getString(R.string.connected)
                    showSnackbar(message, Snackbar.LENGTH_LONG, NetworkEventType.NETWORK_CONNECTED.ordinal)
                }
                // Posted to the main thread. A tutor in the room reconnects AntMedia or rejoins
                // HMS with rejoinTheHMSRoom set; a student in the room resumes the player, clears
                // isPlayerStarted and, outside AntMedia, joins HMS again.
                runDelayed({
                    if (getTutorMode()) {
                        if (isTutorInSession && mLiveSessionViewModel.isAntMediaSession()) {
                            reconnectAntMedia()
                        }  else if (isTutorInSession) {
                            Logger.d("@@LiveSessionActivity", "observeInternetConnection: rejoining hms session")
                            rejoinTheHMSRoom = true
                            joinHMSSession()
                        }
                    } else {
                        if (isStudentInSession) {
                            if (::simpleExoplayer.isInitialized) {
                                simpleExoplayer.setPlayWhenReady(true)
                                isPlayerStarted = false
                            }
                            if (!mLiveSessionViewModel.isAntMediaSession()) {
                                joinHMSSession()
                            }
                        }
                    }
                }, 0)
            }
        } else {
            // Offline: the no-internet snackbar stays until replaced. Tutors mark reconnecting and
            // tell the view model; students set isPlayerStarted, so RestartIfIdleAction leaves the
            // player alone while offline.
            runDelayed({
                val message = getString(R.string.no_internet_error)
                showSnackbar(message, Snackbar.LENGTH_INDEFINITE, NetworkEventType.NETWORK_DISCONNECTED.ordinal)
            }, 0)
            if (getTutorMode()) {
                isReconnecting = true
                mLiveSessionViewModel.setInternetDisconnected(true)
            } else {
                isPlayerStarted = true
            }
        }
    }

    /**
     * A null value is ignored. true logs flow 7 and shows the fallback dialog; false only logs
     * flow 8.
     */
    fun onInternetFlowDialogChanged(value: Boolean?) {
        value?.let {
            if (value == true) {
                logLiveInternetEvent(7, "observeInternetFlowNotWorkingDialog")
                fallbackAlertDialog?.show()
            } else {
                logLiveInternetEvent(8, "observeInternetFlowNotWorkingDialog")
            }
        }
    }

    private var serviceConnection: ServiceConnection? = null

    private var overlay: FancyShowCaseQueue? = null

    private var startTime = 0L

    /**
     * Session token from SessionConfigurationEvent; showExitDialog sends it as the session id of
     * the end-click analytics event.
     */
    private var batchName = ""

    /**
     * The class countdown. startClassTimer copies endTime into it and each LogTimerEvent lowers it
     * by 1 for tutors (except session type 4), so it counts seconds. Example: an endTime of 3600
     * reaches the 300 threshold after 3300 ticks.
     */
    var endTimeMillis: Long = 0L

    /**
     * Poll parsed from PollCreatedEvent; hidePollView clears it unless isPollOpen is true.
     */
    private var createdPollData: CreatedPollData? = null


    /**
     * True when the current poll answer was stored while the screen was in front
     * (submitPollAnswer); a new poll and an answer picked in the background set it false.
     */
    private var isCameraOn: Boolean = false

    /**
     * While false, back navigation with no panel open shows the exit dialog; while true,
     * TutorEndedSessionEvent is ignored.
     */
    private var canExitActivity: Boolean = false

    /**
     * Set by the end-call button and cleared by the exit dialog's Cancel. While true,
     * TutorEndedSessionEvent is ignored and handlePublishStarted ends the class at once.
     */
    private var endCallRequested: Boolean = false

    private var isBlocked: Boolean = false

    /**
     * True after ClassStartedEvent; cleared on tutor disconnect, in reconnectTutorConnection and
     * by resetState. startAntMediaTask runs only while it is false.
     */
    private var classStarted: Boolean = false

    private var isStudentCallOngoing: Boolean = false

    /**
     * The mute state used on rejoin: handleRejoined and rejoinHMSSession's tutor metadata read it.
     * setMicEnabled keeps it equal to isAudioMuted, and the raise-hand events set it.
     */
    private var isAudioMuted2 = false

    private var isPlayerPaused: Boolean = false

    /**
     * -1 until the intent or setExistingData sets it; type 4 stops the tutor countdown in
     * LogTimerEvent.
     */
    private var sessionType: Int = -1

    /**
     * The URL initExoPlayer plays; set by ClassStartedEvent and by startPlayback.
     */
    private var exoPlayerUrl: String = ""

    private var serverUrl: String = ""

    /**
     * Sent with leaveSession when the tutor ends the class for a student.
     */
    private var reasonCode: Int? = -1

    /**
     * Reacts to a live session event by updating the UI, the player and the view model.
     */
    fun observeLiveEvents(event: LiveEvent) {
        // Receives each bus event from the Rx subscription in observeLiveEvents(), already on the
        // UI scheduler.
        when (event) {
            is ChatEnabledEvent, is ChatDisabledEvent -> {
                // Stores whether chat is now disabled in SessionHelper, toasts the new state, and
                // refreshes the participants panel.
                SessionHelper.getInstance().getChatDisabled().set(event is ChatDisabledEvent)
                genericToastMessage(getString(if (event is ChatDisabledEvent) R.string.chat_disabled else R.string.chat_enabled), 0)
                reloadParticipantsView()
            }

            is ClassStartedEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnClassStarted")
                mLiveSessionViewModel.logEvent(
                    "i",
                    "observeLiveEvents OnClassStarted",
                    "called"
                )
                classStarted = true
                mLiveSessionViewModel.setStreamKey(event.streamId)
                // A server URL S and a stream id K give S/streams/K_adaptive.m3u8.
                exoPlayerUrl = "${event.serverUrl}/streams/${event.streamId}_adaptive.m3u8"
                Logger.d("@@LiveSessionActivity", "Player URL: $exoPlayerUrl")
                // Prepares and connects the view model session only if it is not active yet.
                startSessionIfNeeded()
                runDelayed({
                    // Runs on the main thread: the player restarts only after StartSessionEvent
                    // has marked media published, and the tutor-status and info texts are cleared
                    // either way.
                    if (!isMediaUnpublished()) {
                        refreshPlayer()
                    }
                    setWaitingForTutor(false)
                    binding?.tvInfo?.isVisible = false
                }, 0)

                // With isEnded set, the bars are also scheduled to hide after delayMillis.
                if (isEnded) {
                    hideVideoBottomTopViews()
                }
            }

            is FragmentChangeEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnFragmentChangeCalled")
                // Hands the event's name, data and tag to loadFragment as container id, type and
                // tab, in that order; loadFragment throws for any type other than 0, 1, 2 or 11.
                loadFragment(event.fragmentName, event.fragmentData, event.fragmentTag, false)
            }

            is StudentCallStartedEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnStudentCallStarted")
                // Start of a student call sets isStudentCallOngoing; the matching end event below
                // only logs.
                isStudentCallOngoing = true
            }

            is StudentCallEndedEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnStudentCallEnded")
            }

            is SessionConfigurationEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnSessionConfigurationReceived")
                mLiveSessionViewModel.logEvent(
                    "i",
                    "OnSessionConfigurationReceived",
                    "called"
                )
                mLiveSessionViewModel.setStreamKey(event.configuration.streamKey)
                Logger.d("stream key", event.configuration.streamKey)
                // Stores the server URL, bitrate and the session token (into batchName), then
                // calls startAntMediaSession, which acts only for tutors.
                serverUrl = event.configuration.serverUrl
                bitrate = event.configuration.bitrate
                batchName = event.configuration.sessionToken
                startAntMediaSession()
            }

            is StartSessionEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnStartSession")
                // Only tutors handle it. startPlayback also sends this event, but for a student
                // the handling stops here.
                if (!getTutorMode()) return
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: startSession response received")
                // After 100 ms, observes the start session response; a response string containing
                // "success" marks the tutor live.
                runDelayed({

                    retryCount = 0
                    mLiveSessionViewModel.getStartSessionResponse().observe(this) {
                        if (it.contains("success")) {
                            // The connected snackbar, and SessionHelper's reconnect notice for
                            // AntMedia, only appear while the network is up.
                            if (!isNetworkDisconnected()) {
                                binding?.liRPStatus?.isVisible = false
                                binding?.tvPinnedStatus?.isVisible = false
                                val str = getString(R.string.connected)
                                showSnackbar(str, Snackbar.LENGTH_LONG, NetworkEventType.NETWORK_CONNECTED.ordinal)
                                if (mLiveSessionViewModel.isAntMedia()) {
                                    SessionHelper.getInstance().onNetworkReconnected()
                                }
                            }

                            // Compared before setLastSessionId below overwrites the saved id, so a
                            // match means the saved id already named this session.
                            if (getDataManager().getLastSessionId() == sessionId.toString()) {
                                updateSessionWatchedData(false, true)
                            }

                            // Pins getTutorMode to true for the rest of the screen's life,
                            // whatever isTutor holds.
                            setTutorMode(true)
                            updateHomeButtonIcon(false)
                            getDataManager().setLastSessionId(sessionId.toString())
                            // Clearing mediaUnpublished lets ClassStartedEvent restart the player
                            // and makes isPublished true.
                            updateMediaUnPublished(false)
                            mLiveSessionViewModel.setReconnecting(false)
                            startClassTimer()
                        }

                        Logger.d(
                            "session recording ",
                            mLiveSessionViewModel.getStreamId()
                        )
                        // isPublished is hlsStarted || !mediaUnpublished. After a success response
                        // mediaUnpublished was just cleared, so recording starts here only when
                        // the response was not a success and HLS has not started.
                        if (!isPublished()) {
                            mLiveSessionViewModel.startRecording()
                        }
                        mLiveSessionViewModel.onSessionStarted()
                        mLiveSessionViewModel.logEvent(
                            "i",
                            "observeLiveEvents OnStartSession",
                            "called"
                        )
                    }
                }, 100)
            }

            is TutorVideoEnabledEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnTutorVideoEnabled")
                // Updates pausedText at once, then after 800 ms shows the unmuted-video notice for
                // 3 s.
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
                // Waits 800 ms before updating pausedText and showing the muted-video notice,
                // which stays until something else hides it.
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
                val str = getString(R.string.tutor_unmuted_mic)
                // Shown after delayMillis; the Bluetooth check runs when the delay ends, not when
                // the event arrives.
                runDelayed({
                    if (!isBluetoothHeadsetConnected()) {
                        showSnackbar(str, Snackbar.LENGTH_SHORT, 108)
                    }
                }, delayMillis)
            }

            is TutorAudioDisabledEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnTutorAudioDisabled")
                // Like the unmute branch, this is delayed, and suppressed while a Bluetooth
                // headset is connected.
                val str = getString(R.string.tutor_muted_mic)
                runDelayed({
                    if (!isBluetoothHeadsetConnected()) {
                        showSnackbar(str, Snackbar.LENGTH_INDEFINITE, 108)
                    }
                }, delayMillis)
            }

            is TutorDisconnectedEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnTutorDisconnected")
                classStarted = false
                // classStarted was cleared above, so a later connection can start the session task
                // again; the message is indefinite and the player's surface is cleared.
                runDelayed({
                    val msg = getString(R.string.network_issue_tutor_end_error)
                    showSnackbar(msg, Snackbar.LENGTH_INDEFINITE, NetworkEventType.TUTOR_NETWORK_DISCONNECTED.ordinal)
                    simpleExoplayer.clearVideoSurface()
                }, 0)
            }

            is TutorEndedSessionEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnTutorEndedSession")
                // Ignored when this user asked to end, is in tutor mode, is blocked, is screen
                // sharing, or may already exit.
                if (endCallRequested || getTutorMode() || isBlocked || isScreenSharing || canExitActivity) return
                runOnUiThread { setWatchTimerView() }
                // Tells the server the student left, with reasonCode; the response goes to
                // onLeaveSessionResponse, which cleans up at once.
                mLiveSessionViewModel.leaveSession(liveSessionId, null, reasonCode)
                mLiveSessionViewModel.getLeaveSessionResponse().observe(this) {
                    onLeaveSessionResponse(it)
                }
            }

            is RaiseHandAcceptedEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnRaiseHandRequestAccepted")
                // The same screen switch as onMuteNotification(false): 1 s later the HLS player is
                // paused and hidden and the surface view shown.
                mLiveSessionViewModel.setRaiseHandAccepted(true)
                runDelayed({
                    val streamName = "${mLiveSessionViewModel.getStreamId()}u${getDataManager().getUserId()}"
                }, delayMillis = 0)

                runDelayed({
                    binding?.playerView?.isVisible = false
                    simpleExoplayer.playWhenReady = false
                    binding?.constraintSurfaceScreenView?.isVisible = true
                }, 1000)
                genericToastMessage(getString(R.string.raise_hand_request_accepted), Toast.LENGTH_SHORT)
                val msg = getString(R.string.you_are_speaking)
                showSnackbar(msg, Snackbar.LENGTH_INDEFINITE, 107)
                isAudioMuted2 = false
            }

            is RaiseHandRejectedEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnRaiseHandRequestRejected")
                genericToastMessage(getString(R.string.raise_hand_request_rejected), Toast.LENGTH_LONG)
                // The hand raise is cleared in the view model, the hand icon restored, any
                // snackbar dismissed, and isAudioMuted2 set so the next rejoin is muted.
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
                genericToastMessage(getString(R.string.raise_hand_request_ended), Toast.LENGTH_LONG)
                // Puts the HLS player back and resumes it on the main dispatcher.
                CoroutineScope(Dispatchers.Main).launch {
                    binding?.playerView?.isVisible = true
                    binding?.constraintSurfaceScreenView?.isVisible = false
                    simpleExoplayer.playWhenReady = true
                }
            }

            is LogTimerEvent -> {
                // One tick of the tutor countdown; updateWatchTimeView shows the time elapsed
                // since sessionStartTime on the timer text.
                if (getTutorMode() && sessionType != 4) {
                    endTimeMillis--
                    runOnUiThread {
                        updateWatchTimeView()
                    }
                }
                // Students only log buffer figures; the check avoids touching the lateinit player
                // before it exists.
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
                mLiveSessionViewModel.logEvent(
                    "i",
                    "OnPollCreated",
                    "called " + event.sPollData
                )

                // A poll arriving while one is active is ignored. Otherwise isCameraOn is reset so
                // the new poll counts as not yet answered.
                if (!isPollActive) {
                    isCameraOn = false
                    createdPollData = Gson().fromJson(event.sPollData, CreatedPollData::class.java)

                    // Options without text are labelled A, B, C... by their position
                    var optionLabel = 'A'
                    // Example: option texts "", "Yes", "" become "A", "Yes", "C", because the
                    // label advances for every option, blank or not.
                    createdPollData?.optionList?.let { optionList ->
                        for (optionData in optionList) {
                            if (optionData.text == "") {
                                optionData.text = optionLabel.toString()
                            }
                            optionLabel++
                        }
                    }

                    // For HMS sessions the stored selection list is replaced by an empty one.
                    if (mLiveSessionViewModel.isAntMedia().not()) {
                        mLiveSessionViewModel.setSelectedOptions(ArrayList<Int>())
                    }

                    // setPollCreatedToolbar calls showPoll, which starts the poll timer and shows
                    // the card.
                    runOnUiThread {
                        setPollCreatedToolbar()
                    }
                }
            }

            is PollEndedWithResultEvent -> {
                Logger.d("@@LiveSessionActivity", "observeLiveEvents: OnPollEndedWithResult")
                // Old results are dropped before the new ones are parsed.
                if (pollResults.size > 0) {
                    pollResults.clear()
                }

                // AntMedia sends a JSON array of PollResultData; HMS sends a PollResultDataHMS
                // whose options become PollResultData(index, percent as Float). Either way
                // updatePollResults locks the poll and shows the percentages.
                if (mLiveSessionViewModel.isAntMedia()) {
                    val type = object : TypeToken<ArrayList<PollResultData>>() {}.type
                    pollResults = Gson().fromJson(event.sPollResult, type)
                    updatePollResults(pollResults)
                } else {
                    val pollResult = Gson().fromJson(event.sPollResult, PollResultDataHMS::class.java)
                    pollResult.options.forEach {
                        pollResults.add(PollResultData(it.index, it.percent.toFloat()))
                    }
                    updatePollResults(pollResults)
                }
                mLiveSessionViewModel.logEvent(
                    "i",
                    "OnPollEndedWithResult",
                    "called " + event.sPollResult
                )
            }
        }
    }

    private var isVideoOn = false

    private var isVideoMuted2 = false

    private var isJoined = false

    private var tutorStateReset = false

    private var studentStateReset = false

    private var bottomMenuTouched: Boolean = false

    private var antMediaTaskStarted = false

    var endTime: Long = 0L

    private var isDialogShown: Boolean = false

    private var parentView: LinearLayout? = null

    private var isPollLocked: Boolean = false

    var isCaptureServiceBound: Boolean = false

    private var hmsVideoTrack: HMSVideoTrack? = null

    private lateinit var bitratePopupMenu: BitratePopupMenu

    private var currentStatusMessage: String = ""

    private var agoraFlag: Int? = -1

    private val mainHandler = Handler(Looper.getMainLooper())

    private var isSessionActive = false

    private var isPlaybackStarted = false

    private var lastUpdateTime: Long = 0

    private var showcaseHelper: FancyShowCaseQueue? = null

    private var infoTextView: TextView? = null

    private var infoLayout: LinearLayout? = null

    private var isVideoMuted = false

    private var isAudioMuted = false

    private var selectedPosition = -1

    private var retryDelay = 7000L

    private var layoutMode = 1

    /**
     * Student path after the create-session response, run on the UI thread: the title is shown,
     * pending state cleared, and HMS joined unless the view model says the tutor has already
     * joined.
     */
    private fun refreshSessionInfo() {
        analyticsLabel = mLiveSessionViewModel.getTitle()
        binding?.networkBinding?.titleText?.text = mLiveSessionViewModel.getTitle()
        mLiveSessionViewModel.clearPendingState()
        if (!mLiveSessionViewModel.hasTutorJoined()) {
            joinHMSSession()
        }
    }

    /**
     * Tutor path after the existing-session response: stores its data, then joins HMS unless the
     * view model says the tutor has already joined.
     */
    private fun onExistingSessionResponse(it: GetExistingSessionResponseModel) {
        setExistingData(it.getExistingData())
        if (!mLiveSessionViewModel.hasTutorJoined()) {
            joinHMSSession()
        }
    }

    /**
     * Refreshes the title and join on the UI thread, then reloads the participants panel.
     */
    private fun onCreateSessionResponse(it: CreateOVLiveSessionResponseModel) {
        runOnUiThread { refreshSessionInfo() }
        setParticipantsViews()
    }

    /**
     * Handles the join response observed by joinHmsObserver: stores the stream key, token, meeting
     * URL and rejoin delay, replaces the SDK, builds the join config and joins with this activity
     * as listener.
     */
    private fun onJoinHmsSessionResponse(it: JoinHMSSessionResponseModel) {
        hlsStreamUrl = it.getData().getHlsUrl()
        Logger.d(TAG, "joinHMSSession: response received: url: $hlsStreamUrl")
        // Tutors see the joining status at once; students get the starting status further down.
        if (getTutorMode()) {
            runDelayed({
                setStatusText(getString(R.string.joining_the_live_session))
                showStatusLayout()
            }, 0L)
        }
        mLiveSessionViewModel.setStreamKey(it.getData().getStreamKey())
        mLiveSessionViewModel.setToken(it.getData().getToken())
        mLiveSessionViewModel.setMeetingUrl(it.getData().getMeetingUrl())
        mLiveSessionViewModel.setRejoinDelay(it.getData().getRejoinDelay())
        // Each join response builds a new SDK; the one HmsSdkHolder held before leaves the room.
        HmsSdkHolder.getSdk()?.leave()
        HmsSdkHolder.setSdk(HMSSDK.Builder(this).setTrackSettings(trackSettings).build())
        var hmsMetaData: HMSMetaData? = null
        // The tutor joins with metadata built from isAudioMuted and isVideoMuted, while
        // rejoinHMSSession builds it from isAudioMuted2 and isVideoMuted2.
        if (getTutorMode()) {
            val audioNudge = if (isAudioMuted) "TUTOR_MIC_MUTED" else "TUTOR_MIC_UNMUTED"
            val videoNudge = if (isVideoMuted) "TUTOR_VIDEO_DISABLED" else "TUTOR_VIDEO_ENABLED"
            val chatState = if (HmsSdkHolder.isChatDisabled()) "CHAT_DISABLED" else "CHAT_ENABLED"
            HmsSdkHolder.updateMetadata(isAudioMuted, isVideoMuted, HmsSdkHolder.isChatDisabled(), dataManager.isTutor)
            hmsMetaData = HMSMetaData(chatState, null, audioNudge, null, null, null, videoNudge)
            // The start session API is called only when the response carried an HLS URL; the
            // status text is set through GlobalScope, which is not tied to the activity's
            // lifecycle.
            if (ViewUtils.isNotEmpty(hlsStreamUrl)) {
                GlobalScope.launch(Dispatchers.Main) {
                    setStatusText(getString(R.string.starting_the_live_session))
                }
                Logger.d(TAG, "joinHMSSession: hitting start session api")
                mLiveSessionViewModel.startSession(liveSessionId, existingSessionId, agoraFlag)
            }
        } else {
            postStatusText(getString(R.string.starting_the_live_session))
            // A student with no HLS URL yet waits for onRoomUpdate to supply one from the room's
            // streaming state.
            if (ViewUtils.isNotEmpty(hlsStreamUrl)) {
                startPlayback(hlsStreamUrl!!)
            }
        }
        Logger.d(TAG, "joinHMSSession: token: ${it.getData().getToken()}")
        // Only the tutor's config carries the metadata JSON; a student joins with user id and
        // token alone.
        val hmsConfig = if (hmsMetaData != null) HMSConfig(dataManager.getUserId().toString(), it.getData().getToken(), Gson().toJson(hmsMetaData)) else HMSConfig(dataManager.getUserId().toString(), it.getData().getToken())
        HmsSdkHolder.getSdk()?.join(hmsConfig, this)
        val allowHandraise = it.getData().getAllowHandraise()
        mLiveSessionViewModel.setHandRaiseAllowed(allowHandraise)
        // The hand raise default is written only for a new session (existingSessionId "0"); the
        // icon is then updated.
        if (existingSessionId == "0") mLiveSessionViewModel.setHandRaiseDefault(allowHandraise)
        updateHandRaisedIcon()
    }

    /**
     * Only a snackbar that is still shown is dismissed.
     */
    private fun dismissSnackbar() {
        if (snackbar != null && snackbar!!.isShown) {
            snackbar?.dismiss()
        }
    }

    /**
     * Stops the player in lifecycleScope, then posts HideViewsAction to the main handler.
     */
    fun disposeHlsView() {
        Logger.d(TAG, "disposeHlsView")
        lifecycleScope.launch {
            stopExoplayer()
            runDelayed(HideViewsAction(this@LiveSessionActivity), 0L)
        }
    }

    /**
     * Detaches both stored video tracks from the WebRTC renderer, clears the stored surfaces,
     * releases the renderer and marks WebRTC inactive; the view changes follow on the main thread.
     */
    fun disposeWebRtcView() {
        Logger.d(TAG, "disposeWebRtcView: ")
        binding?.webRtcRenderer?.let {
            mLiveSessionViewModel.getLocalVideoTrack()?.removeSink(it)
            mLiveSessionViewModel.getRemoteVideoTrack()?.removeSink(it)
            mLiveSessionViewModel.setLocalSurface(null)
            mLiveSessionViewModel.setRemoteSurface(null)
            it.release()
            mLiveSessionViewModel.setWebRtcActive(false)
        }
        runDelayed({
            setUi(true)
            binding?.hlsPlayerView?.let { ViewUtils.hide(it) }
            binding?.webRtcRenderer?.let { ViewUtils.show(it) }
            // setUi(true) followed by setUi(false) leaves localSurfaceView hidden and playerView
            // shown.
            refreshLayout()
            setUi(false)
        }, 0L)
    }

    /**
     * Replaces containerId's content with the fragment for type: 0 controls (also resetting
     * SessionHelper), 1 overlay, 2 chat, 11 participants opened on selectedTab. The type's number
     * becomes the transaction tag. Any other type leaves fragment null and the !! below throws
     * NullPointerException.
     */
    fun loadFragment(containerId: Int, type: Int, selectedTab: Int, animate: Boolean = false) {
        Logger.d(TAG, "loadFragment: ")
        var fragment: Fragment? = null
        when (type) {
            0 -> {
                fragment = ControlsFragmentFactory.create()
                SessionHelper.getInstance().reset()
            }
            1 -> {
                fragment = OverlayFragmentFactory.create()
            }
            2 -> {
                // Chat starts from the view model's mute state and tutor presence; the
                // announcements-only flag is fixed at false.
                val isMuted = mLiveSessionViewModel.getMuteState().isAudioMuted()
                val isVideoEnabled = mLiveSessionViewModel.getMuteState().isVideoMuted()
                val isChatVisible = mLiveSessionViewModel.isTutorOnline()
                val onlyAnnouncements = false
                val tutorAbsent = !mLiveSessionViewModel.hasTutorJoined()
                val isTutor = dataManager.isTutor
                fragment = ChatFragmentFactory.create(isMuted, isVideoEnabled, isChatVisible, onlyAnnouncements, tutorAbsent, isTutor)
            }
            11 -> {
                fragment = ParticipantFragmentFactory.create(selectedTab, layoutMode)
            }
        }

        val transaction = supportFragmentManager.beginTransaction()
        if (animate) {
            transaction.setCustomAnimations(R.anim.anim_enter_from_right, R.anim.anim_exit_to_left, R.anim.anim_enter_from_left, R.anim.anim_exit_to_right)
        }

        // the fragment type doubles as the transaction tag
        transaction.replace(containerId, fragment!!, type.toString())

        // Only the participants panel goes on the back stack, so back closes it; the other types
        // replace content without a back entry.
        if (type == 11) {
            transaction.addToBackStack(null)
        }
        transaction.commit()
    }

    /**
     * Sends an analytics event for the live class screen; failures are only logged.
     */
    fun trackEvent(eventName: String, sessionId: String, batchId: String) {
        // Exceptions while building or sending are logged, not thrown. tutor_id is added only when
        // the tutor's id is not -1.
        try {
            val params = HashMap<String, Any>()
            params["screen_name"] = "live_class_screen"
            params["session_id"] = sessionId
            params["batch_code"] = batchId
            if (mLiveSessionViewModel.getTutorInfo().getId() != -1) {
                params["tutor_id"] = mLiveSessionViewModel.getTutorInfo().getId()
            }
            EventTracker.trackEvent(eventName, params, this)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    fun startPlayback(streamUrl: String) {
        Logger.d(TAG, "startPlayback: exoPlayerURL: $streamUrl")
        // Runs on the main thread in lifecycleScope, so it is cancelled with the activity.
        // exoPlayerUrl must be set before initExoPlayer reads it. StartSessionEvent is posted
        // only after the controls and status views are hidden.
        lifecycleScope.launch(Dispatchers.Main) {
            exoPlayerUrl = streamUrl
            isPlaybackStarted = true
            initExoPlayer()
            binding?.bottomControls?.root?.visibility = View.GONE
            binding?.statusView?.visibility = View.GONE
            SessionHelper.getInstance().getEventBus().send(StartSessionEvent())
        }
    }

    /**
     * Window index saved by stopExoplayer.
     */
    private var mCurrentWindowIndex: Int = 0

    /**
     * Assigned in startScreenCapture on Android 10 and later; stopScreenCaptureService unbinds it
     * only while isCaptureServiceBound.
     */
    private lateinit var mConnection: ServiceConnection

    /**
     * Unbound in stopLiveClassService only while isEnded is true.
     */
    private lateinit var mLiveClassServiceConnection: ServiceConnection

    /**
     * Playback position saved by stopExoplayer before the player is released.
     */
    private var mLastPollTime: Long = 0

    private var mCounterTimer: CountDownTimer? = null

    /**
     * Derived from the user type in setupDependencies; getTutorMode falls back to it until
     * setTutorMode is called.
     */
    var isTutor = false

    /**
     * stopLiveClassService unbinds the live class service only while this is true, and then clears
     * it.
     */
    private var isEnded = false

    /**
     * The gate for rejoinHMSSession; the error dialogs and the internet handler set it, and onJoin
     * clears it.
     */
    var rejoinTheHMSRoom = false

    /**
     * Resets the tutor after a drop: dismisses the no-internet snackbar, restores the screen share
     * icon, stops screen capture, reconnects the view model, marks the session as existing with
     * "1" and clears classStarted. startAntMediaTask then starts the session only if
     * antMediaTaskStarted is still false; this method does not clear it.
     */
    fun reconnectTutorConnection() {

        Logger.d(TAG, "reconnectTutorConnection: ")
        if (snackbar != null && snackbar!!.isShown &&
            currentStatusMessage == getString(R.string.no_internet_error)
        ) {
            snackbar?.dismiss()
        }
        mLiveSessionViewModel.logEvent("i", "reconnectTutorConnection", "called")
        binding?.layoutControls?.let {
            it.ivScreenShare?.setImageDrawable(
                ResourcesCompat.getDrawable(resources, R.drawable.screen_sharing, theme)
            )
        }
        stopScreenCaptureService()
        mLiveSessionViewModel.reconnect()
        existingSessionId = "1"
        classStarted = false
        startAntMediaTask()
    }

    /**
     * Counts the poll down in whole seconds. Example: 60000 ms shows 60 on the first tick and then
     * drops about one per second, until onFinish marks the poll over, titles the card as results,
     * and turns the icon into a close button.
     */
    fun startPollTimer(mPollDuration: Long) {

        val TIMER_INTERVAL: Long = 1000
        mCounterTimer = object : CountDownTimer(mPollDuration, TIMER_INTERVAL) {

            override fun onTick(millisUntilFinished: Long) {
                binding?.layoutPoll?.root?.findViewById<AppCompatTextView>(R.id.timer_tv)?.text = getString(R.string.time_left_poll,
                    millisUntilFinished / TIMER_INTERVAL)
            }

            override fun onFinish() {
                isPollActive = false
                // If the timer view is missing, this returns after clearing isPollActive but
                // before the result title and isPollFinished are set.
                val timerView = binding?.layoutPoll?.root?.findViewById<AppCompatTextView>(R.id.timer_tv) ?: return
                binding?.layoutPoll?.root?.findViewById<AppCompatTextView>(R.id.title_tv)?.text = getString(R.string.poll_result)
                isPollFinished = true
                timerView.text = getString(R.string.time_over_poll)
                timerView.setTextColor(ContextCompat.getColor(this@LiveSessionActivity, R.color.color_FF4058))
                binding?.layoutPoll?.root?.findViewById<AppCompatImageView>(R.id.close_iv)?.setImageResource(R.drawable.ic_close)
            }
        }
        // isPollActive is set before start, so options can be chosen from the first tick.
        isPollActive = true
        (mCounterTimer as CountDownTimer).start()
    }

    /**
     * Starts the session fetch at most once while the class has not started. Once set,
     * antMediaTaskStarted is cleared only through the companion's setAntMediaTaskStarted.
     */
    fun startAntMediaTask() {
        Logger.d(TAG, "doAntMediaTask: ")
        if (!classStarted && !antMediaTaskStarted) {
            startLiveSession()
            antMediaTaskStarted = true
        }
    }

    /**
     * Opens the participants panel on tab 1 unless a fragment is already under tag "11", and shows
     * the container after 200 ms.
     */
    fun loadRoomFragment() {
        Logger.d(TAG, "loadRoomFragment: ")
        resizeVideoFrame(WINDOW_SLAB_MODE_RESPONSE)
        if (supportFragmentManager.findFragmentByTag("11") == null) {
            loadFragment(R.id.fragmentContainer, 11, 1)
        }
        Handler(Looper.getMainLooper()).postDelayed({
            showLayoutView(this)
        }, 200)
    }

    /**
     * Reuses the SDK in HmsSdkHolder or builds one with trackSettings and stores it. A tutor
     * rejoins with metadata from the mute flags ending in 2 and the chat state; a student with
     * user id and the stored HMS token only.
     */
    fun rejoinHMSSession() {
        Logger.d(TAG, "rejoinHMSSession: ")
        // Nothing is rejoined unless rejoinTheHMSRoom is true.
        if (rejoinTheHMSRoom) {
            val hmsSdk = HmsSdkHolder.getSdk()
                ?: HMSSDK.Builder(this)
                    .setTrackSettings(trackSettings)
                    .build()
                    .also {
                        HmsSdkHolder.setSdk(it)
                    }
            val hmsConfig = if (isTutor) {
                val isAudioMuted = if (isAudioMuted2) "TUTOR_MIC_MUTED" else "TUTOR_MIC_UNMUTED"
                val isVideoMuted = if (isVideoMuted2) "TUTOR_VIDEO_DISABLED" else "TUTOR_VIDEO_ENABLED"
                val isChatDisabled = if (HmsSdkHolder.isChatDisabled()) "CHAT_DISABLED" else "CHAT_ENABLED"
                HmsSdkHolder.updateMetadata(isAudioMuted2, isVideoMuted2, HmsSdkHolder.isChatDisabled(), getDataManager().getCurrentUser())
                val hmsMetaData =
                    HMSMetaData(chatState = isChatDisabled, micState = isAudioMuted, tutorVideoState = isVideoMuted)
                HMSConfig(
                    getDataManager().getUserId().toString(),
                    mLiveSessionViewModel.getHmsToken(),
                    metadata = Gson().toJson(hmsMetaData)
                )
            } else {
                HMSConfig(
                    getDataManager().getUserId().toString(),
                    mLiveSessionViewModel.getHmsToken()
                )
            }
            hmsSdk.join(hmsConfig, this)
        }
    }

    /**
     * The completion listener hides the student controls as INVISIBLE and sets ended. An open
     * panel is closed through onBackPressed first, then the queue is shown.
     */
    fun startQueue() {
        Logger.d(TAG, "startQueue: ")
        actionQueue?.let { queue ->
            val listener = object : OnCompleteListener {
                override fun onComplete() {
                    setTransitioning(true)
                    handleQueueComplete()
                }
            }
            queue.completeListener = listener
        }
        if (supportFragmentManager.backStackEntryCount > 0) {
            onBackPressed()
        }
        actionQueue?.show()
    }

    /**
     * Ends the room for everyone and locks it. On failure the tutor just leaves; on success the
     * local renderer is released when the tutor's video was on, then onRoomEnded resets the SDK
     * holder and finishes. With no SDK nothing happens.
     */
    fun endHmsRoom() {
        val hmsSdk = HmsSdkHolder.getSdk()
            ?: return
        hmsSdk.endRoom(reason = "Tutor ended session! Thanks for coming!", lock = true, object : HMSActionResultListener {
            override fun onError(error: HMSException) {
                Logger.e(TAG, "endRoom: Error: $error")
                leaveRoom()
            }

            override fun onSuccess() {
                if (mLiveSessionViewModel.isTutorVideoOn()) {
                    binding?.localVideoView?.let { surfaceViewRenderer ->
                        localVideoTrack?.removeSink(surfaceViewRenderer)
                    }
                    binding?.localVideoView?.release()
                }
                onRoomEnded()
            }
        })
    }

    /**
     * Only a RoomFragment under tag "11" is refreshed; anything else under that tag is left alone.
     */
    fun reloadParticipantsView() {
        val fragment = supportFragmentManager.findFragmentByTag("11")
        Logger.d(TAG, "reloadParticipantsView: onPeerUpdate: METADATA_CHANGED: fragment?: ${fragment == null}; room fragment?: ${fragment is RoomFragment}; fragment: $fragment")
        (fragment as? RoomFragment)?.refreshParticipants()
    }

    /**
     * Saves position and window, then stops, clears, releases, and records track and player state.
     * The view model's playback items are emptied and the stream status views hidden even when no
     * player exists.
     */
    fun stopExoplayer() {
        Logger.d(TAG, "stopExoplayer: ")
        mLiveSessionViewModel.logEvent("i", "stopExoplayer", "called")
        if (::simpleExoplayer.isInitialized) {
            simpleExoplayer.run {
                mLastPollTime = this.currentPosition
                mCurrentWindowIndex = this.currentWindowIndex
                this.stop()
                this.clearMediaItems()
                this.clearVideoSurface()
                this.release()
                refreshTrackParameters()
                saveExoPlayerState()
            }
        }
        mLiveSessionViewModel.getPlaybackItems().clear()
        mLiveSessionViewModel.setPlaybackItems(ArrayList())
        mLiveSessionViewModel.setPlayerStarted(false)
        binding?.layoutControls?.ivStreamStatus?.visibility = View.GONE
        binding?.layoutControls?.tvStreamStatus?.visibility = View.GONE
    }

    /**
     * Shows the disconnecting overlay, asks the server to end the class and handles the reply in
     * onEndLiveClassResponse.
     */
    fun endLiveSession() {
        Logger.d(TAG, "endLiveSession: ")
        showDisconnecting()
        mLiveSessionViewModel.endLiveClass(liveSessionId, null, agoraFlag)
        mLiveSessionViewModel.getEndLiveClassResponse().observe(this) {
            onEndLiveClassResponse(this, it)
        }
    }

    /**
     * Builds one "HMS Live Error" event: the error type name, classStarted, the agora flag,
     * whether HLS streaming is running when a room exists, the localized message under "message"
     * and message under "localisedMsg". The SDK's own analytics properties are added last, so a
     * same-named key from them replaces the value set above.
     */
    fun reportHmsError(hmsException: HMSException, errorCode: HmsErrorCode) {
        val props = HashMap<String, Any?>()
        props["errorType"] = errorCode.name
        props["classStarted"] = classStarted
        props["isAgora"] = agoraFlag.toString()

        HmsSdkHolder.getSdk()?.getRoom()?.hlsStreamingState?.run {
            props["hmsStreamingState"] = running
        }
        hmsException.localizedMessage?.run {

            props["message"] = this
        }
        props["localisedMsg"] = hmsException.message
        props.putAll(hmsException.toAnalyticsProperties())

        AnalyticsTracker.trackEvent("HMS Live Error", props, this)
    }

    /**
     * Audio errors from the analytics listener pass false here, so they are only logged.
     */
    fun handleAudioError(e: Exception, showMessage: Boolean) {

        if (showMessage) {
            showToast(R.string.label_audio_error_live_error)
        }
        logLiveError(e, HmsErrorCode.EXO_ERR_TYPE_AUDIO)
    }

    /**
     * Called on every onResume. After the optional unbind, stops the live class service with the
     * action the bound service reports (null when none is bound) and clears isEnded.
     */
    fun stopLiveClassService() {
        if (isEnded) unbindService(mLiveClassServiceConnection)
        Intent(this@LiveSessionActivity, LiveClassService::class.java).apply {
            action = liveClassService?.getServiceAction()
            stopService(this)
        }
        isEnded = false
    }

    /**
     * The same event as reportHmsError with a description added and without the SDK's analytics
     * properties; a null exception leaves out both message keys.
     */
    fun reportLiveError(e: Exception?, errorCode: HmsErrorCode, description: String) {
        val props = HashMap<String, Any?>()
        props["errorType"] = errorCode.name
        props["classStarted"] = classStarted
        props["isAgora"] = agoraFlag.toString()
        props["description"] = description

        HmsSdkHolder.getSdk()?.getRoom()?.hlsStreamingState?.run {
            props["hmsStreamingState"] = running
        }
        e?.localizedMessage?.run {

            props["message"] = this
        }
        e?.message?.run {

            props["localisedMsg"] = this
        }

        AnalyticsTracker.trackEvent("HMS Live Error", props, this)
    }

    /**
     * The shown code is "10" followed by the error type, so a renderer error (type 1) shows 101.
     * Each type's own exception getter is read only for that type, because ExoPlaybackException's
     * getters throw IllegalStateException for a different type.
     */
    fun handlePlaybackError(e: ExoPlaybackException, showMessage: Boolean) {

        if (showMessage) {
            showMessage(getString(R.string.label_error_live_error, "10${e.type}"))
        }

        when (e.type) {
            ExoPlaybackException.TYPE_SOURCE -> {
                logLiveError(e.sourceException, HmsErrorCode.EXO_ERR_TYPE_SOURCE)
            }
            ExoPlaybackException.TYPE_RENDERER -> {
                logLiveError(e.rendererException, HmsErrorCode.EXO_ERR_TYPE_RENDERER)
            }
            ExoPlaybackException.TYPE_UNEXPECTED -> {
                logLiveError(e.unexpectedException, HmsErrorCode.EXO_ERR_TYPE_UNEXPECTED)
            }
            ExoPlaybackException.TYPE_REMOTE -> {
                logLiveError(null, HmsErrorCode.EXO_ERR_TYPE_REMOTE)
            }
        }
    }

    fun stopScreenCaptureService() {
        Logger.d(TAG, "stopService: ")
        // Unbinding is gated on isCaptureServiceBound, which is cleared afterwards so repeated calls
        // unbind at most once.
        if (isCaptureServiceBound) unbindService(mConnection)
        // The STOP intent is used to stop the service whether or not it was bound.
        Intent(this@LiveSessionActivity, ScreenCaptureService::class.java).apply {
            action = "STOP"
            stopService(this)
        }
        isCaptureServiceBound = false
    }

    // Records the connectivity change and, when flow 0 is not working, pushes it to the session state.
    override fun onInternetConnectivityChanged(isConnected: Boolean) {
        mLiveSessionViewModel.setConnectivity(isConnected)
        logLiveInternetEvent(0, "onInternetConnectivityChanged")
        if (mLiveSessionViewModel.getState()?.isFlow0Working == false) {
            mLiveSessionViewModel.setFallbackActive(true)
            mLiveSessionViewModel.getState()?.connected?.value = isConnected
            logLiveInternetEvent(1, "onInternetConnectivityChanged")
        }
    }

    private var isDisplayed: Boolean = false

    private var isHlsActive: Boolean = false

    private var isRetryPending: Boolean = false

    private var mFromInit: Boolean = false

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var compositeDisposable: CompositeDisposable

    /**
     * Cleared by hidePollView.
     */
    private var noResponseAlertDialog: PollAdapter? = null

    var confirmDialog: ConfirmDialog2? = null

    private var isLoading: Boolean = false

    private var currentWindowIndex2 = 0

    private var contentPosition: Long = 0

    /**
     * Filled in setupDependencies; checkPermissions and requestPermissions work from it.
     */
    private var pendingPermissions = mutableListOf<String>()

    /**
     * Session title; shown in the top bar and handed to the view model.
     */
    var analyticsLabel: String = ""

    /**
     * Posts the toast to the main dispatcher, so any thread may call it; length goes straight to
     * Toast.makeText (0 short, 1 long).
     */
    private fun genericToastMessage(msg: String?, length: Int) {
        CoroutineScope(Dispatchers.Main).launch {
            Toast.makeText(this@LiveSessionActivity, msg, length).show()
        }
    }

    /**
     * Sends a "Live Error" event through EventTracker; unlike reportHmsError, errorType holds the
     * enum value itself, not its name.
     */
    private fun logLiveError(exception: Exception?, msg: HmsErrorCode) {
        val eventMap = hashMapOf<String, Any>()
        eventMap["errorType"] = msg
        eventMap["classStarted"] = classStarted
        eventMap["isAgora"] = agoraFlag.toString()
        HmsSdkHolder.getSdk()?.getRoom()?.hlsStreamingState?.let {
            eventMap["hmsStreamingState"] = it.running
        }
        exception?.localizedMessage?.let {
            eventMap["message"] = it
        }

        exception?.message?.let {
            eventMap["localisedMsg"] = it
        }
        EventTracker.trackEvent("Live Error", eventMap, this)
    }

    /**
     * Flow numbers used in this class: 0 and 1 the connectivity callback, 2 and 3 the internet
     * flow, 4 and 5 the network flow, 6 fallback dialog built, 7 and 8 the fallback flag observed
     * true or false, 9 and 10 its buttons. connected defaults to false when the state holds no
     * value.
     */
    fun logLiveInternetEvent(viaFlow: Int, fromMethod: String) {
        val eventMap = hashMapOf<String, Any>()
        eventMap["isAndroidCallbackFlowWorking"] = mLiveSessionViewModel.getState()?.isAndroidCallbackFlowWorking.toString()
        eventMap["isFlow0Working"] = mLiveSessionViewModel.getState()?.isFlow0Working.toString()
        eventMap["isFlow1Working"] = mLiveSessionViewModel.isFlow1Working().toString()
        eventMap["isFlow2Working"] = mLiveSessionViewModel.isFlow2Working().toString()
        eventMap["isFlow1Used"] = mLiveSessionViewModel.isFlow1Used().toString()
        eventMap["isFlow2Used"] = mLiveSessionViewModel.isFlow2Used().toString()
        eventMap["viaFlow"] = viaFlow.toString()
        eventMap["viaMethod"] = fromMethod
        eventMap["classStarted"] = classStarted
        eventMap["isAgora"] = agoraFlag.toString()
        HmsSdkHolder.getSdk()?.getRoom()?.hlsStreamingState?.let {
            eventMap["hmsStreamingState"] = it.running
        }
        eventMap["connected"] = mLiveSessionViewModel.getState()?.connected?.value ?: false
        EventTracker.trackEvent("Live Internet", eventMap, this)
    }

    // Peers whose hand raise was accepted get their role changed again after a reconnection.
    private fun resetHandRaiseOnReconnection() {
        // Called from onJoin for tutors. For each peer with parseable metadata, only
        // HR_REQ_ACC_WITHDRAW and HR_ACC are acted on, forcing that peer to the student role;
        // role!! throws if the view model has no student role.
        Logger.d("@@LiveSessionActivity", "resetHandRaiseOnReconnection")
        Logger.d("@@LiveSessionActivity", "onJoin: existing session")
        val peers = HmsSdkHolder.getSdk()?.getPeers()
        val role = mLiveSessionViewModel.getStudentRole()
        if (peers != null) {
            for (peer in peers) {
                Logger.d("@@LiveSessionActivity", "onJoin: checking for " + peer.name)
                val metaData: HmsStudentMetaData? =
                    GsonBuilder().create().fromJson(peer.metadata, HmsStudentMetaData::class.java)
                if (metaData != null) {
                    Logger.d(
                        "@@LiveSessionActivity",
                        "onJoin: metaData for " + peer.name + " is " + metaData.handraiseStatus
                    )
                    if (metaData.handraiseStatus != HandRaiseRole.HR_REQ_ACC_WITHDRAW.name
                        && metaData.handraiseStatus != HandRaiseRole.HR_ACC.name
                    ) {
                        continue
                    }
                    Logger.d("@@LiveSessionActivity", "onJoin: inside = changing role")
                    val hmsSdk = HmsSdkHolder.getSdk() ?: continue
                    hmsSdk.changeRole(peer, role!!, true, object : HMSActionResultListener {
                        override fun onSuccess() {
                        }

                        override fun onError(error: HMSException) {
                        }
                    })
                }
            }
        }
    }

    /**
     * Request code 16 is the one onRequestPermissionsResult checks.
     */
    private fun requestPermissions() {
        ActivityCompat.requestPermissions(this, pendingPermissions.toTypedArray(), 16)
    }

    /**
     * Moves a student off stage: streaming flag off, WebRTC view disposed, mic controls refreshed,
     * and the rejoining status text shown on the main thread.
     */
    private fun switchStudentToHls(peer: HMSPeer?) {
        Logger.d("@@LiveSessionActivity", "switchStudentToHls: ")
        mLiveSessionViewModel.updateStreaming(false)
        disposeWebRtcView()
        updateMuteControls()

        runDelayed({
            setUi(true)
            binding?.layoutControls?.controlsImage?.let { ViewUtils.show(it) }
            binding?.layoutControls?.controlsText?.let { ViewUtils.show(it) }
            binding?.tvStatus?.let { ViewUtils.show(it) }
            binding?.tvStatus?.text = getString(R.string.rejoining_the_live_session)
        }, 0)

    }

    private fun switchViewToWebRtc(isWebRtc: Boolean) {
        Logger.d("@@LiveSessionActivity", "switchViewToWebRtc: isWebRtc requested: $isWebRtc")
        lifecycleScope.launch {
            setUi(!isWebRtc)
        }
    }

    /**
     * Chat counts from SessionHelper drive the badge through onPollCountChanged.
     */
    private fun observeChatCount() {
        Logger.d("@@LiveSessionActivity", "observeChatCount: ")
        SessionHelper.getInstance().chatCount.observe(this) {
            onPollCountChanged(this, it)
        }
    }

    /**
     * Restarts playback from exoPlayerUrl and clears isDisplayed and isJoined.
     */
    private fun restartExoPlayer() {
        Logger.d("@@LiveSessionActivity", "restartExoPlayer: exoPlayerURL: $exoPlayerUrl")
        mLiveSessionViewModel.logEvent("i","restartExoPlayer","called")
        stopExoplayer()
        initExoPlayer()
        isDisplayed=false
        isJoined = false
    }

    /**
     * Hides the poll card and resets poll state. If the poll was open, its data is kept and
     * showPoll runs again, which restarts the timer.
     */
    private fun hidePollView() {
        binding?.layoutPoll?.root?.visibility = View.GONE
        binding?.layoutPoll?.root?.findViewById<AppCompatImageView>(R.id.close_iv)
            ?.setImageResource(R.drawable.ic_poll_down)
        findViewById<TextView>(R.id.tvDuration)?.visibility = View.VISIBLE
        noResponseAlertDialog = null
        if (!isPollOpen)
            createdPollData = null
        selectedOption = null
        countDownTimer?.cancel()
        isPollActive = false
        isPollLocked = false
        if (isPollOpen) {
            isPollOpen = false
            showPoll()
        }

    }

    private fun resetJoinFlag() {
        mFromInit = false
    }

    /**
     * Both permission failure paths toast and then finish the screen.
     */
    private fun finishWithRequiredPermission() {
        val msg = getString(R.string.required_permission)
        genericToastMessage(msg, Toast.LENGTH_LONG)
        finish()
    }

    /**
     * Checks the blocked package list on the main scope and finishes the screen when the callback
     * reports that one exists.
     */
    override fun onBlockedPackagesFetched(blockedPackages: ArrayList<String>) {
        super.onBlockedPackagesFetched(blockedPackages)
        MainScope().launch {
            AppUtils(this@LiveSessionActivity).checkBlockedPackages(blockedPackages, object : AppUtils.BlockedAppsCallback {
                override fun aboveVersionM(doesExists: Boolean) {
                    if (doesExists) {
                        finish()
                    }
                }
            })
        }
    }

    private fun observeDownloadSpeed() {
        Logger.d("@@LiveSessionActivity", "observeDownloadSpeed: ")
        mLiveSessionViewModel.getDownloadSpeed().observe(this) { speed ->
            onNetworkStatus(this, speed)
        }
    }

    private fun finishWithSettingsPermission() {
        val msg = getString(R.string.enable_permissions_from_settings)
        genericToastMessage(msg, Toast.LENGTH_SHORT)
        finish()
    }

    /**
     * Non-HLS students only: the bottom text loses its start, top and end margins and gets a
     * bottom margin from getFloatDimension. The cast throws if those params are missing or not
     * FrameLayout.LayoutParams.
     */
    private fun adjustPlayerLayoutMargins() {
        if (!mLiveSessionViewModel.isStudentHls()) {
            val layoutParams = binding?.bottomTextView?.layoutParams as FrameLayout.LayoutParams

            layoutParams.setMarginStart(0) // marginStart in pixels
            layoutParams.topMargin = 0 // topMargin in pixels
            layoutParams.marginEnd = 0 // marginEnd in pixels
            layoutParams.bottomMargin = resources.getFloatDimension(R.dimen._115sdp).roundToInt() // bottomMargin in pixels
        }
    }

    /**
     * Stores play-when-ready, window and content position; a negative position is stored as 0.
     */
    private fun saveExoPlayerState() {
        if (::simpleExoplayer.isInitialized) {
            isLoading = simpleExoplayer.playWhenReady
            currentWindowIndex2 = simpleExoplayer.currentWindowIndex
            contentPosition = (simpleExoplayer.contentPosition.toInt().coerceAtLeast(0)).toLong()
        }
    }

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    private var joinToken = ""

    private var entityId: Int = -1

    /**
     * endTime plus 300, set in setExistingData.
     */
    private var endTimeWithBuffer = 0L

    /**
     * isInForeground reads it; submitPollAnswer holds the answer back while it is true.
     */
    var isBackgrounded: Boolean = false

    private var isTrialClass: Boolean? = false

    private var isAgora: Int? = -1

    /**
     * Set while an image is being picked; onResume then skips the tutor's stream and mic restore,
     * and clears it at its end.
     */
    private var isImageShareRequested = false

    private var isHost = false

    private var isWeb = false

    private var isScheduled = false

    private var batchCode = ""

    private var trackParameters: DefaultTrackSelector.Parameters? = null

    private lateinit var ctaLayout: LinearLayout

    /**
     * Created on first use; posted to the poll card to show the options.
     */
    val tickRunnable: Runnable by lazy { ActivityRunnable(this) }

    /**
     * Copies the existing session's data. Example: an expectedDuration of 3600 gives endTime 3600
     * and endTimeWithBuffer 3900. The title replaces the top bar text only when not empty.
     */
    fun setExistingData(data: ExistingData) {
        endTime = data.expectedDuration
        endTimeWithBuffer = endTime + 300L
        isWeb = data.isWeb == 1
        isScheduled = data.isSchedule == 1
        analyticsLabel = data.title
        batchCode = data.batchCode
        sessionType = data.type
        mLiveSessionViewModel.setLocalLogEnabled(data.isLocalLogEnabled)
        if (data.streamKey != null) {
            mLiveSessionViewModel.setStreamKey(data.streamKey)
        }
        if (analyticsLabel != "") {
            binding?.topBar?.titleText?.text = analyticsLabel
        }
        mLiveSessionViewModel.onExistingSessionLoaded()
    }

    /**
     * Sizes the side panel to 242sdp wide and the parent's full height.
     */
    fun setSidePanelSize(state: Int) {
        val layoutParams = binding?.sidePanelContainer?.layoutParams
        layoutParams?.width = resources.getDimensionPixelSize(R.dimen._242sdp)
        layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
        binding?.sidePanelContainer?.layoutParams = layoutParams
    }

    /**
     * Reads isHandraiseEnable from tutor metadata: HANDRAISE_DISABLED turns hand raise off with a
     * message and a grey icon, HANDRAISE_ENABLED turns it on with the normal icon, and any other
     * value changes nothing.
     */
    fun checkTutorMetaData(metaData: String) {
        Logger.d("@@LiveSessionActivity", "checkTutorMetaData: ")
        try {
            val handraiseEnable = Gson().fromJson(metaData, HMSMetaData::class.java).isHandraiseEnable
            if (handraiseEnable == "HANDRAISE_DISABLED") {
                mLiveSessionViewModel.setHandRaiseEnabled(false)
                val message = getString(R.string.tutor_has_disabled_handraise)
                showMessage(message, 0)
                binding?.controls?.handRaiseIcon?.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_hand_raised_grey, theme)
                )
            } else if (handraiseEnable == "HANDRAISE_ENABLED") {
                mLiveSessionViewModel.setHandRaiseEnabled(true)
                binding?.controls?.handRaiseIcon?.setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.ic_hand, theme)
                )
            }
        } catch (e: Exception) {
            // Metadata that cannot be parsed leaves the hand raise state unchanged
        }
    }

    /**
     * Reads extras by their literal key strings. Entity id, type and title are read only when
     * existingSessionId is exactly "0"; a null value is turned into "0" afterwards, so it skips
     * those extras. A non-numeric LIVE_SESSION_ID throws NumberFormatException.
     */
    fun getIntentData() {
        Logger.d("@@LiveSessionActivity", "getIntentData: ")
        existingSessionId = intent.getStringExtra("PARAM_IS_EXISTING_SESSION")
        joinToken = intent.getStringExtra("PARAM_WHO_CALLED_ME") ?: ""

        isTrialClass = intent.getBooleanExtra("PARAM_IS_TRIAL_CLASS", false)

        isAgora = intent.getIntExtra("PARAM_IS_AGORA", -1)
        mLiveSessionViewModel.setIsAgora(isAgora)

        HmsSdkHolder.joinMode = mLiveSessionViewModel.isWebViewEnabled()

        if (existingSessionId.equals("0", false)) {
            entityId = intent.extras?.getInt("PARAM_ENTITY_ID") ?: 0
            sessionType = intent.extras?.getInt("PARAM_TYPE") ?: 0
            analyticsLabel = intent.extras?.getString("PARAM_TITLE") ?: ""
        } else {
            if (existingSessionId == null) existingSessionId = "0"
            startTime = 0L
        }

        liveSessionId = if (intent.getStringExtra("LIVE_SESSION_ID") != null) intent.getStringExtra(
            "LIVE_SESSION_ID"
        )?.toInt() ?: -1 else -1
        isFromDeeplink = intent.getBooleanExtra("PARAM_IS_DEEPLINK", false)
        userName = dataManager.getCurrentUserName().toString()
    }

    /**
     * The dialogs are created before the observers are registered, because the handlers set
     * messages on them and show them.
     */
    fun observeViewModelErrors() {
        Logger.d("@@LiveSessionActivity", "observeError: ")
        hmsErrorDialog = createDisconnectDialog()
        secondaryDialog = createRejoinDialog()

        mLiveSessionViewModel.getEndedSessionErrorLiveData().observe(this) {
            onEndedSessionError(this, it)
        }

        mLiveSessionViewModel.getSessionErrorLiveData().observe(this) {
            onSessionError(this, it)
        }

        mLiveSessionViewModel.getErrorResponseLiveData().observe(this) {
            onErrorResponse(this, it)
        }
    }

    /**
     * [setMenuVisibility]
     * Set visibility of different views in live session activity
     */
    fun setMenuVisibility(state: Int) {
        // Always shows the controls and top bar. State 0 shows the student controls and surface
        // and hides the tutor option; state 1 hides the student controls and first two options,
        // shows hand raise unless the web view is on or it is not visible, shows the tutor
        // controls and refreshes the mic.
        Logger.d("@@LiveSessionActivity", "setMenuVisibility: ")
        binding?.controls?.root?.visibility = View.VISIBLE
        binding?.topBar?.root?.visibility = View.VISIBLE

        when (state) {
            0 -> {
                binding?.controls?.studentControls?.show()
                binding?.surfaceRenderer?.show()

                binding?.controls?.tutorOptionIcon?.hide()
                binding?.controls?.tutorOptionLabel?.hide()
            }
            1 -> {
                Logger.d("@@LiveSessionActivity", "setMenuVisibility: hiding handraise icons")
                binding?.handRaiseText?.visibility = View.GONE

                binding?.controls?.studentControls?.hide()
                binding?.controls?.firstOptionIcon?.hide()
                binding?.controls?.firstOptionLabel?.hide()

                binding?.controls?.secondOptionIcon?.hide()
                binding?.controls?.secondOptionLabel?.hide()

                // Hand raise controls
                when {
                    mLiveSessionViewModel.isWebViewEnabled() || !mLiveSessionViewModel.isHandRaiseVisible() -> {
                        binding?.controls?.handRaiseIcon?.hide()
                        binding?.controls?.handRaiseLabel?.hide()
                    }
                    else -> {
                        binding?.controls?.handRaiseIcon?.show()
                        binding?.controls?.handRaiseLabel?.show()
                    }
                }

                binding?.controls?.tutorControls?.show()

                // Update the mic btn
                updateMuteControls()
            }
        }
    }

    /**
     * [updateTimeOnScreen] update the time left for the live class to get over
     * @param time The remaining time to end the class
     */
    fun updateTimeOnScreen(time: Long) {
        // Compares time with exact values, so each branch fires only on the tick equal to it.
        // Example with endTime 3600: the end warning at 3595, the class-ending snackbar at 300,
        // the notice hidden at 295, and at 0 the time-exceeded dialog followed 6 s later by
        // setEnded and cleanup.
        binding?.timerHintText?.hide()
        when (time) {
            endTime - 5 -> {
                binding?.sessionEndWarning?.visibility =
                    if (currentPage == 1) View.VISIBLE else View.GONE
            }
            300L -> {
                binding?.sessionEndWarning?.visibility = View.GONE
                val message = getString(R.string.live_class_end)
                showSnackbar(message, 5000, NetworkEventType.SESSION_TIMER_UPDATE.ordinal)
            }
            295L -> {
                binding?.timerNotice?.visibility = View.GONE
                binding?.sessionEndWarning?.visibility =
                    if (currentPage == 1) View.VISIBLE else View.GONE
            }
            0L -> {
                binding?.sessionEndWarning?.visibility = View.GONE

                mLiveSessionViewModel.setTimeEnded(true)
                try {
                    if (isImageShareRequested) {
                        // If an image share was in progress, the activity is brought back to the
                        // front before the dialog is shown.
                        val restartIntent = Intent(this, this::class.java)
                        restartIntent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        startActivity(restartIntent)
                    }

                    showTimeExceededDialog()
                    runDelayed({
                        setEnded(true)
                        finishSession()
                    }, 6000L)

                } catch (i: Exception) {
                    mLiveSessionViewModel.logEvent(
                        "e",
                        "updateTimeOnScreen_TIME_END",
                        "called $i,${i.message}"
                    )
                    ErrorLogger.logException(i)
                }
            }
        }
    }

    /**
     * TypedValue.complexToFloat returns the stored number without converting units, so a dimension
     * defined in dp comes back as its dp value, not in pixels.
     */
    fun Resources.getFloatDimension(resId: Int): Float {
        val value = TypedValue()
        getValue(resId, value, true)
        return TypedValue.complexToFloat(value.data)
    }

    /**
     * Only "Excellent", "Good" and "Average" change the icon; "Average" uses the bad-network
     * drawable, and any other label leaves the current icon.
     */
    fun setNetworkQualityIcon(quality: String) {
        when (quality) {
            "Excellent" -> binding?.topBar?.networkQualityIcon?.setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_excellent_network,
                    null
                )
            )
            "Good" -> binding?.topBar?.networkQualityIcon?.setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_good_network,
                    null
                )
            )
            "Average" -> binding?.topBar?.networkQualityIcon?.setImageDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_bad_network,
                    null
                )
            )
        }
    }

    fun refreshTrackParameters() {
        if (this::trackSelector.isInitialized) {
            trackParameters = trackSelector.parameters
        }
    }

    /**
     * Reloads the participants panel on the UI thread.
     */
    fun setParticipantsViews() {
        Logger.d("@@LiveSessionActivity", "setParticipantsViews: ")
        runOnUiThread {
            setParticipantsView()
        }
    }

    private var lastInteractionTime: Long = 0

    /**
     * Set to true when isOverviewShowcaseShownBefore() reports true.
     */
    private var ended = false

    lateinit var userName: String

    private var pollAdapter: PollAdapter? = null

    private var isPollVisible: Boolean = false

    private var isChatVisible: Boolean = false

    private var eventBus: InternetAvailabilityChecker? = null

    private var hideScheduled: Boolean = false

    private var isMicMuted: Boolean = false

    /**
     * Shows final poll percentages. An empty list is first filled with 0% entries keyed by each
     * option's position. Options are named "A.", "B." and so on by position and take the percent
     * of the result with the same index; then they are sorted by index as strings, so "10" sorts
     * before "2". The card is locked afterwards.
     */
    fun updatePollResults(list: ArrayList<PollResultData>) {
        if(list.size==0){
            createdPollData?.optionList?.forEachIndexed { index, optionData ->
                list.add(PollResultData(index.toString(), 0f))
            }
        }
        var c = 65
        createdPollData?.optionList?.let {
            it.forEach { optionData ->
                optionData.name = "${c.toChar()}."
                list.find { it.index == optionData.index }?.let { resultItem ->
                    optionData.percent = resultItem.percent
                }
                c++
            }
            pollAdapter?.setVotingEnabled(false)
            pollAdapter?.submitList(it.sortedWith(Comparator { option1, option2 ->
                val index1 = option1?.index.toString()
                val index2 = option2?.index.toString()
                index1.compareTo(index2)
            }))
            pollAdapter?.notifyDataSetChanged()
        }
        isPollLocked = true
    }

    /**
     * observes internet connection state changes
     * */
    fun observeInternetConnection() {
        // Registers the single internetObserver instance, so repeated calls never stack observers.
        Logger.d("@@LiveSessionActivity", "observeInternetConnection: ")
        mLiveSessionViewModel.getState()?.internetConnected?.observe(this, internetObserver)
    }

    // One observer each, so observing again on each start neither adds one nor hands it the last value again.
    private val internetObserver = Observer<Boolean> { onInternetConnectionChanged(it) }
    /**
     * Shared by every joinHMSSession call, so each call registers the same observer.
     */
    private val joinHmsObserver = Observer<JoinHMSSessionResponseModel> { onJoinHmsSessionResponse(it) }

    fun setEnded(ended: Boolean) {
        this.ended = ended
    }

    /**
     * Returns layoutMode: 0 for a tutor, 1 otherwise, as set in setupDependencies.
     */
    fun getRole(): Int {
        return layoutMode
    }

    /**
     * Moves the showcase buttons 180 dp in from each side; the casts throw if either layout is
     * null or not inside a ConstraintLayout.
     */
    fun adjustControlMargins() {
        val params = bottomLayout?.layoutParams as ConstraintLayout.LayoutParams
        params.leftMargin = ImageLoader.dpToPx(180f, this).roundToInt()
        bottomLayout?.layoutParams = params

        val params2 = bottomLayout2?.layoutParams as ConstraintLayout.LayoutParams
        params2.startToStart = ConstraintLayout.LayoutParams.UNSET
        params2.rightMargin = ImageLoader.dpToPx(180f, this).roundToInt()
        bottomLayout2?.layoutParams = params2
    }

    fun onMuteEvent() {
        if (mLiveSessionViewModel.isMicEnabled().not()) {
            runDelayed({
                if (!isActivityValid()) {
                    binding?.bottomControls?.ivMic?.let { ViewUtils.show(it) }
                    binding?.bottomControls?.tvMic?.let { ViewUtils.show(it) }
                    binding?.bottomControls?.ivMic?.isClickable= false
                    binding?.bottomControls?.ivMic?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_microphone_off, theme))
                    binding?.bottomControls?.tvMic?.text= resources.getText(R.string.unmute)
                }
            }, 0L)
        }
    }

    /**
     * observes whether the internet flow not working dialog should be shown
     */
    fun observeInternetFlowDialog() {
        // The fallback dialog is built once; the observer then shows it whenever the flag turns
        // true.
        Logger.d("@@LiveSessionActivity", "observeInternetFlowNotWorkingDialog: ")

        if (fallbackAlertDialog == null) {
            logLiveInternetEvent(6, "initialiseFallbackAlertDialog")
            fallbackAlertDialog = createNetworkErrorDialog()
        }

        mLiveSessionViewModel.getInternetFlowNotWorking().observe(this) { showDialog ->
            onInternetFlowDialogChanged(showDialog)
        }
    }

    /**
     * INVISIBLE keeps the controls' space in the layout while they are hidden.
     */
    fun setStudentControlsVisibility(isTransitioning: Boolean) {
        Logger.d("@@LiveSessionActivity", "setStudentControlsVisibility: transitioning?: $isTransitioning")
        val visibility = if (isTransitioning) View.INVISIBLE else View.VISIBLE
        binding?.bottomControls?.groupStudentControls?.visibility = visibility
        binding?.bottomControls?.ivStudentControl?.visibility = visibility
        binding?.bottomControls?.tvStudentControl?.visibility = visibility
    }

    /**
     * listens for system ui flag change and set visibility flags
     */
    fun initSystemUiVisibilityListener() {
        // Starts fullscreen and installs onSystemUiVisibilityChange to restore fullscreen after it
        // is left.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility -> onSystemUiVisibilityChange(visibility) }
    }

    /**
     * Hides the banner on the UI thread, posts ClassesUpdatedEvent, releases the SDK holder and
     * finishes.
     */
    fun endLocalSession() {
        runOnUiThread {
            hideLayout(this)
        }
        (application as ValmeraApplication).getEventBus().send(ClassesUpdatedEvent(endFlag))
        HmsSdkHolder.release()
        finish()
    }

    /**
     * Two consumers of the same bus: the Rx subscription (subscribed on io, observed on ui) sends
     * every event to observeLiveEvents(event), and a channel consumer in lifecycleScope reacts
     * only to TutorVideoDisabledEvent. Errors in the Rx stream are printed.
     */
    fun observeLiveEvents() {
        disposables.add(
            SessionHelper.getInstance().getEventBus().toObservable()
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ observeLiveEvents(it) }, { it.printStackTrace() })
        )
        lifecycleScope.launch {
            SessionHelper.getInstance().getEventBus().toChannel().consumeEach { event ->
                if (event is TutorVideoDisabledEvent) {
                    Logger.d("onPeerUpdate", "OnTutorVideoDisabled")
                    lifecycleScope.launch(Dispatchers.Main) {
                        onTutorVideoDisabled()
                    }
                }
            }
        }
    }

    /**
     * Must run after getIntentData, which sets userName, liveSessionId and analyticsLabel.
     */
    fun setViewModelData() {
        Logger.d("@@LiveSessionActivity", "setVMData: ")
        mLiveSessionViewModel.setUserName(userName)
        mLiveSessionViewModel.setRole(layoutMode)
        mLiveSessionViewModel.setLiveSessionId(liveSessionId.toString())
        mLiveSessionViewModel.setAnalyticsLabel(analyticsLabel)
    }

    /**
     * hideScheduled stops a second hide from being queued while one waits. After delayMillis the
     * bars hide when no panel is open, the user is not host and the quality popup is not showing;
     * otherwise the layout may be restored and the hand raise flag is cleared.
     */
    fun hideVideoBottomTopViews() {
        Logger.d("@@LiveSessionActivity", "hideVideoBottomTopViews: ")
        if (hideScheduled) return
        hideScheduled = true

        runDelayed({
            if (supportFragmentManager.backStackEntryCount <= 0 && !isHost &&
                !(::bitratePopupMenu.isInitialized && bitratePopupMenu.popupWindow.isShowing)
            ) {
                binding?.bottomControls?.root?.visibility = View.GONE
                binding?.topControls?.root?.visibility = View.GONE
                hideScheduled = false
                return@runDelayed
            }
            if (isEnded) {
                if (isLeavingFlag) {
                    restoreVideoLayout()
                }
            }
            setHandRaised(false)
            hideScheduled = false
        }, delayMillis)
    }

    /**
     * Does nothing when video is not allowed or the screen is not in front; otherwise sends the
     * camera state and stores it.
     */
    fun setVideoStatus(camIsOn: Boolean, inForeground: Boolean) {
        Logger.d("@@LiveSessionActivity", "setVideoStatus: ")
        if (!mLiveSessionViewModel.isVideoAllowed()) return
        if (inForeground) {
            SessionHelper.getInstance().updateVideoStatus(camIsOn, 106, "")
            mLiveSessionViewModel.setCameraOn(camIsOn)
        }
    }

    fun initEventListeners() {
        Logger.d("@@LiveSessionActivity", "initEventListeners: ")
        // Posted, so the side panel is sized after the current message, once the layout exists.
        Handler(Looper.getMainLooper()).post {
            initLayoutListener()
        }
    }

    /**
     * May start the feature tour; once the tour has ended and the class has started, the bars are
     * scheduled to hide.
     */
    fun setViewActive() {
        Logger.d("@@LiveSessionActivity", "setViewActive: ")
        showOverviewShowcase()

        if (ended && classStarted) {
            hideVideoBottomTopViews()
        }
    }

    /**
     * Registers the connectivity listener and injects fields, then derives isTutor and layoutMode.
     * Tutors also need CAMERA. From Android 10 WRITE_EXTERNAL_STORAGE is swapped for
     * READ_EXTERNAL_STORAGE: a tutor on API 30 asks for RECORD_AUDIO, CAMERA, READ_PHONE_STATE and
     * READ_EXTERNAL_STORAGE.
     */
    fun setupDependencies() {
        Logger.d("@@LiveSessionActivity", "setupDependencies: ")
        eventBus = InternetAvailabilityChecker.getInstance()
        eventBus?.addInternetConnectivityListener(this)
        getActivityComponent().inject(this)

        isTutor= getDataManager().getUserType() == AppConstants.UserType.TUTOR.value
        layoutMode = if (isTutor) 0 else 1

        pendingPermissions = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                if (getDataManager().getUserType() == AppConstants.UserType.TUTOR.value) {
                    listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
                } else {
                    listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
                }
            }
            else -> {
                if (getDataManager().getUserType() == AppConstants.UserType.TUTOR.value) {
                    listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else {
                    listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
        }.toMutableList()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            pendingPermissions.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            pendingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    var currentWindowIndex: Int = 0

    var isHidden: Boolean = false

    var isAudioOn = false

    /**
     * Creates a fresh ExoPlayer for exoPlayerUrl and wires taps, double taps, state, error and
     * size callbacks; an existing player is released first.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun initExoPlayer() {
        Logger.d(TAG, "initExoPlayer: ")

        mLiveSessionViewModel.setPlayerStarted(false)

        mLiveSessionViewModel.logEvent("i", "initExoPlayer", "called")
        binding?.surfaceView?.visibility = View.GONE
        binding?.playerView?.visibility = View.VISIBLE

        // A host sees the video filled; everyone else gets fixed width.
        if (isHost)
            binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
        else
            binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH

        val bandwidthMeter = DefaultBandwidthMeter.Builder(this).build()
        val trackSelectionFactory = CustomTrackSelectionFactory()
        trackSelector = DefaultTrackSelector(this, trackSelectionFactory)

        val allocator = DefaultAllocator(true, 16)

        // Targets a 30,000,000-byte buffer (3000 × 10000) and lets the time thresholds take
        // priority over that size.
        val loadControl: LoadControl = DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setTargetBufferBytes(3000 * 10000)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()

        if (this::simpleExoplayer.isInitialized) {
            Logger.e(TAG, "Exo Player was already init releasing it")
            simpleExoplayer.release()
        }

        // This activity is the player's MediaSourceFactory, so media items resolve through
        // createMediaSource.
        simpleExoplayer = SimpleExoPlayer.Builder(this, DefaultRenderersFactory(this), trackSelector, this, loadControl, bandwidthMeter, AnalyticsCollector(Clock.DEFAULT)).build()
        simpleExoplayer.setSeekParameters(SeekParameters.EXACT)

        preparePlayer(exoPlayerUrl)

        binding?.playerView?.player = simpleExoplayer

        if (!isFirstLoad)
            isFirstLoad = true

        simpleExoplayer.playWhenReady = true
        // Resumes at the saved window and position (lastPollTime).
        simpleExoplayer.seekTo(currentWindowIndex, lastPollTime)

        binding?.playerView?.videoSurfaceView?.setOnClickListener { onPlayerClicked(this, it) }

        // A double tap toggles the resize mode and shows the bars.
        val gestureDetector = GestureDetector(baseContext, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent?): Boolean {
                Logger.d(TAG, "onDoubleTap: " + e?.action)
                mLiveSessionViewModel.logEvent("i", "onDoubleTap", " : " + e?.action)
                handleDoubleTap()
                setControlsVisible(true)
                return true
            }
        })
        binding?.playerView?.videoSurfaceView?.setOnTouchListener { view, event -> onPlayerTouched(gestureDetector, view, event) }

        simpleExoplayer.addListener(object : com.google.android.exoplayer2.Player.Listener {

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // Callbacks after isPlayerReleased are ignored. IDLE prepares again, BUFFERING
                // shows the placeholder, READY hides it and, for tutors, marks playback started.
                if (isPlayerReleased) return
                when (playbackState) {

                    com.google.android.exoplayer2.Player.STATE_IDLE -> {
                        Logger.d(TAG, "onPlayerStateChanged: STATE_IDLE: $playbackState")
                        mLiveSessionViewModel.logEvent("i", "onPlayerStateChanged", "STATE_IDLE called")
                        runDelayed({ simpleExoplayer.prepare() }, 0L)

                    }

                    com.google.android.exoplayer2.Player.STATE_BUFFERING -> {
                        Logger.d(TAG, "onPlayerStateChanged: STATE_BUFFERING: $playbackState")
                        mLiveSessionViewModel.logEvent("i", "onPlayerStateChanged", "STATE_BUFFERING called")
                        setScreenShareActive(true)

                    }

                    com.google.android.exoplayer2.Player.STATE_ENDED -> {
                        Logger.d(TAG, "onPlayerStateChanged: STATE_ENDED: $playbackState")
                        mLiveSessionViewModel.logEvent("i", "onPlayerStateChanged", "STATE_ENDED called")
                    }

                    com.google.android.exoplayer2.Player.STATE_READY -> {
                        setScreenShareActive(false)

                        Logger.d(TAG, "onPlayerStateChanged: STATE_READY: $playbackState")
                        mLiveSessionViewModel.logEvent("i", "onPlayerStateChanged", "STATE_READY called")
                        if (getTutorMode()) {
                            CoroutineScope(Dispatchers.Main).launch {
                                onPlaybackStarted()
                            }
                        }

                    }
                }

            }

            override fun onPlayerError(error: ExoPlaybackException) {
                // Types 0 to 3 are ExoPlaybackException's TYPE_SOURCE, TYPE_RENDERER,
                // TYPE_UNEXPECTED and TYPE_REMOTE. A source error re-prepares while leaving with a
                // live stream; a renderer error rebuilds the player after 2 s.
                when (error.type) {

                    0 -> {
                        Logger.e(TAG, "onPlayerError: TYPE_SOURCE: ${error.sourceException.message}")
                        mLiveSessionViewModel.logEvent("e", "onPlayerError", "TYPE_SOURCE called" + error.sourceException.message)
                        if (isLeavingFlag && mLiveSessionViewModel.isStreamLive()) {
                            CoroutineScope(Dispatchers.Main).launch {
                                preparePlayer(exoPlayerUrl)
                            }
                        }
                        // Only retry while the HLS stream of the HMS room is still running
                        handlePlaybackError(error, isLeavingFlag && HmsSdkHolder.getSdk()?.getRoom()?.hlsStreamingState?.running == true)
                    }

                    1 -> {
                        Logger.e(TAG, "onPlayerError: TYPE_RENDERER: ${error.rendererException.message}")
                        mLiveSessionViewModel.logEvent("e", "onPlayerError", "TYPE_RENDERER called" + error.rendererException.message)
                        runDelayed({ initExoPlayer() }, 2000L)
                        handlePlaybackError(error, true)
                    }

                    2 -> {
                        Logger.e(TAG, "onPlayerError: TYPE_UNEXPECTED: ${error.unexpectedException.message}")
                        mLiveSessionViewModel.logEvent("e", "onPlayerError", "TYPE_UNEXPECTED called" + error.unexpectedException.message)
                        handlePlaybackError(error, true)
                    }

                    3 -> {
                        Logger.e(TAG, "onPlayerError: TYPE_REMOTE: ${error.message}")
                        mLiveSessionViewModel.logEvent("e", "onPlayerError", "TYPE_REMOTE called" + error.message)
                        handlePlaybackError(error, true)
                    }
                }
            }

            // The first frame switches to the player view, hides the placeholders and marks the
            // player started.
            override fun onRenderedFirstFrame() {
                Logger.d(TAG, "initExoPlayer: onRenderedFirstFrame: ")
                setUi(false)
                binding?.cta2TextView?.gone()
                mLiveSessionViewModel.logEvent("i", "onRenderedFirstFrame", "called")

                binding?.placeholderLayout?.visibility = View.GONE
                binding?.placeholderText?.visibility = View.GONE
                setPlayerState(1)
                onPlaybackStarted()
            }

            // Builds the quality popup once: when the quality icon is already visible it returns
            // early. The icon and label are shown only when the view model lists qualities.
            override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
                Logger.d(TAG, "onVideoSizeChanged: width :$width height :$height")
                mLiveSessionViewModel.logEvent("i", "onVideoSizeChanged", "called")

                val map = HashMap<String, String>()
                map["Video resolution"] = " width :$width height :$height"

                if (binding?.controls?.qualityIcon?.visibility == View.VISIBLE) return

                mLiveSessionViewModel.logEvent("i", "Video Size", " width :$width height :$height")

                mLiveSessionViewModel.setTrackSelector(trackSelector)
                bitratePopupMenu = BitratePopupMenu(dataManager.getSelectedQuality(), { })
                mLiveSessionViewModel.setVideoHeight(height.toString())
                val list = mLiveSessionViewModel.getVideoQualities()
                bitratePopupMenu.setUp(this@LiveSessionActivity, trackSelector, list)

                if (mLiveSessionViewModel.getVideoQualities().size > 0) {
                    binding?.controls?.qualityIcon?.visibility = View.VISIBLE
                    binding?.controls?.qualityLabel?.visibility = View.VISIBLE
                }
            }

        })
        simpleExoplayer.addAnalyticsListener(object : AnalyticsListener {

            // Sink errors are logged without a message and playback skips to the next item on the
            // UI thread; codec errors further down are only logged.
            override fun onAudioSinkError(eventTime: AnalyticsListener.EventTime, audioSinkError: Exception) {
                super.onAudioSinkError(eventTime, audioSinkError)
                val currentIndex = eventTime.currentTimeline.windowCount
                currentIndex.let {
                    audioSinkError.printStackTrace()
                    Logger.e(TAG, "onAudioSinkError: $currentIndex ${Unit}")
                    handleAudioError(audioSinkError, false)
                    runOnUiThread {
                        skipToNextItem()
                    }
                }
            }

            private fun skipToNextItem() {
                simpleExoplayer.next()
                simpleExoplayer.seekToDefaultPosition()
            }

            override fun onAudioCodecError(eventTime: AnalyticsListener.EventTime, audioCodecError: Exception) {
                super.onAudioCodecError(eventTime, audioCodecError)
                Logger.e(TAG, "onAudioCodecError: ${audioCodecError.message}")
                handleAudioError(audioCodecError, false)
            }
        })
    }

    /**
     * Mute notifications go to onMuteNotification.
     */
    fun observeMuteNotification() {
        Logger.d("@@LiveSessionActivity", "observeMuteNotification: ")
        mLiveSessionViewModel.muteLiveData.observe(this) { onMuteNotification(this, it) }
    }

    /**
     * Network state changes go to onSessionStateChanged.
     */
    fun observeNetworkChange() {
        Logger.d("@@LiveSessionActivity", "observeNetworkChange: ")
        mLiveSessionViewModel.getState()?.networkLiveData?.observe(this) { onSessionStateChanged(this, it) }
    }

    fun startSessionIfNeeded() {
        if (!mLiveSessionViewModel.isSessionActive()) {
            mLiveSessionViewModel.prepareSession()
            mLiveSessionViewModel.connectStream()
        }
    }

    /**
     * The renderer is initialised with the SDK's shared EGL context before any track is attached,
     * fitting the aspect ratio with hardware scaling.
     */
    fun configureVideoRenderer() {
        binding?.videoRenderer?.apply {
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            setEnableHardwareScaler(true)
            init(SharedEglContext.context, null)
        }
    }

    /**
     * Fills one showcase card: an empty title, description or button text hides that view, and
     * showing the first button also shifts both buttons 180 dp.
     */
    fun setupShowcaseViews(
        view: View,
        title: String?,
        description1: String?,
        description2: String?,
        cta1Text: String?,
        cta2Text: String?,
        cta1Listener: View.OnClickListener?,
        cta2Listener: View.OnClickListener?
    ) {
        titleView = view.findViewById(R.id.fancyshowcase_title)
        titleView = view.findViewById(R.id.fancyshowcase_title)
        descriptionView1 = view.findViewById(R.id.fancyshowcase_description1)
        countView = view.findViewById(R.id.fancyshowcase_description2)
        bottomLayout = view.findViewById(R.id.fancyshowcase_cta1)
        bottomLayout2 = view.findViewById(R.id.fancyshowcase_cta2)
        cta1TextView = view.findViewById(R.id.fancyshowcase_cta1_txt)
        cta2TextView = view.findViewById(R.id.fancyshowcase_cta2_txt)
        cta1Listener?.let {
            bottomLayout?.setOnClickListener(it)
        }
        cta2Listener?.let {
            bottomLayout2?.setOnClickListener(it)
        }
        if (TextUtils.isEmpty(title)) {
            titleView?.visibility = View.GONE
        } else {
            titleView?.text = title
        }
        if (TextUtils.isEmpty(description1)) {
            descriptionView1?.visibility = View.GONE
        } else {
            descriptionView1?.text = description1
        }
        if (TextUtils.isEmpty(description2)) {
            countView?.visibility = View.GONE
        } else {
            countView?.text = description2
        }
        if (TextUtils.isEmpty(cta1Text)) {
            bottomLayout?.visibility = View.GONE
        } else {
            bottomLayout?.visibility = View.VISIBLE
            adjustControlMargins()
            cta1TextView?.text = cta1Text
        }
        if (TextUtils.isEmpty(cta2Text)) {
            bottomLayout2?.visibility = View.GONE
        } else {
            bottomLayout2?.visibility = View.VISIBLE
            cta2TextView?.text = cta2Text
        }
    }

    fun showOverviewShowcase() {
        // When isOverviewShowcaseShownBefore() returns true, ended is set and no showcase step is built or
        // queued, so startQueue() is never reached on this path.
        if (isOverviewShowcaseShownBefore()) {
            ended = true
            return
        }
        val onSkipClicked = View.OnClickListener { onShowcaseCancelClicked(this, it) }
        val onNextClicked = View.OnClickListener { onShowcaseDismissClicked(this, it) }
        val messageListener = MessageListener()

        // Each local function builds the card for one tutor step; only the first step has a Skip
        // button.
        fun getTutorOverviewListener(): OnViewInflateListener {
            return object : OnViewInflateListener {
                override fun onViewInflated(view: View) {
                    setupShowcaseViews(
                        view,
                        getString(R.string.openvidu_showcase_tutor_overview_title),
                        getString(R.string.openvidu_showcase_student_overview_desc1),
                        getString(R.string.openvidu_showcase_tutor_overview_desc2),
                        getString(R.string.skip),
                        getString(R.string.fancyshowcase_overview_cta2),
                        View.OnClickListener { onShowcaseCancelClicked(this@LiveSessionActivity, it) },
                        View.OnClickListener { onShowcaseDismissClicked(this@LiveSessionActivity, it) }
                    )
                }
            }
        }

        fun getTutorRotateListener(): OnViewInflateListener {
            return object : OnViewInflateListener {
                override fun onViewInflated(view: View) {
                    setupShowcaseViews(
                        view,
                        getString(R.string.openvidu_showcase_tutor_rotate_title),
                        getString(R.string.openvidu_showcase_tutor_rotate_desc1),
                        getString(R.string.openvidu_showcase_tutor_rotate_desc2),
                        null,
                        getString(R.string.label_next),
                        null,
                        View.OnClickListener { onShowcaseDismissClicked(this@LiveSessionActivity, it) }
                    )
                }
            }
        }

        fun getTutorChatListener(): OnViewInflateListener {
            return object : OnViewInflateListener {
                override fun onViewInflated(view: View) {
                    setupShowcaseViews(
                        view,
                        getString(R.string.chat),
                        getString(R.string.openvidu_showcase_tutor_chat_desc1),
                        getString(R.string.openvidu_showcase_tutor_chat_desc2),
                        null,
                        getString(R.string.label_next),
                        null,
                        View.OnClickListener { onShowcaseDismissClicked(this@LiveSessionActivity, it) }
                    )
                }
            }
        }

        fun getTutorSignalListener(): OnViewInflateListener {
            return object : OnViewInflateListener {
                override fun onViewInflated(view: View) {
                    setupShowcaseViews(
                        view,
                        getString(R.string.openvidu_showcase_tutor_signal_title),
                        getString(R.string.openvidu_showcase_tutor_signal_desc1),
                        getString(R.string.openvidu_showcase_tutor_signal_desc2),
                        null,
                        getString(R.string.label_next),
                        null,
                        View.OnClickListener { onShowcaseDismissClicked(this@LiveSessionActivity, it) }
                    )
                }
            }
        }

        fun getTutorRoomListener(): OnViewInflateListener {
            return object : OnViewInflateListener {
                override fun onViewInflated(view: View) {
                    setupShowcaseViews(
                        view,
                        getString(R.string.room),
                        getString(R.string.openvidu_showcase_tutor_room_desc1),
                        getString(R.string.openvidu_showcase_tutor_room_desc2),
                        null,
                        getString(R.string.finish),
                        null,
                        View.OnClickListener { onShowcaseDismissClicked(this@LiveSessionActivity, it) }
                    )
                }
            }
        }
        // Tutors get five steps (overview, rotate, chat, signal, room), students three (overview,
        // chat, signal). A null target view still adds a full-screen card without focus.
        if (isTutor) {
            showFancyShowCase(
                null,
                getString(R.string.openvidu_showcase_tutor_overview_id),
                getTutorOverviewListener(),
                messageListener
            )
            showFancyShowCase(
                binding?.controls?.rotateView,
                getString(R.string.openvidu_showcase_tutor_rotate_id),
                getTutorRotateListener(),
                messageListener
            )
            showFancyShowCase(
                binding?.controls?.chatView,
                getString(R.string.openvidu_showcase_tutor_chat_id),
                getTutorChatListener(),
                messageListener
            )
            showFancyShowCase(
                binding?.network?.signalView,
                getString(R.string.openvidu_showcase_tutor_signal_id),
                getTutorSignalListener(),
                messageListener,
                FocusShape.ROUNDED_RECTANGLE
            )
            showFancyShowCase(
                binding?.network?.roomView,
                getString(R.string.openvidu_showcase_tutor_room_id),
                getTutorRoomListener(),
                messageListener,
                FocusShape.ROUNDED_RECTANGLE
            )
        } else {
            showFancyShowCase(
                null,
                getString(R.string.openvidu_showcase_student_overview_id),
                object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        setupShowcaseViews(
                            view,
                            getString(R.string.openvidu_showcase_tutor_overview_title),
                            getString(R.string.openvidu_showcase_student_overview_desc1),
                            getString(R.string.openvidu_showcase_tutor_overview_desc2),
                            getString(R.string.skip),
                            getString(R.string.fancyshowcase_overview_cta2),
                            View.OnClickListener { onShowcaseCancelClicked(this@LiveSessionActivity, it) },
                            View.OnClickListener { onShowcaseDismissClicked(this@LiveSessionActivity, it) }
                        )
                    }
                }, messageListener
            )
            showFancyShowCase(
                binding?.controls?.chatView,
                getString(R.string.openvidu_showcase_student_chat_id),
                object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        setupShowcaseViews(
                            view,
                            getString(R.string.chat),
                            getString(R.string.openvidu_showcase_student_chat_desc1),
                            getString(R.string.openvidu_showcase_student_chat_desc2),
                            null,
                            getString(R.string.label_next),
                            null,
                            View.OnClickListener { onShowcaseDismissClicked(this@LiveSessionActivity, it) }
                        )
                    }
                },
                messageListener
            )
            showFancyShowCase(
                binding?.network?.signalView,
                getString(R.string.openvidu_showcase_student_signal_id),
                object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        setupShowcaseViews(
                            view,
                            getString(R.string.openvidu_showcase_tutor_signal_title),
                            getString(R.string.openvidu_showcase_tutor_signal_desc1),
                            getString(R.string.openvidu_showcase_tutor_signal_desc2),
                            null,
                            getString(R.string.finish),
                            null,
                            View.OnClickListener { onShowcaseDismissClicked(this@LiveSessionActivity, it) }
                        )
                    }
                },
                messageListener,
                FocusShape.ROUNDED_RECTANGLE
            )
        }
        startQueue()
    }

    /**
     * A new DefaultMediaSourceFactory is built on every call around dataSourceFactory.
     */
    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        return DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(mediaItem)
    }

    var isStarted = false

    var errorDialog: AlertDialog? = null

    private var isCameraSwitched = false

    var containerLayout: LinearLayout? = null

    var lastPosition = -1

    @Suppress("DEPRECATION")
    fun startScreenCapture() {
        // From Android 10 (API 29) screen capture needs a running foreground service, so the
        // service is started and bound first. Older versions go straight to requestScreenCapture().
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            mConnection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, service: IBinder) {
                    val fragmentCount = supportFragmentManager.backStackEntryCount
                    // Get the current fragment from the fragment manager
                    val currentFragment = supportFragmentManager.findFragmentByTag(WhiteboardFragment::class.java.name)
                    val currentFragmentName = currentFragment?.tag
                    // Capture is requested only when exactly one back-stack entry exists and a
                    // fragment is registered under WhiteboardFragment's class-name tag. In any other state the
                    // share is reported as failed.
                    if(fragmentCount == 1 && currentFragmentName == WhiteboardFragment::class.java.name){
                        // isHandRaised is set here and read by onBackPressed, which then skips
                        // resetting the share state.
                        isHandRaised = true
                        val binder = service as ScreenCaptureService.LocalBinder
                        screenCaptureService = binder.getService()
                        // Ask for the screen capture permission once the service is bound
                        Handler().postDelayed({
                            try {
                                // FLAG_SECURE is cleared 1 s after binding, because a secure
                                // window appears blank in a screen capture.
                                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                                screenCaptureRequested = true
                                mediaProjectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                                startActivityForResult(
                                    mediaProjectionManager?.createScreenCaptureIntent(),
                                    SCREEN_SHARE_REQUEST_CODE
                                )
                            }catch (e: Exception){
                                // A failure is logged with session and role details.
                                mLiveSessionViewModel.logEvent("e", "onServiceConnected", "called $e,${e.message}")
                                e.printStackTrace()
                                val bundle = Bundle()
                                bundle.putString("liveSessionID", batchId.toString())
                                bundle.putString("methodName", "onServiceConnected()")
                                bundle.putString("URL", sessionId.toString())
                                bundle.putString("SECRET_KEY", "YOUR_SECRET_KEY")
                                bundle.putString("userType", getRole().toString())
                                e.printStackTrace()
                                bundle.putString("error", Unit.toString())
                                mLiveSessionViewModel.logEvent(
                                    this@LiveSessionActivity, "share_screen", bundle
                                )
                            }
                        }, 1000L)
                    }else{
                       onScreenShareFailed()
                    }
                }

                // A dropped service clears the flag and the service reference.
                override fun onServiceDisconnected(name: ComponentName) {
                    isHandRaised = false
                    screenCaptureService = null
                }
            }
            val serviceIntent = Intent(this, ScreenCaptureService::class.java)
            // The service is started in the foreground before binding; BIND_AUTO_CREATE creates it
            // if needed.
            startForegroundService(serviceIntent)
            bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE)
        }else{
            requestScreenCapture()
        }
    }

    /**
     * Adds a peer to SessionHelper's participants. Any entry whose hmsUniqueID equals the peer's
     * customer user id is removed first, so a rejoining user is not listed twice; the tutor flag
     * comes from the role name "tutor".
     */
    fun onPeerJoined(eventType: Int, peer: HMSPeer) {
        SessionHelper.getInstance().getLiveSessionParticipants().forEach {
            Logger.d(
                "@@LiveSessionActivity",
                "onPeerUpdate: PEER_JOINED: connid: " + it.connectionID + "; cid: " + peer.customerUserID + "; pid: " + peer.peerID
            )
            if (it.hmsUniqueID == peer.customerUserID) {
                Logger.d(
                    "@@LiveSessionActivity",
                    "onPeerUpdate: PEER_JOINED: removing duplicate student: peer: " + it.name + "; pid: " + it.hmsPeer?.peerID
                )
                Logger.d(
                    "@@LiveSessionActivity",
                    "onPeerUpdate: PEER_JOINED: connID: " + it.connectionID + "; huid: " + it.hmsUniqueID + "; uid: " + it.uniqueID
                )
                SessionHelper.getInstance().removeParticipant(
                    Events(
                        it.connectionID.toString(),
                        it.uniqueID.toString(),
                        "",
                        0,
                        false,
                        eventType,
                        it.name.toString(),
                        ""
                    )
                )
                Logger.d(
                    "@@LiveSessionActivity",
                    "participantJoinedSession: metaData: " + peer.metadata
                )
            }
        }

        SessionHelper.getInstance().addParticipant(
            JoinSession(
                peer.peerID,
                peer.hmsRole.name == "tutor",
                peer.customerUserID.toString(),
                peer.name,
                "",
                "",
                "",
                peer.customerUserID.toString()
            ),
            peer
        )
    }

    fun showCancelHandRaiseDialog(){
        // Not cancelable: the user must choose Cancel or OK.
        val dialogBuilder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
        dialogBuilder.setMessage(getString(R.string.cancel_hand_raise_message))
            .setNegativeButton(getString(R.string.cancel)){ dialog, which ->
                dismissDialog(dialog, which)
            }
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok)){ dialog, which ->
                onWithdrawHandRaiseConfirmed(this, dialog, which)
            }
        val alert = dialogBuilder.create()
        alert.show()
    }

    /**
     * showOnce(title) keys each step by its id string, so the library skips a step already shown
     * under that id. With a view the card focuses on it and passes touches through; without one it
     * is a plain card.
     */
    fun showFancyShowCase(
        mView: View?,
        title: String,
        cardPosition: OnViewInflateListener,
        textPosition: DismissListener,
        mViewPosition: FocusShape = FocusShape.CIRCLE
    ) {
        if (mView != null) {
            actionQueue?.add(
                FancyShowCaseView.Builder(this)
                    .customView(R.layout.fancyshowcase_template, cardPosition)
                    .focusOn(mView)
                    .showOnce(title)
                    .focusShape(mViewPosition)
                    .closeOnTouch(true)
                    .enableTouchOnFocusedView(true)
                    .dismissListener(textPosition)
                    .disableFocusAnimation()
                    .backgroundColor(resources.getColor(R.color.colorPrimary))
                    .roundRectRadius(5)
                    .fitSystemWindows(false)
                    .build()
            )

        } else {
            actionQueue?.add(
                FancyShowCaseView.Builder(this)
                    .customView(R.layout.fancyshowcase_template, cardPosition)
                    .showOnce(title)
                    .closeOnTouch(true)
                    .enableTouchOnFocusedView(false)
                    .dismissListener(textPosition)
                    .disableFocusAnimation()
                    .backgroundColor(resources.getColor(R.color.colorPrimary))
                    .roundRectRadius(5)
                    .fitSystemWindows(false)
                    .build()
            )
        }
    }

    /**
     * Initialises the renderer and marks WebRTC enabled only once, and only when the student is
     * not already on WebRTC.
     */
    fun initWebRtc() {
        Logger.d("@@LiveSessionActivity", "initWebRtc: ")
        if (!mLiveSessionViewModel.isStudentInWebRtc() && !mLiveSessionViewModel.isWebRtcInitialized()) {
            Logger.d("@@LiveSessionActivity", "initWebRtc: isStudentInWebRtc: false")
            configureVideoRenderer()
            mLiveSessionViewModel.setWebRtcEnabled(true)
            mLiveSessionViewModel.setWebRtcInitialized(true)
        }
    }

    fun observeParticipantCount() {
        Logger.d("@@LiveSessionActivity", "observeParticipantCount: ")
        // Counts go to onViewerCountChanged.
        mLiveSessionViewModel.getParticipantCount().observe(this) { count -> onViewerCountChanged(this, count) }
    }

    /**
     * Not cancelable; OK ends the local session.
     */
    fun createErrorDialog() {
        errorDialog = AlertDialog.Builder(this)
            .setMessage(R.string.label_tutor_ams_live_error)
            .setPositiveButton(R.string.ok) { dialogInterface, which ->
                onAmsTutorErrorDialogClick(this, dialogInterface, which)
            }
            .setCancelable(false)
            .create()
    }

    /**
     * DASH source targeting a live offset of 0.
     */
    fun buildDashMediaSource(mediaUri: Uri): DashMediaSource {
        Logger.d("@@LiveSessionActivity", "buildDashMediaSource: ")
        return DashMediaSource.Factory(dataSourceFactory)
            .createMediaSource(
                MediaItem.Builder()
                    .setUri(mediaUri)
                    .setLiveTargetOffsetMs(0)
                    .build()
            )
    }

    /**
     * Tracks the end click; confirming ends the class, Cancel clears endCallRequested.
     */
    fun showExitDialog() {
        trackEvent("batch_live_class_end_click", batchName, batchCode)
        val dialogBuilder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
        dialogBuilder.setMessage(getString(R.string.exit_dialog_message))
            .setNegativeButton(getString(R.string.cancel)) { dialog, which ->
                onEndCallDialogCancel(this, dialog, which)
            }
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok)) { dialog, which ->
                onEndCallDialogConfirm(this, dialog, which)
            }
        dialogBuilder.create().show()
    }

    /**
     * Chunkless preparation lets the HLS source prepare from the playlist when it declares enough
     * format information, without downloading segments first.
     */
    fun buildHlsMediaSource(mediaUri: Uri): HlsMediaSource {
        Logger.d("@@LiveSessionActivity", "buildHLSMediaSource: ")
        return HlsMediaSource.Factory(dataSourceFactory)
            .setAllowChunklessPreparation(true)
            .createMediaSource(MediaItem.fromUri(mediaUri))
    }

    /**
     * Built without a message; callers set one before showing it.
     */
    fun createDisconnectDialog(): AlertDialog {
        return AlertDialog.Builder(this).setPositiveButton("OK") { dialogInterface, which -> onHmsErrorDialogPositive(this, dialogInterface, which)}
            .setCancelable(false).create()
    }

    fun observeUploadSpeed() {
        Logger.d("@@LiveSessionActivity", "observeUploadSpeed: ")
        mLiveSessionViewModel.getUploadSpeed().observe(this) { quality -> onNetworkQualityChanged(this, quality)}
    }

    /**
     * Greys the hand icon only for a student with hand raise enabled and not yet accepted.
     */
    fun updateHandRaisedIcon() {
        if (!isTutor && mLiveSessionViewModel.isHandRaiseEnabled() && !mLiveSessionViewModel.isHandRaiseAccepted()) {
            binding?.buttonSymbol?.ivHandRaised?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_hand_raised_grey, theme))
        }
    }

    /**
     * Shows the no-internet snackbar when the network is down and the view model is not
     * disconnecting.
     */
    fun checkInternetConnection() {
        Logger.d("@@LiveSessionActivity", "checkInternetConnection: ")
        if (!mLiveSessionViewModel.isDisconnecting() && mLiveSessionViewModel.networkState?.isNetworkAvailable(this) == false) {
            showSnackbar(getString(R.string.no_internet_error), Snackbar.LENGTH_INDEFINITE, NetworkEventType.NETWORK_DISCONNECTED.ordinal)
        }
    }

    /**
     * With every permission already granted, the network observers start at once; otherwise they
     * start from onRequestPermissionsResult.
     */
    fun checkPermissions() {
        val hasAllPermissions =
            pendingPermissions.all { hasPermission(it) }
        if (hasAllPermissions) {
            observeNetworkChange()
            observeInternetConnection()
        } else requestPermissions()
    }

    fun createNetworkErrorDialog(): AlertDialog {
        return AlertDialog.Builder(this)
            .setMessage(R.string.network_connection_failed)
            .setPositiveButton(R.string.retry) { dialogInterface, which -> onFallbackDialogPositive(this, dialogInterface, which) }
            .setNegativeButton(R.string.cancel) { dialogInterface, which -> onFallbackDialogNegative(this, dialogInterface, which) }
            .setCancelable(false).create()
    }

    /**
     * Toggles between FIXED_WIDTH and FIT; the label and icon offer the other mode.
     */
    fun toggleVideoResize() {
        if (binding?.videoLayout?.resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH) {
            binding?.videoLayout?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            binding?.buttonSymbol?.tvZoomEvent?.text = resources.getText(R.string.full_screen_video)
            binding?.buttonSymbol?.ivZoomEvent?.setImageDrawable(ResourcesCompat.getDrawable(
                resources,
                R.drawable.ic_fit_ratio,
                null
            ))
        } else {
            binding?.videoLayout?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            binding?.buttonSymbol?.tvZoomEvent?.text = resources.getText(R.string.fit_screen_video)
            binding?.buttonSymbol?.ivZoomEvent?.setImageDrawable(ResourcesCompat.getDrawable(
                resources,
                R.drawable.ic_fill_ratio,
                null
            ))
        }
    }

    /**
     * Posted through runDelayed and dropped once the session has ended.
     */
    fun postStatusText(text: String) {
        runDelayed({
            if (!mLiveSessionViewModel.isSessionEnded()) {
                binding?.currentStatus?.text = text
            }
        }, 0L)
    }

    /**
     * When sharing: restores FLAG_SECURE, resets the icon, toasts, clears the sharing flags and
     * stops the capture service. When not: hides the camera switch and, unless fromCode, starts
     * screen capture.
     */
    fun handleScreenShareState(fromCode: Boolean) {
        if(isScreenSharing){
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
            binding?.buttonSymbol?.ivScreenSharing?.setImageDrawable(ResourcesCompat.getDrawable(
                resources,
                R.drawable.screen_sharing,
                theme
            ))
            runDelayed({}, 500L)
            genericToastMessage(getString(R.string.share_screen_switched_camera), Toast.LENGTH_LONG)
            isScreenSharing = false
            isCameraSwitched = false
            binding?.ivCameraSwitch?.visibility = View.VISIBLE
            isFirstResume = false
            stopScreenCaptureService()
            binding?.tvScreenSharing?.let { ViewUtils.reset(it) }
        }
        else {
            binding?.ivCameraSwitch?.visibility = View.GONE
            if(!fromCode){
                startScreenCapture()
            }
        }
    }

    private var isExitBlocked = false

    // While the poll runs, marks only the option with a matching index as selected and submits it
    // when poll data exists; once its time is over, shows a toast.
    fun selectPollOption(data : OptionData){
        if (isPollActive){
            pollAdapter?.currentList?.forEach {

                it.isSelected = it.index == data.index
            }

            pollAdapter?.notifyDataSetChanged()
            createdPollData?.also {
                submitPollAnswer(it,data)
            }

        }else{
            showToast(R.string.time_over_poll)
        }
    }

    /**
     * Shows an active mic button unless the mic is blocked or disabled.
     */
    fun showMicControls(){
        runDelayed({
            if(!mLiveSessionViewModel.isMicBlocked()) {
                if (mLiveSessionViewModel.isMicEnabled()) {
                    binding?.controls?.ivMic?.let {
                        ViewUtils.show(it)
                    }
                    binding?.controls?.tvMic?.let {
                        ViewUtils.show(it)
                    }
                    binding?.controls?.ivMic?.setImageDrawable(
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.ic_microphone,
                            theme
                        )
                    )

                    binding?.controls?.tvMic?.text = resources.getText(R.string.mute)
                    binding?.controls?.ivMic?.isClickable = true
                    return@runDelayed
                }
            }
            binding?.controls?.executePendingBindings()

        }, 0)
    }

    /**
     * 12322 is the image picker started in openImageCapture.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        when(requestCode){
            // Image picked for sharing in the session
            12322 -> {
                if (resultCode == RESULT_OK) {
                    val url = intent?.data
                    // With no data URI the result is taken from imageUri, the camera output
                    // location.
                    if (url == null) {
                        showFragment(imageUri.toString())
                    } else {
                        showFragment(url.toString())
                    }
                } else {
                    // A cancelled pick restores FLAG_SECURE and clears the image share request.
                    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
                    isImageShareRequested = false
                }
                isCameraSwitched = false
            }
            // Screen capture permission result
            SCREEN_SHARE_REQUEST_CODE -> {
                // The camera is reported off before the result is read.
                setVideoStatus(false, true)
                when(resultCode){
                    RESULT_OK -> {
                        isCameraSwitched = false
                        // After 200 ms, sharing is marked and the icon turns into a stop button.
                        runDelayed({
                            if (!isScreenSharing) {
                                isScreenSharing = true

                                binding?.controls?.ivScreenShare?.setImageDrawable(
                                    ResourcesCompat.getDrawable(
                                        resources,
                                        R.drawable.screen_sharing_stop,
                                        theme
                                    )
                                )

                            }
                        },200)
                    }
                    RESULT_CANCELED -> {
                        // A denied prompt restores FLAG_SECURE, toasts and closes the whiteboard
                        // through onBackPressed.
                        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
                        genericToastMessage(getString(R.string.share_screen_permission_denied), Toast.LENGTH_LONG)
                        isCameraSwitched = false
                        isScreenSharing = false
                        onBackPressed()
                    }

                }

            }

        }

    }

    override fun onBackPressed()
    {

        // With exactly one back-stack entry (a panel or the whiteboard), back closes it: the
        // container hides after 300 ms and the whole stack is popped. Otherwise the exit dialog
        // appears unless canExitActivity is true and exit is not blocked; only then does default
        // back run.
        val count: Int = supportFragmentManager.backStackEntryCount

        if (count == 1) {
            runDelayed({
                binding?.fragmentContainer?.setVisibility(View.GONE)
            }, 300)
            val f = supportFragmentManager.findFragmentByTag(WhiteboardFragment::class.java.name)

            // Leaving the whiteboard resets the share state unless a capture was just requested,
            // and restores the share icon when no share is active.
            if (f?.getTag() == WhiteboardFragment::class.java.name) {
                    if(!isHandRaised){
                        handleScreenShareState(true)
                    }

                if(mLiveSessionViewModel.isScreenShareActive().not()) {
                    binding?.controls?.ivScreenShare?.setImageDrawable(
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.screen_sharing,
                            theme
                        )
                    )
                }
            }
        super.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            // The keyboard is also hidden when Build.MANUFACTURER matches the checked value.
            if (Build.MANUFACTURER.equals("samsung", ignoreCase = true)) {
                hideKeyboard()
            }
            return
        } else if (isExitBlocked || (canExitActivity.not())) {
            showExitDialog()
            return
        }
        super.onBackPressed()
    }

    private var startTimeMillis = 0L

    private var lastUpdateMillis = 0L

    private var elapsedMillis = 0L

    /**
     * Bottom bar click dispatcher. The video and mic toggles disable the button and act in a 300
     * ms CountDownTimer's onFinish, so further taps are blocked until it finishes.
     */
    fun onClickBottomMenu(view: View) {
        Logger.d("@@LiveSessionActivity","onClickBottomMenu: ")
        bottomMenuTouched=true
        when (view.id) {
            R.id.ivVideoStatus -> {
                if (mLiveSessionViewModel.isMediaControlEnabled()) {
                    view.isClickable = false
                    val timer = object : CountDownTimer(300L, 150L) {
                        override fun onTick(millisUntilFinished: Long) {
                        }

                        override fun onFinish() {
                            // true means this tap pauses. AntMedia sessions send the state through
                            // SessionHelper on a background dispatcher; HMS sessions toggle the
                            // local video track.
                            val videoPaused = !isVideoPaused
                            if (videoPaused) {
                                // Pause
                                if (mLiveSessionViewModel.isAntMediaSession()) {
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

                                genericToastMessage(getString(R.string.video_paused),0)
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
                                genericToastMessage(getString(R.string.video_resumed),0)
                            }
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
                            // True means this tap mutes. It is computed from isLocalAudioMuted()
                            // before setMicEnabled runs.
                            val micMuted = !isLocalAudioMuted()
                            if (micMuted) {
                                // Mute
                                if (mLiveSessionViewModel.isAntMediaSession()) {
                                    CoroutineScope(Dispatchers.Default).launch {
                                        disableMicRemote()
                                    }
                                } else {
                                    // In the HMS path, non-tutors go through postStudentAudioStatus,
                                    // while tutors toggle the local audio track directly.
                                    if (!getTutorMode()) {
                                        postStudentAudioStatus(true)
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
                                genericToastMessage(getString(R.string.mic_disabled), 0)
                            } else {
                                // Unmute
                                if (mLiveSessionViewModel.isAntMediaSession()) {
                                    CoroutineScope(Dispatchers.Default).launch {
                                        enableMicRemote()
                                    }
                                } else {
                                    if (!getTutorMode()) {
                                        postStudentAudioStatus(false)
                                    } else {
                                        HmsSdkHolder.setLocalAudioEnabled(true)
                                    }
                                }
                                binding?.controls?.micIcon?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_microphone, theme))
                                binding?.controls?.micLabel?.text = resources.getText(R.string.mute)
                                genericToastMessage(getString(R.string.mic_enabled), 0)
                            }
                            // Stores the new state in both isAudioMuted and isAudioMuted2.
                            setMicEnabled(micMuted)

                            // This reads isLocalAudioMuted() after setMicEnabled, so the reported
                            // status includes any change that call made.
                            if (mLiveSessionViewModel.isAntMediaSession()) {
                                mLiveSessionViewModel.updateMicStatus(isLocalAudioMuted())
                            }

                            view.isClickable = true
                        }

                    }
                    timer.start()
                }
            }
            R.id.ivRotateCamera -> {
                // The camera switches only before the first player load; the toast follows
                // whatever the SDK call's result is.
                if (!isFirstLoad) {
                    CoroutineScope(Dispatchers.Main).launch {
                        HmsSdkHolder.getSdk()?.getLocalPeer()?.videoTrack?.switchCamera(
                            object : HMSActionResultListener {
                                override fun onSuccess() {
                                }

                                override fun onError(error: HMSException) {
                                }
                            }
                        )
                        onCameraSwitched()
                    }

                }
            }
            R.id.ivScreenShare -> {
                // Screen share needs video on. A running share is stopped by closing the
                // whiteboard and, on Android 10 and later, the capture service; otherwise the
                // share popup opens.
                if (!isVideoMuted) {
                    if (isScreenSharing) {
                        onBackPressed()

                        binding?.controls?.screenShareIcon?.setImageDrawable(
                            ResourcesCompat.getDrawable(resources, R.drawable.screen_sharing, theme)
                        )

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            stopScreenCaptureService()
                        }
                        isScreenSharing = false
                        isCameraSwitched = false
                    } else {
                        showSharePopup()
                    }
                } else {
                    genericToastMessage(getString(R.string.please_resume_video_to_ss),1)
                }
            }
            co.valmera.eca.R.id.ivAspectRatio -> {
                toggleVideoResize()
            }
            R.id.ivChat -> {
                // Chat switches the video to FIT, opens the panel on tab 0 unless one is already
                // under "11", and shows the overlay after 200 ms.
                resizeVideoFrame(AspectRatioFrameLayout.RESIZE_MODE_FIT)
                // The chat fragment is added under the tag "11"
                if (supportFragmentManager.findFragmentByTag("11") == null) {
                    loadFragment(R.id.fragmentContainer, 11, 0)
                }

                runDelayed({
                    binding?.overlayLayout?.visibility = View.VISIBLE
                }, 200)
                SessionHelper.getInstance().onChatOpened()
            }
            R.id.ivEndCall -> {
                // Marks the end request, so TutorEndedSessionEvent is ignored until Cancel.
                endCallRequested = true
                showExitDialog()
            }
            R.id.ivHandRaise -> {
                mLiveSessionViewModel.apply {
                    Logger.d("@@LiveSessionActivity", "handraise clicked: isHandRaised: ${mLiveSessionViewModel.isHandRaised()}")
                     // With hand raise enabled, a raised hand asks to withdraw; otherwise the
                     // request is sent and the icon shows cancel.
                     if (this.isHandRaiseEnabled()) {
                        if (isHandRaised()) {
                            showCancelHandRaiseDialog()
                        } else {
                            Logger.d("@@LiveSessionActivity", "onClickBottomMenu: isHandRaised: ${this.isHandRaised()}")
                            genericToastMessage(getString(R.string.hand_raise_request_has_been_submitted), 0)
                            binding?.controls?.handRaiseIcon?.setImageDrawable(
                                ResourcesCompat.getDrawable(
                                    resources,
                                    R.drawable.ic_hand_raise_cancel,
                                    theme
                                )
                            )
                            setHandRaised(true)
                            this.sendHandRaiseStatus(this.isHandRaised())
                        }

                     } else {
                         genericToastMessage(getString(R.string.tutor_has_disabled_the_handraise), 0)
                    }
                }
            }
            // Opens the quality popup below the button, offset 503 px upward.
            R.id.ivSettings -> {
                // 8388659 is Gravity.TOP | Gravity.START
                bitratePopupMenu.popupWindow.showAsDropDown(view, 0, -503,8388659)
            }
        }
    }

    /**
     * Public getter handed to data binding in onCreate.
     */
    val liveSessionViewModel: LiveSessionViewModel get() = mLiveSessionViewModel

    private var delayTime = 7000L

    private var counter = 1

    private var statusMessage = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.d("@@LiveSessionActivity", "onCreate: ")
        // Reinstalls the emoji provider, then sets FLAG_SECURE so the window cannot appear in
        // screenshots or recordings.
        EmojiManager.destroy()
        EmojiManager.install(GoogleEmojiProvider())
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Window features and flags are set before super.onCreate and setContentView.
        super.onCreate(savedInstanceState)
        // setupDependencies injects fields and sets isTutor, which the rest of onCreate reads.
        setupDependencies()
        actionQueue = FancyShowCaseQueue()
        binding = DataBindingUtil.setContentView(this, R.layout.activity_live_session)
        mLiveSessionViewModel =
            ViewModelProvider(this, vmFactory)[LiveSessionViewModel::class.java]
        binding?.setViewModel(liveSessionViewModel)
        binding?.lifecycleOwner = this
        postStatusText(getString(R.string.Initiating_the_live_session))
        binding?.statusLayout?.visibility = View.VISIBLE
        binding?.statusText?.visibility = View.VISIBLE

        // Intent data is read before the error dialog and the view model data that depend on it.
        getIntentData()
        createErrorDialog()
        // A tutor arriving while the view model already reports an active session gets only
        // errorDialog; nothing else is started.
        if (isTutor && liveSessionViewModel.isSessionActive()) {
            errorDialog?.show()
        } else {
            setViewModelData()
            startObservers(this)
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

    /**
     * Cleans up at once when neither audio nor video is muted and the session has not ended; the
     * connectivity listener is removed in every case.
     */
    override fun onDestroy() {
        if (!isAudioMuted && !isVideoMuted && !liveSessionViewModel.isSessionEnded()) {
            scheduleCleanUp(0)
        }
        liveSessionViewModel.setDestroyed(true)
        eventBus?.removeInternetConnectivityChangeListener(this)
        super.onDestroy()
    }

    //region for HMS sdk
    @SuppressLint("StringFormatMatches")
    override fun onError(error: HMSException) {
        // HMS error callback. Every branch runs on Main in lifecycleScope, and dialogs appear only
        // while the activity is neither finishing nor destroyed.
        Logger.d(
            "@@LiveSessionActivity",
            "onError: HMSException: name: ${error.name}; desc: ${error.description}; code: ${error.code}; msg: ${error.message}"
        )

        lifecycleScope.launch(Dispatchers.Main) {
            when {
                error.message == "Token expired" -> {
                    // An expired token shows no dialog here.
                }

                // A join refused for this user: tutors are told they are already live and OK goes
                // back; students get a cancelable notice.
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

                // the session errors that onErrorCoroutine handles by code
                error.code in intArrayOf(500, 4005, 1003, 5001) -> onErrorCoroutine(error, this@LiveSessionActivity)

                else -> {
                    // Other codes mark the join failed and show a dialog. 3003 offers Rejoin and
                    // Leave; 5020 only logs, so its dialog shows just the error code line.
                    // Example: 4001 shows the max-participants text, a blank line, then the code
                    // line.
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
                    dialogBuilder.setPositiveButton(getString(R.string.ok)) { _, _ -> }

                    if (!isFinishing && !isDestroyed) dialogBuilder.show()
                }
            }
        }
    }

    /**
     * Called once the room is joined.
     */
    override fun onJoin(room: HMSRoom) {
        Logger.d("@@LiveSessionActivity", "onJoin: ")
        isFailed = false
        if (isTutor) {
            // Video recording defaults to false, and HLS recording is on only when the response
            // says true.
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
            HmsSdkHolder.getSdk()?.startHLSStreaming(liveSessionViewModel.getHlsConfig(), object : HMSActionResultListener {
                override fun onError(error: HMSException) {
                    Logger.e(
                        "@@LiveSessionActivity",
                        "onJoin: startHLSStreaming; error: ${error.message} "
                    )
                    reportHmsError(
                        error,
                        HmsErrorCode.HMS_ERR_START_HLS_STREAM
                    )
                }

                override fun onSuccess() {
                    Logger.d("@@LiveSessionActivity", "onJoin: startHLSStreaming onSuccess: ")
                    postStatusText(getString(R.string.starting_the_live_session))
                    val roomId = HmsSdkHolder.getSdk()?.getRoom()?.roomId
                    Logger.d("@@LiveSessionActivity", "onSuccess: roomId: $roomId")
                }
            })

            // Within the tutor branch this reduces to isHandRaised || rejoinTheHMSRoom: a rejoin
            // restores mute states, a first join publishes.
            if (isTutor && isHandRaised || !isTutor && isVideoOn || rejoinTheHMSRoom) {
                handleRejoined()
            } else {
                handlePublishStarted(room.roomId)
            }
            // Both flags are cleared after use, and peers on stage get their role reset.
            isHandRaised = false
            rejoinTheHMSRoom = false
            resetHandRaiseOnReconnection()

        } else {
            isVideoOn = false
            rejoinTheHMSRoom = false
            // A student applies the metadata of the first non-student peer as the tutor's state.
            HmsSdkHolder.getSdk()?.getPeers()
                ?.filter { !it.hmsRole.name.equals("student", true) }?.firstOrNull()?.let {
                    applyTutorMetaData(it.metadata)
                }

            // A student who rejoined while on WebRTC is moved back to HLS and the hand cleared;
            // requireNonNull throws if there is no local peer.
            if (liveSessionViewModel.isOnWebrtc()) {
                val pid = HmsSdkHolder.getSdk()?.getLocalPeer()?.peerID
                Logger.d("@@LiveSessionActivity", "onJoin: student disconnect case on webrtc; pid: $pid")
                switchStudentToHls(Objects.requireNonNull(HmsSdkHolder.getSdk()?.getLocalPeer()))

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

    /**
     * Broadcast handler: each type becomes a bus event or a toast.
     */
    override fun onMessageReceived(message: HMSMessage) {
        Logger.d(
            "@@LiveSessionActivity",
            "onMessageReceived: type: ${message.type}; message:${message.message}"
        )
        when (message.type) {
            "chat".toUpperCase(Locale.ROOT) -> {
                // Own chat messages are skipped; others are stamped with the current time and
                // added to SessionHelper.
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
                // Tutor state broadcasts are for students only; the tutor returns early.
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
                Logger.d(
                    "@@LiveSessionActivity",
                    "messageReceived: HR_REQ_REJ: msg: ${message.message}; type: ${message.type}"
                )
                // The message is parsed before the tutor check; a student acts only when the
                // rejected user id is their own, and userId!! throws when it is missing.
                val msg = Gson().fromJson(message.message, HandraiseMessage::class.java)
                if (isTutor) return@onMessageReceived
                Logger.d(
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
                // Student mic changes are only toasted to the tutor.
                if (isTutor) genericToastMessage(getString(R.string.student_unmuted_the_mic), 0)
            }

            "STUDENT_MIC_MUTED" -> {
                if (isTutor) genericToastMessage(getString(R.string.student_muted_the_mic), 0)
            }
        }
    }

    override fun onPause() {
        liveSessionViewModel.logEvent("i", "Onpause", "called")
        super.onPause()
    }

    /*
    ###################################################
    ########## CALLBACK TYPES ##################
    ###################################################
     */

    override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) {
        // Peer updates from the room. Joins and leaves are handled only for customer users; role
        // names "student" and "studenthandraise" count as type 1, every other role as type 0.
        Logger.d("@@LiveSessionActivity", "onPeerUpdate: " + "type : " + type.name + "; name: " + peer.name)
        when (type) {
            HMSPeerUpdate.PEER_JOINED -> {
                if (ViewUtils.isCustomerUser(peer.customerUserID)) {
                    val userTypeEvent = if (peer.hmsRole!!.name == "student"
                            || peer.hmsRole!!.name == "studenthandraise"
                    ) 1 else 0
                    // A student seeing a type 0 peer marks the tutor present when the id belongs
                    // to the tutor, otherwise absent, showing connected if leaving.
                    if (userTypeEvent == 0 && !isTutor) {
                        if (SessionHelper.getInstance().isTutorId(peer.customerUserID)) {
                            updateOnUiThread()
                            SessionHelper.getInstance().setTutorPresent(true)
                        }else {
                            SessionHelper.getInstance().setTutorPresent(false)
                            lifecycleScope.launch(Dispatchers.Main){
                                if(isLeavingFlag){
                                    showSnackbar(getString(R.string.connected), Snackbar.LENGTH_LONG,
                                        NetworkEventType.NETWORK_CONNECTED.ordinal)
                                }
                            }
                        }
                    }
                    // Tutors list only students; students list everyone.
                    if ((isTutor && userTypeEvent == 1) || !isTutor) {
                        onPeerJoined(userTypeEvent, peer)
                    }
                    if(userTypeEvent == 0 && !isTutor && ViewUtils.isTutorMetaData(peer.metadata)){
                        Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_JOINED: tutor; meta: " + peer.metadata)
                        applyTutorMetaData(peer.metadata)
                        checkTutorMetaData(peer.metadata)

                    }
                }
            }

            HMSPeerUpdate.PEER_LEFT -> {
                Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; name: " + peer.name + "; cid: " + peer.customerUserID + "; pid: " + peer.peerID)
                if (ViewUtils.isCustomerUser(peer.customerUserID)) {
                    val userTypeEvent = if (peer.hmsRole!!.name == "student"
                            || peer.hmsRole!!.name == "studenthandraise"
                    ) 1 else 0

                    Logger.d("@@LiveSessionActivity", "onPeerUpdate: " + ": PEER_LEFT: userTypeEvent: " + userTypeEvent)
                    if ((isTutor && userTypeEvent == 1) || !isTutor) {
                        Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; calling leftSession; 2")
                        Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; " + peer.customerUserID+ "; " + peer.peerID +";")
                        // A leaving peer is reported through addEvent only if it is in the list.
                        val peerToBeRemoved = SessionHelper.getInstance().getParticipants()
                                .filter {
                                    it.hmsPeer?.peerID == peer.peerID
                                }.firstOrNull()
                        Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT: peerToBeRemoved: " + peerToBeRemoved?.name)
                        if (peerToBeRemoved != null) {
                            SessionHelper.getInstance().addEvent(
                                Events(peer.customerUserID.toString(), peer.peerID, "", 0,
                                    false, userTypeEvent, peer.name, "")
                            )
                        }
                    }

                    // A student whose type 0 peer left sees the tutor-network snackbar for a long
                    // duration.
                    if(userTypeEvent == 0 && !isTutor){
                        lifecycleScope.launch(Dispatchers.Main){
                            showSnackbar(getString(R.string.network_issue_tutor_end_error), Snackbar.LENGTH_LONG,
                                NetworkEventType.NETWORK_DISCONNECTED.ordinal)
                        }
                    }

                    //TUTOR DISCONNECTION CASE
                    Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; checking tutor disconnection case")
                    if (!isTutor) {
                        Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; current is student; peer role: ${peer.hmsRole!!.name}")
                        if (peer.hmsRole?.name == "tutor") {
                            Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; peer left is tutor; ${peer.name}")
                            // If the tutor leaves while this student is on stage, the hand raise
                            // role becomes withdrawn and the icon resets.
                            if (HmsSdkHolder.getSdk()?.getLocalPeer()?.hmsRole?.name == "studenthandraise") {
                                Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; handraise session & tutor disconnection")
                                mLiveSessionViewModel.setHandRaiseRole(HandRaiseRole.HR_REQ_ACC_WITHDRAW)
                                mLiveSessionViewModel.setHandRaiseInProgress(false)
                                binding?.controls?.handRaiseIcon?.setImageDrawable(
                                    ResourcesCompat.getDrawable(resources,
                                        R.drawable.ic_hand_raise,
                                        theme
                                    )
                                )
                            }
                        }
                    } else {
                        Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; isTutor")
                        if (peer.hmsRole?.name == "studenthandraise") {
                            Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; peer left is student; ${peer.name}")
                        }
                    }
                }
            }

            HMSPeerUpdate.METADATA_CHANGED -> {
                val metaData = peer.metadata
                Logger.d("@@LiveSessionActivity", "onPeerUpdate: " + "HMSPeerUpdate.METADATA_CHANGED; metaData: " + metaData)
                // Tutors read student metadata: a withdrawn accepted hand moves the peer to the
                // view model's hand raise role, a new request is toasted, and the panel is
                // refreshed for each match.
                if (isTutor) {
                    val studentMetaData = GsonBuilder().create().fromJson(metaData, HmsStudentMetaData::class.java)
                    if (studentMetaData != null) {
                        Logger.d("@@LiveSessionActivity", "onPeerUpdate: " + "HMSPeerUpdate.METADATA_CHANGED: participantsSize: " + SessionHelper.getInstance().getParticipants().size)
                        if (SessionHelper.getInstance().getParticipants().size > 0) {
                            val participantList = SessionHelper.getInstance().getParticipants()
                            for (participant in participantList) {
                                if (peer.customerUserID == participant.hmsUniqueID) {
                                    Logger.d("@@LiveSessionActivity", "onPeerUpdate: " + "metaDataChanged: assigning meta to participant: ${participant.name}; ${studentMetaData.handraiseStatus}")
                                    participant.studentMetaData = studentMetaData
                                    if (studentMetaData.handraiseStatus == HandRaiseRole.HR_REQ_ACC_WITHDRAW.name) {
                                        val desiredRole =
                                            mLiveSessionViewModel.getRoleForHandRaise()

                                        HmsSdkHolder.getSdk()
                                            ?.changeRole(peer, desiredRole!!, true, ChangeRoleListener())
                                    } else if (studentMetaData.handraiseStatus == HandRaiseRole.HR_REQ.name
                                        && isTutor
                                    ) {
                                        // show toast
                                        genericToastMessage(
                                            String.format(
                                                getString(R.string.has_sent_hand_raise),
                                                peer.name
                                            ), 0
                                        )
                                    }
                                    reloadParticipantsView()
                                }
                            }
                        }
                    }
                } else if(peer.hmsRole?.name == "tutor"){
                    // Students track the tutor's hand raise switch; the allowed flag makes each
                    // change act once, so a repeated value shows no second toast.
                    val tutorMetaData = GsonBuilder().create().fromJson(metaData, HMSMetaData::class.java)
                    if(tutorMetaData.isHandraiseEnable == "HANDRAISE_DISABLED"){
                        if(mLiveSessionViewModel.isHandRaiseAllowed()){
                            mLiveSessionViewModel.setHandRaiseAllowed(false)
                            mLiveSessionViewModel.setHandRaiseEnabled(false)
                            genericToastMessage(getString(R.string.tutor_has_disabled_handraise), 0)
                            updateHandRaisedIcon()
                        }
                    }else if(tutorMetaData.isHandraiseEnable == "HANDRAISE_ENABLED"){
                        if(!mLiveSessionViewModel.isHandRaiseAllowed()){
                            mLiveSessionViewModel.setHandRaiseAllowed(true)
                            mLiveSessionViewModel.setHandRaiseEnabled(true)
                            binding?.controls?.handRaiseIcon?.setImageDrawable(
                                ResourcesCompat.getDrawable(resources,
                                    R.drawable.ic_hand,
                                    theme
                                )
                            )
                        }
                    }

                }
            }

            HMSPeerUpdate.ROLE_CHANGED -> {
                Logger.d("@@LiveSessionActivity", "onPeerUpdate: role changed to : ${peer.hmsRole?.name}; pid: ${peer.peerID}")
                val metaData = peer.metadata
                // Local role changes for a student: back to student resets the hand raise state
                // and returns to HLS, with a toast when rejected; the hand raise role marks
                // acceptance and switches the view.
                val studentMetaData = GsonBuilder().create().fromJson(metaData, HmsStudentMetaData::class.java)
                if (!isTutor) {
                    if (peer.hmsRole.name == "student" && peer.isLocal) { //student
                        val handraiseStatus = studentMetaData?.handraiseStatus
                        if (handraiseStatus == HandRaiseRole.HR_ACC.name
                            || handraiseStatus == HandRaiseRole.HR_REQ.name
                            || handraiseStatus == HandRaiseRole.HR_REQ_WITHDRAW.name
                            || handraiseStatus == HandRaiseRole.HR_REQ_ACC_WITHDRAW.name
                        ) {
                            mLiveSessionViewModel.setHandRaiseRole(HandRaiseRole.HR_NONE)
                        } else if (handraiseStatus == HandRaiseRole.HR_REQ_REJ.name) {
                            genericToastMessage(getString(R.string.handraise_rejected), 0)
                            mLiveSessionViewModel.setHandRaiseRole(HandRaiseRole.HR_NONE)
                        }
                        binding?.controls?.handRaiseIcon?.setImageDrawable(
                            ResourcesCompat.getDrawable(resources,
                                R.drawable.ic_hand_raise,
                                theme
                            )
                        )
                        mLiveSessionViewModel.setHandRaiseInProgress(false)
                        mLiveSessionViewModel.setPendingRoleChange(null)
                        switchStudentToHls(peer)

                    } else if (peer.isLocal && peer.hmsRole.name == "studenthandraise") {
                        mLiveSessionViewModel.setHandRaiseRole(HandRaiseRole.HR_ACC)
                        genericToastMessage(getString(R.string.handraise_accepted), 0)
                        switchViewToWebRtc(true)
                    } else {
                        Logger.d("@@LiveSessionActivity", "onPeerUpdate: ROLE_CHANGED: peer isn't local; pid: ${peer.peerID}")
                    }
                }
            }

            else -> {
            }

        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // isGranted ends true only if every permission passes both checks. A permission that may
        // still show a rationale finishes with the required-permission toast, one denied for good
        // with the settings toast. An empty result array leaves isGranted false, so nothing
        // starts.
        if (requestCode == 16) {
            // Granted only when every permission passed both checks
            var isGranted = false

            for (perm in permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                    isGranted = false
                    finishWithRequiredPermission()
                    break
                }
                if (!hasPermission(perm)) {
                    isGranted = false
                    finishWithSettingsPermission()
                    break
                }
                isGranted = true
            }
            if (isGranted) {
                observeNetworkChange()
                observeInternetConnection()
            }
        }
    }

    /**
     * Each resume stops the live class service and starts two connectivity collectors on
     * Dispatchers.Default.
     */
    override fun onResume() {

        mLiveSessionViewModel.logEvent("i", "onResume", "called")
        stopLiveClassService()

        ConnectivityObserver().observeInternetConnectivity()
            .onEach { isConnected ->
                mLiveSessionViewModel.setConnected(true)
                logLiveInternetEvent(2, "observeInternetConnectivity")

                // Internet and network changes are posted to the state only while not yet handled
                // and not retrying.
                if (mLiveSessionViewModel.getState()?.internetStateHandled == false) {
                    if (!mLiveSessionViewModel.isInternetRetrying()) {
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
                        mLiveSessionViewModel.getState()?.networkAvailable?.postValue(connectivity.isAvailable())
                        logLiveInternetEvent(5, "observeNetworkConnectivity")
                    }
                }
            }
            .launchIn(CoroutineScope(Dispatchers.Default))

        // The first resume only marks itself done; super.onResume runs on both paths, as Android
        // requires.
        if (isFirstResume) {
            isFirstResume = false
            super.onResume()
            return
        }

        // A tutor whose session is live re-shows the video layouts and restores media that were
        // not muted; a student restarts the player when the stream is not active.
        if (isSessionLive()) {

            if (isTutor) {
                binding?.let {
                    it.tutorOverlayLayout?.root?.visibility = View.VISIBLE
                    it.tutorVideoLayout?.root?.visibility = View.VISIBLE
                    it.tutorVideoLayout?.root?.invalidate()
                }
                if (ended && classStarted) hideVideoBottomTopViews()

                if (mLiveSessionViewModel.isHelperStreaming()) {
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
                        HmsSdkHolder.muteLocalVideo(false)
                    if (!isAudioMuted)
                        HmsSdkHolder.muteLocalAudio(false)
                }
                mLiveSessionViewModel.logEvent("i", "onResume tutor", "called")

            } else {
                if (!mLiveSessionViewModel.isStudentStreamActive()) {
                    runDelayed({ restartExoPlayer() }, 0L)
                    isDisplayed = false
                    isJoined = false
                    mLiveSessionViewModel.refreshStudentSession()
                    mLiveSessionViewModel.logEvent("i", "onResume student", "called")
                }
            }
        }

        isImageShareRequested = false
        super.onResume()
    }

    /**
     * Reconnection attempts are only logged and reported.
     */
    override fun onReconnecting(error: HMSException) {
        Logger.d("@@LiveSessionActivity", "onReconnecting: ")
        super.onReconnecting(error)
        Logger.d("@@LiveSessionActivity", "onReconnecting: error: ${error.description}")
        reportHmsError(error, HmsErrorCode.HMS_ERR_EVENT_RECONN)
    }

    /**
     * After reconnecting, a tutor unmutes the tracks that were not muted locally.
     */
    override fun onReconnected() {
        super.onReconnected()
        Logger.d("@@LiveSessionActivity", "onReconnected: ")
        updateOnUiThread()
        if (isTutor) {
            if (!isVideoMuted)
                HmsSdkHolder.getSdk()?.getLocalPeer()?.videoTrack?.setMute(false)
            if (!isAudioMuted)
                HmsSdkHolder.getSdk()?.getLocalPeer()?.audioTrack?.setMute(false)
        }
    }

    /**
     * After 1 s the view model shows the ended-session error built with code 101.
     */
    override fun onRemovedFromRoom(notification: HMSRemovedFromRoom) {
        super.onRemovedFromRoom(notification)
        Logger.d("onRemovedFromRoom", "${notification.reason} ${notification.peerWhoRemoved} ${notification.roomWasEnded}")
        lifecycleScope.launch(Dispatchers.Main) {
            isRemovedFromRoom = true
            val errorMessage: String = getString(R.string.label_ended_live_error, "101")

            delay(1000)
            mLiveSessionViewModel.showError(errorMessage)
        }
    }

    override fun onRoleChangeRequest(request: HMSRoleChangeRequest) {
        Logger.d("@@LiveSessionActivity", "onRoleChangeRequest: ")
    }

    /**
     * Only HLS state updates before an HLS URL is known act. The first variant's URL is used: a
     * tutor starts the live session; a student asks the server for a stream URL and plays the
     * reply, or the variant URL when the reply is empty or the request throws.
     */
    override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) {
        Logger.d("@@LiveSessionActivity", "onRoomUpdate: roomName: ${hmsRoom.name} " +
                "type: $type; isExistingSession: $existingSessionId")
        if (type == HMSRoomUpdate.HLS_STREAMING_STATE_UPDATED) {
            if (hlsStreamUrl.isNullOrEmpty()) {
                val urlList = HmsSdkHolder.getSdk()?.getRoom()?.hlsStreamingState?.variants
                urlList?.firstOrNull()?.hlsStreamUrl?.let { url ->
                    if (isTutor) {
                        mLiveSessionViewModel.startLiveSession(
                            this.liveSessionId,
                            this.existingSessionId,
                            agoraFlag
                        )
                    } else try {
                        CoroutineScope(Dispatchers.Main).launch {
                            mLiveSessionViewModel.streamUrlData()
                                .observe(this@LiveSessionActivity) { urlResponse ->
                                    val streamUrl = urlResponse?.data ?: url
                                    if (streamUrl.isNotEmpty()) {
                                        startPlayback(streamUrl)
                                    } else {
                                        startPlayback(url)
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

    private var TIMEOUT_MILLIS = 7000L

    private var shouldAutoHideControls = false

    private var messageTextView: TextView? = null

    private var messageLayout: LinearLayout? = null

    /**
     * Share popup buttons. When sharing is allowed, the camera is reported off, then the
     * whiteboard, screen share or image picker opens and the popup closes.
     */
    fun onShareScreenClicked(view:View){
        if (mLiveSessionViewModel.isShareAllowed()){
            isCameraSwitched = true
            setVideoStatus(camIsOn = false, inForeground = true)
            when (view.id) {
                R.id.btnWhiteBoard -> {
                    showFragment(null)
                }

                R.id.btnShareScreen -> {
                    handleScreenShareState(fromCode = false)
                }

                R.id.btnShareImage -> {
                    isImageShareRequested = true
                    openImageCapture()
                }
            }
            dialog?.dismiss()
        }
    }

    /**
     * A rooted device finishes at once. Students also load the blocked package list before the
     * permission check.
     */
    override fun onStart() {
        Logger.d("@@LiveSessionActivity", "onStart: ")
        super.onStart()
        mLiveSessionViewModel.logEvent("i", "onStart", "called")
        if (isSessionBlocked()) {
            onSessionBlocked()
            return
        }
        if (isTutor) {
            checkPermissions()
        } else {
            loadBlockedPackages()
            checkPermissions()
        }
    }

    /**
     * With audio unmuted, a tutor not in the room turns local media off and a student stops the
     * player; with audio muted nothing is stopped.
     */
    override fun onStop() {
        mLiveSessionViewModel.logEvent("i", "onStop", "called")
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

    /**
     * Tutors attach their own regular video track to localSurfaceView; students route updates
     * through TrackUpdateAction on the main thread.
     */
    override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) {
        Logger.d("@@LiveSessionActivity", "onTrackUpdate: source: ${track.source}; type: ${type.name}; id: ${track.trackId}; peer: ${peer.name}")

        if (isTutor) {
            when (type) {
                HMSTrackUpdate.TRACK_ADDED -> {
                    Logger.d("@@LiveSessionActivity", "onTrackUpdate: Track_Added for Tutor")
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
            runDelayed(TrackUpdateAction(type, peer, this@LiveSessionActivity, track),0)
        }

    }

    /**
     * Back button, video taps and participant count clicks.
     */
    fun onViewClick(view: View) {
        Logger.d("@@LiveSessionActivity", "onViewClick: ")
        when (view.id) {
            R.id.ivBackButton -> onBackPressed()
            co.valmera.eca.R.id.localGLSurfaceView, R.id.video_view -> {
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
                        if (shouldAutoHideControls && classStarted) {
                            hideVideoBottomTopViews()
                        }
                    }
                }
            }
            // Only layoutMode 0 (tutor) opens the participants panel.
            R.id.tvTotalParticipantCount, R.id.viewGroupBG -> if (layoutMode == 0) loadRoomFragment()
        }
    }

    /**
     * The list is stored as JSON under "packages" in the "blocked_packages" preferences; a parse
     * failure is logged and otherwise ignored.
     */
    fun loadBlockedPackages() {
        val sharedPref = getSharedPreferences("blocked_packages", MODE_PRIVATE)
        val blockedpackages = sharedPref.getString("packages", null)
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

    /**
     * Called after a first tutor join. Adds a "You" entry at index 0 once, updates the count and
     * sends StartSessionEvent. Then, on Main, it ends at once when the user asked to end, or, for
     * the active batch, waits TIMEOUT_MILLIS unless leaving and reports video and audio on.
     */
    fun handlePublishStarted(streamId:String) {
        Logger.d("@@LiveSessionActivity", "onPublishStarted: ")
        mLiveSessionViewModel.logEvent("i", "onPublishStarted", "called")
        if (mLiveSessionViewModel.isParticipantAdded().not()) {
            Logger.d("@@LiveSessionActivity", "onPublishStarted: creating participant")
            val roomParticipant = RoomParticipants(
                    getString(R.string.user_name_you,this.sessionTitle),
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

            SessionHelper.getInstance().getParticipants().add(0, roomParticipant)

            SessionHelper.getInstance().getParticipants().size
            SessionHelper.getInstance().notifyParticipantsChanged()
            val size = SessionHelper.getInstance().getParticipants().size
            SessionHelper.getInstance().updateParticipantCount(size)

            SessionHelper.getInstance().getEventBus().send(StartSessionEvent())

        } else {
            runOnUiThread {
                onPublishStarted(streamId)
            }
        }

        CoroutineScope(Dispatchers.Main).launch {
            if (this@LiveSessionActivity.isSessionEndRequested()) {
                endSessionNow()
            } else {
                if (analytics.getActiveBatchId() != this@LiveSessionActivity.batchId.toString()) {
                    return@launch
                }
                if (isLeavingFlag.not()) delay(TIMEOUT_MILLIS)
                if (mLiveSessionViewModel.isRoomJoined()) {
                    SessionHelper.getInstance().sendVideoStatus(false, 106, "")
                    mLiveSessionViewModel.updateAudioMuted(false)
                    mLiveSessionViewModel.updateMetaData()
                }
            }

        }

        // A share that was running with the hand raised is restarted once the room is joined.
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
                binding?.tvStatus?.visibility = View.GONE
                binding?.layoutBottom?.root?.visibility = View.GONE
                binding?.layoutTop?.root?.visibility = View.GONE

                if (poll.question.isNullOrBlank()) {
                    it.findViewById<View>(R.id.divider).visibility = View.GONE
                    it.findViewById<AppCompatTextView>(R.id.question_tv).visibility = View.GONE
                } else {
                    it.findViewById<AppCompatTextView>(R.id.question_tv).text = poll.question
                }

                pollAdapter = PollAdapter(::selectPollOption)

                it.findViewById<RecyclerView>(R.id.option_rv).adapter = pollAdapter

                pollAdapter?.submitList(poll.optionList?.sortedWith(OptionIndexComparator()))

                it.findViewById<AppCompatImageView>(R.id.close_iv).setOnClickListener { view ->
                    onPollToggleClick(this, it, poll, view)
                }

            }
        }

    }

    fun applyTutorMetaData(metaDataJson:String) {
        Logger.d("@@LiveSessionActivity", "checkTutorMetaData: ")
        try {
            val tutorMetaData = Gson().fromJson(metaDataJson, HMSMetaData::class.java)
            when (tutorMetaData.micStatus) {
                "TUTOR_MIC_MUTED" -> SessionHelper.getInstance().getEventBus().send(TutorAudioDisabledEvent())
                "TUTOR_MIC_UNMUTED" -> SessionHelper.getInstance().getEventBus().send(TutorAudioEnabledEvent())
            }
            when (tutorMetaData.videoStatus) {
                "TUTOR_VIDEO_ENABLED" -> SessionHelper.getInstance().getEventBus().send(TutorVideoEnabledEvent())
                "TUTOR_VIDEO_DISABLED" -> SessionHelper.getInstance().getEventBus().send(TutorVideoDisabledEvent())
            }
            when (tutorMetaData.chatStatus) {
                "CHAT_ENABLED" -> {
                    if (SessionHelper.getInstance().getChatDisabled().get())
                        SessionHelper.getInstance().getEventBus().send(ChatEnabledEvent())
                }
                "CHAT_DISABLED" -> {
                    if (!SessionHelper.getInstance().getChatDisabled().get())
                        SessionHelper.getInstance().getEventBus().send(ChatDisabledEvent())
                }
            }
        } catch (e: Exception) {
        }
    }

    fun createRejoinDialog(): AlertDialog {
        return AlertDialog.Builder(this).setNegativeButton(R.string.exit) { dialog, _ ->
            lifecycleScope.launch(Dispatchers.Main) {
                sessionErrorEndNow = true
                rejoinTheHMSRoom = false
                delay(1000)
                dialog?.dismiss()
                showDisconnecting()
                scheduleCleanUp(0)
            }
        }.setPositiveButton(R.string.retry) { dialog, _ ->
            lifecycleScope.launch(Dispatchers.Main) {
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
        if (isVideoMuted2) {
            if (mLiveSessionViewModel.isRoomJoined()) {
                SessionHelper.getInstance().sendVideoStatus(true, 106, "")
            }
            runOnUiThread {
                showPausedMessage(this)
            }
        }
        if (isAudioMuted2) {
            mLiveSessionViewModel.updateAudioMuted(isAudioMuted2)
            runOnUiThread {
                showMicDisabledToast(this)
            }
        }
        mLiveSessionViewModel.updateMetaData()
    }

    override fun setDrmHttpDataSourceFactory(factory: HttpDataSource.Factory?): MediaSourceFactory {
        return DefaultMediaSourceFactory(this)
    }

    override fun setDrmSessionManager(manager: DrmSessionManager?): MediaSourceFactory {
        return DefaultMediaSourceFactory(this)
    }

    override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider?): MediaSourceFactory {
        return DefaultMediaSourceFactory(this)
    }

    override fun setDrmUserAgent(userAgent: String?): MediaSourceFactory {
        return DefaultMediaSourceFactory(this)
    }

    override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy?): MediaSourceFactory {
        return DefaultMediaSourceFactory(this)
    }

    var videoTrack: AlertDialog? = null


    var currentIndex = -1

    var previousIndex = -1

    fun handleRejoined() {
        Logger.d("@@LiveSessionActivity", "onRejoined: audio $isAudioMuted2 & isMute ${HmsSdkHolder.getSdk()?.getLocalPeer()?.audioTrack?.isMute}")
        updateOnUiThread()
        if (isAudioMuted2) {
            HmsSdkHolder.getSdk()?.getLocalPeer()?.audioTrack?.setMute(true)
        } else {
            HmsSdkHolder.getSdk()?.getLocalPeer()?.audioTrack?.setMute(false)
        }
        if (isVideoMuted2) {
            HmsSdkHolder.getSdk()?.getLocalPeer()?.videoTrack?.setMute(true)
        } else {
            HmsSdkHolder.getSdk()?.getLocalPeer()?.videoTrack?.setMute(false)
        }
        HmsSdkHolder.setMuted(!HmsSdkHolder.isMuted())
        binding?.timerText?.let { ViewUtils.makeVisible(it) }
    }

    fun showSharePopup() {
        dialog = Dialog(this)
        dialog?.setContentView(R.layout.share_screen_popup_window)
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog?.setCancelable(true)
        dialog?.show()
    }

    fun showFragment(url: String?) {
        resizeVideoFrame(AspectRatioFrameLayout.RESIZE_MODE_FILL)
        val fragment = WhiteboardFragment.newInstance(url)
        val transaction = supportFragmentManager.beginTransaction()
        binding?.fragmentContainer?.layoutParams?.width = LinearLayout.LayoutParams.MATCH_PARENT
        binding?.fragmentContainer?.layoutParams = binding?.fragmentContainer?.layoutParams
        binding?.fragmentContainer?.visibility = View.VISIBLE
        transaction.replace(R.id.fragmentContainer, fragment, fragment.javaClass.name)
        transaction.addToBackStack(null)
        transaction.commit()

        handleScreenShareState(false)
    }

    @SuppressLint("WrongConstant")
    fun showSnackbar(message: String, duration: Int, type: Int) {
        currentStatusMessage = message
        binding?.bottomControls?.root?.visibility = View.VISIBLE
        binding?.topControls?.root?.visibility = View.VISIBLE
        snackbar = Snackbar.make(findViewById(R.id.flSnackbarParent), message, duration).apply {
            addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                override fun onDismissed(snackbar: Snackbar, event: Int) {
                    super.onDismissed(snackbar, event)
                    if (event != BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_CONSECUTIVE) {
                        // The offline message is checked first, so it wins over the tutor-muted
                        // message.
                        if (shouldCheckNetwork()) {
                            if (!mLiveSessionViewModel.isNetworkConnected()) {
                                showSnackbar(getString(R.string.no_internet_error), Snackbar.LENGTH_INDEFINITE, NetworkEventType.NETWORK_DISCONNECTED.ordinal)
                                return
                            }
                        }
                        if (mLiveSessionViewModel.isTutorMicMuted() && currentStatusMessage != getString(R.string.tutor_muted_mic)) {
                            // The field holds the current snackbar, the parameter the dismissed one
                            if (this@LiveSessionActivity.snackbar?.isShown == false && getTutorMode()) {
                                showSnackbar(getString(R.string.tutor_muted_mic), Snackbar.LENGTH_INDEFINITE, 108)
                                return
                            }
                        }
                    }
                }

                override fun onShown(snackbar: Snackbar) {
                    super.onShown(snackbar)
                }
            })
        }
        when (type) {
            NetworkEventType.NETWORK_DISCONNECTED.ordinal -> {
                snackbar?.setBackgroundTint(ContextCompat.getColor(this, R.color.color_FF4C4C))
            }

            NetworkEventType.NETWORK_CONNECTED.ordinal -> {
                snackbar?.setBackgroundTint(ContextCompat.getColor(this, R.color.color_34C176))

            }

            NetworkEventType.SESSION_TIMER_UPDATE.ordinal, 0 -> {
                snackbar?.setBackgroundTint(ContextCompat.getColor(this, R.color.colorSkyBlue))
            }

            NetworkEventType.TUTOR_NETWORK_DISCONNECTED.ordinal -> {
                snackbar?.setBackgroundTint(ContextCompat.getColor(this, R.color.gray_dark))
            }
        }
        val params = if (type == NetworkEventType.NETWORK_DISCONNECTED.ordinal || type == NetworkEventType.NETWORK_CONNECTED.ordinal || type == NetworkEventType.SESSION_TIMER_UPDATE.ordinal || type == NetworkEventType.TUTOR_NETWORK_DISCONNECTED.ordinal || type == 0) {
            val txt = snackbar?.view?.findViewById<TextView>(R.id.snackbar_text) as TextView
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                txt.textAlignment = View.TEXT_ALIGNMENT_CENTER
            } else {
                txt.gravity = Gravity.CENTER_HORIZONTAL
            }
            txt.textSize = resources.getDimensionPixelSize(R.dimen._5ssp).toFloat()
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                if (isTutor) {
                    snackbar?.view?.translationY = -190.0f
                } else {
                    snackbar?.view?.translationY = -250.0f
                }
            }
        } else {
            snackbar?.setBackgroundTint(ContextCompat.getColor(this, R.color.colorSkyBlue))
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.BOTTOM
            }
        }
        snackbar?.view?.layoutParams = params
        snackbar?.setAnimationMode(BaseTransientBottomBar.ANIMATION_MODE_FADE)
        snackbar?.show()
        if (ended && classStarted) {
            resetState()
        }
    }

    fun isSessionLive(): Boolean {
        return if (mLiveSessionViewModel.getState()?.isLive == true) {
            mLiveSessionViewModel.getState()?.isConnected == true
        } else {
            mLiveSessionViewModel.getState()?.liveStatusData?.value ?: true
        }
    }

    fun openImageCapture() {
        Logger.d("@@LiveSessionActivity", "openImageIntent: ")
        val imagePath = "IMG" + System.currentTimeMillis().toString() + ".jpg"
        val file: File? = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name) + File.separator + imagePath)
        } else {
            null
        }
        imageUri = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, imagePath)
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/*")
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } else {
            file?.let { FileProvider.getUriForFile(this@LiveSessionActivity, getString(R.string.valmera_provider_authority), it) }
        }
        val cameraIntents: MutableList<Intent> = ArrayList()
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val packageManager = packageManager
        val listCam = packageManager.queryIntentActivities(captureIntent, 0)
        for (res: ResolveInfo in listCam) {
            val packageName = res.activityInfo.packageName
            val intent = Intent(captureIntent)
            intent.component = ComponentName(res.activityInfo.packageName, res.activityInfo.name)
            intent.setPackage(packageName)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            cameraIntents.add(intent)
        }
        val galleryIntent = Intent().apply {
            type = "image/*"
            action = Intent.ACTION_PICK
        }
        val chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.choose))
        startActivityForResult(chooserIntent, 12322)
    }

    fun startAntMediaSession() {
        Logger.d("@@LiveSessionActivity", "startAntMediaSession: ")
        if (isTutor) {
            mLiveSessionViewModel.logEvent("i", "startAntMediaSession", "called")
            runDelayed({
                if (playbackRetries == 0) {
                    playbackRetries = 850
                }
                Logger.d("@@LiveSessionActivity", "startAntMediaSession: stream URL: ${if (streamHost != "") {
                    "wss://${streamHost}/websocket"
                } else {
                    "wss://ams.media-server.example:5443/LiveApp/websocket"
                }}")
            }, 0L)
        }
    }

    @SuppressLint("SetTextI18n")
    fun resetTimer() {
        runDelayed({
            binding?.timerText?.let { ViewUtils.hide(it) }
            binding?.timerText?.text = "00:00:00"
        }, 0L)
    }

    fun isOverviewShowcaseShownBefore(): Boolean {
        if (isTutor) {
            val key = FancyShowCaseView.Builder(this).showOnce(getString(R.string.openvidu_showcase_tutor_overview_id)).build().isShownBefore()
            if (key) return true
        }
        if (!isTutor) {
            val key = FancyShowCaseView.Builder(this).showOnce(getString(R.string.openvidu_showcase_student_overview_id)).build().isShownBefore()
            if (key) return true
        }
        return false
    }

    var selectedTrackIndex = 1

    private var controlsLayout: LinearLayout? = null

    fun requestScreenCapture() {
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
                timeExceededDialog?.dismiss()
            }

        }
        timeExceededDialog = ConfirmDialog2(this, 1, R.drawable.ic_timeelapse_dialog, timeExceededMsg, liveClassEnded, endSession, confirmdialogListener, false, "")
        timeExceededDialog?.run {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
        if (timeExceededDialog?.isShowing == false) {
            timeExceededDialog?.show()
        }
    }

    fun isConnectivityMessageShowing() : Boolean {
        return snackbar?.isShown == true && (currentStatusMessage == getString(R.string.waiting_for_video) || currentStatusMessage == getString(R.string.no_internet_error) || currentStatusMessage == getString(R.string.tutor_facing_connectivity_issues))
    }

    fun scheduleCleanUp(delay: Long) {
        println("end Cleanup entered")
        runDelayed({
            try {
                if (isTutor) {
                    if (!mLiveSessionViewModel.isNonHmsSession()) {
                        endHmsRoom()
                    }
                }
                // A viewer releases the player and leaves the room itself
                if (!isTutor && ::simpleExoplayer.isInitialized) {
                    simpleExoplayer.playWhenReady = false
                    simpleExoplayer.stop()
                    simpleExoplayer.clearMediaItems()
                    simpleExoplayer.clearVideoSurface()
                    simpleExoplayer.release()
                    binding?.playerView?.player = null
                    binding?.playerView?.videoSurfaceView?.setOnClickListener(null)
                    if (!mLiveSessionViewModel.isNonHmsSession()) {
                        HmsSdkHolder.getSdk()?.leave()
                    }
                }
                setHlsStarted(true)

                if (isTutor) {
                    if (mLiveSessionViewModel.isSessionLive()) {
                        updateSessionState(
                            isPlaying = true,
                            liveStarted = false
                        )
                    }
                }
                timeExceededDialog?.dismiss()
                pollDialogHandler?.dismiss()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    stopScreenCaptureService()
                }
                setSessionDone(
                    isDone = true
                )
                setPlaybackStarted(false)
                setReconnecting(false)
                if (!compositeDisposable.isDisposed) {
                    compositeDisposable.dispose()
                }
                mLiveSessionViewModel.setSessionInProgress(false)
                mLiveSessionViewModel.destroyHomeCompositeDisposable()
                if (isTutor.not()) {
                    endLocalSession()
                }
            } catch (e: Exception) {
                mLiveSessionViewModel.logEvent(
                    "e",
                    "scheduleCleanUp",
                    "called $e,${e.message}"
                )
                Logger.e("@@LiveSessionActivity", "cleanup_exception: $e")
                val bundle = Bundle()
                bundle.putString("liveSessionID", batchId.toString())
                bundle.putString("methodName", "scheduleCleanUp()")
                bundle.putString("URL", sessionId.toString())
                bundle.putString("userType", getRole().toString())
                e.printStackTrace()
                bundle.putString("error", e.stackTraceToString())
                mLiveSessionViewModel.trackAnalyticsEvent(
                    context = this,
                    eventName = "cleanup_exception",
                    bundle = bundle
                )
                finish()
            } finally {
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
                binding?.ivLogoWatermark?.imageAlpha = 130
                binding?.ivLogoWatermark?.visibility = View.VISIBLE
            }
            delay(5000)

            val path = Path().apply {
                arcTo(
                    0f, 0f, 1000f, 1000f,
                    0f, 359f, true
                )
            }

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
                    if (!isFinishing) {
                        function.invoke()
                    }
                    mainHandler.removeCallbacks(this)
                }
            }, delayMillis)
        }

    fun endRoom() {
        if (isFailed) endLocalSession()
        else {
            HmsSdkHolder.getSdk()?.stopHLSStreaming(mLiveSessionViewModel.getHlsConfig(), object : HMSActionResultListener {
                    override fun onError(error: HMSException) {
                        Logger.e("@@LiveSessionActivity", "endRoom: Error: $error")
                        onHlsStreamingStopped()
                    }
                    override fun onSuccess() {
                        onHlsStreamingStopped()
                    }
                }
            )
            HmsSdkHolder.reset()
        }
    }

    fun startLiveSession() {
        Logger.d("@@LiveSessionActivity", "startLiveSession: ")
        mLiveSessionViewModel.logEvent("i","startLiveSession", "called")
        if (liveSessionId != -1) {
            val sessionName = analyticsLabel + " " + StringUtils.formatTimestamp(
                Calendar.getInstance().timeInMillis,
                DateUtils2.SESSION_DATE_FORMAT
            )
            if (isHandRaised) {
                mLiveSessionViewModel.resumeLiveSession()
                return
            }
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
        mLiveSessionViewModel.getJoinHmsSessionLiveData().observe(this, joinHmsObserver)
        mLiveSessionViewModel.joinHmsSession()

    }

    fun pausePlayer() {
        Logger.d("@@LiveSessionActivity", "pausePlayer: ")
        mLiveSessionViewModel.logEvent("i", "pausePlayer", "called")
        if (::simpleExoplayer.isInitialized) {
            simpleExoplayer.playWhenReady = false
        }
    }

    fun submitPollAnswer(pollData: CreatedPollData, option: OptionData) {
        if (isInForeground()){
            val submitPollData = SubmitPollData(
                pollData.pollId,
                pollData.sessionId,
                dataManager.getUserId().toString(),
                option.index.orEmpty()
            )

            HmsSdkHolder.storePollAnswer(submitPollData)
            if(!mLiveSessionViewModel.isPollSubmitted){
                mLiveSessionViewModel.pollAnswers.add(submitPollData)
            }
            isCameraOn = true
        }else{
            // Keep the chosen option so it can be submitted later
            selectedOption = option
            isCameraOn = false
        }
    }

    fun updateOnUiThread() {
        runOnUiThread {
            dismissSnackbar()
        }
    }

    fun postStudentAudioStatus(isMute: Boolean) {
        Logger.d("@@LiveSessionActivity", "postStudentAudioStatus: isMute: $isMute")
        if (dataManager.isStudent) {
            HmsSdkHolder.getSdk()?.getLocalPeer()?.audioTrack?.setMute(isMute)

            HmsSdkHolder.getSdk()?.sendBroadcastMessage(
                "",
                if (isMute) "STUDENT_MIC_MUTED" else "STUDENT_MIC_UNMUTED",
                BroadcastListener()
            )
        }
    }

    fun leaveRoom() {
        // releaseHmsSdk runs after both success and error, so teardown continues even when leaving
        // fails. When hmsSdk is null, neither callback runs.
        HmsSdkHolder.getSdk()?.leave(object : HMSActionResultListener {
            override fun onError(error: HMSException) {
                reportHmsError(error, HmsErrorCode.HMS_ERR_END_ROOM)
                releaseHmsSdk()
            }

            override fun onSuccess() {
                releaseHmsSdk()
            }
        })
    }

    fun preparePlayer(videoUrl: String) {

        Logger.d("@@LiveSessionActivity", "preparePlayer: videoUrl: $videoUrl")
        val uri: Uri = Uri.parse(videoUrl)
        val mediaSource = if (streamType.equals("HLS")) buildHlsMediaSource(uri) else buildDashMediaSource(uri)
        simpleExoplayer.setMediaSource(mediaSource)
        simpleExoplayer.prepare()

    }

    override fun getSupportedTypes(): IntArray {
        return IntArray(0)
    }

    override fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest) {
    }

    // State and helpers that the session's handlers share.
    private var tutorMode: Boolean? = null
    private var isLeavingFlag = false
    private var isDoubleTapTriggered = false
    /** In the room: what a returning network reconnects. */
    private val isStudentInSession get() = !getTutorMode() && mLiveSessionViewModel.isRoomJoined()
    private val isTutorInSession get() = getTutorMode() && mLiveSessionViewModel.isRoomJoined()
    private var isPollFinished = false
    private var localVideoTrack: HMSVideoTrack? = null
    private var isPlayerReleased = false
    private var screenCaptureRequested = false
    private var isRemovedFromRoom = false
    private var sessionErrorEndNow = false
    private var playbackRetries = 0
    private var streamHost = ""
    private var pollDialogHandler: Dialog? = null
    private var retryEnabled = false
    private var isTransitioning = false
    private var playerState = 0
    private var hlsStarted = false
    private var sessionDone = false
    private var watchedLive = false
    private var mediaUnpublished = true
    private val sessionTitle get() = analyticsLabel
    private val batchId get() = batchCode

    /** The tutor's role in the room; StartSessionEvent sets it, the user type gives it before. */
    fun getTutorMode() = tutorMode ?: isTutor

    fun setTutorMode(on: Boolean) {
        tutorMode = on
    }

    private fun updateRetry(enabled: Boolean) {
        retryEnabled = enabled
    }

    private fun updateConnectionStatus(connected: Boolean) = mLiveSessionViewModel.setConnected(connected)

    private fun handleTerminalError() = scheduleCleanUp(0)

    private fun updateMutedVideoViews() {
        binding?.pausedText?.visibility = if (isVideoMuted) View.VISIBLE else View.GONE
    }

    private fun resetVideoViews() = setUi(false)

    private fun handleTrackAdded() {
        binding?.placeholderLayout?.visibility = View.GONE
    }

    private fun isSessionReady() = mLiveSessionViewModel.isSessionStarted()

    private fun updateReconnecting(reconnecting: Boolean) = mLiveSessionViewModel.setReconnecting(reconnecting)

    private fun supportStudentReconnection() = restartExoPlayer()

    private fun runDelayedTask() = scheduleHideControls()

    private fun scheduleHideControls() {
        binding?.root?.postDelayed({ setControlsVisible(false) }, delayMillis)
    }

    private fun setControlsVisible(visible: Boolean) {
        val v = if (visible) View.VISIBLE else View.GONE
        binding?.topBar?.root?.visibility = v
        binding?.bottomControls?.root?.visibility = v
    }

    private fun reconnectAntMedia() = SessionHelper.getInstance().reconnect()

    private fun isMediaUnpublished() = mediaUnpublished

    private fun updateMediaUnPublished(unpublished: Boolean) {
        mediaUnpublished = unpublished
    }

    private fun isPublished() = hlsStarted || !mediaUnpublished

    private fun refreshPlayer() = restartExoPlayer()

    private fun setWaitingForTutor(waiting: Boolean) {
        binding?.tvTutorStatus?.text = if (waiting) getString(R.string.waiting_for_tutor) else ""
    }

    private fun isNetworkDisconnected() = !isNetworkAvailable()

    private fun updateSessionWatchedData(rejoined: Boolean, live: Boolean) {
        watchedLive = live
        mLiveSessionViewModel.logEvent("i", "updateSessionWatchedData", "rejoined: $rejoined, live: $live")
    }

    private fun updateHomeButtonIcon(enabled: Boolean) {
        binding?.topBar?.root?.findViewById<View>(R.id.ivBackButton)?.isEnabled = !enabled
    }

    private fun refreshTutorVideoState() {
        binding?.pausedText?.visibility = if (mLiveSessionViewModel.isTutorVideoOn()) View.GONE else View.VISIBLE
    }

    @Suppress("DEPRECATION")
    private fun isBluetoothHeadsetConnected() = (getSystemService(AUDIO_SERVICE) as AudioManager).isBluetoothA2dpOn

    private fun setWatchTimerView() {
        binding?.timerText?.visibility = View.VISIBLE
    }

    private fun updateWatchTimeView() {
        binding?.timerText?.text = DateUtils.formatElapsedTime((System.currentTimeMillis() - sessionStartTime) / 1000)
    }

    private fun onLeaveSessionResponse(response: String) {
        mLiveSessionViewModel.logEvent("i", "onLeaveSessionResponse", response)
        scheduleCleanUp(0)
    }

    private fun setPollCreatedToolbar() = showPoll()

    private fun setStatusText(text: String) = postStatusText(text)

    private fun showStatusLayout() {
        binding?.statusLayout?.visibility = View.VISIBLE
    }

    /** The on-stage (WebRTC) view or the HLS player. */
    private fun setUi(webRtc: Boolean) {
        binding?.localSurfaceView?.visibility = if (webRtc) View.VISIBLE else View.GONE
        binding?.playerView?.visibility = if (webRtc) View.GONE else View.VISIBLE
    }

    private fun refreshLayout() {
        binding?.root?.requestLayout()
    }

    private fun resizeVideoFrame(resizeMode: Int) {
        binding?.videoLayout?.resizeMode = resizeMode
        binding?.playerView?.resizeMode = resizeMode
    }

    private fun setTransitioning(transitioning: Boolean) {
        isTransitioning = transitioning
        setStudentControlsVisibility(transitioning)
    }

    /** The feature tour is over. */
    private fun handleQueueComplete() {
        ended = true
    }

    /** The room is ended for everyone while the tutor's cleanup runs: the SDK is let go, as after leaving, and the screen closes. */
    private fun onRoomEnded() {
        releaseHmsSdk()
        finish()
    }

    private fun updateMuteControls() {
        binding?.controls?.ivMic?.setImageResource(if (isAudioMuted) R.drawable.ic_microphone_off else R.drawable.ic_microphone)
        binding?.controls?.tvMic?.text = getString(if (isAudioMuted) R.string.unmute else R.string.mute)
    }

    /** The poll countdown's tick: keeps the options open while the poll runs. */
    class ActivityRunnable(private val activity: LiveSessionActivity) : Runnable {
        override fun run() {
            activity.binding?.layoutPoll?.root?.let {
                it.findViewById<View>(R.id.option_rv)?.visibility = View.VISIBLE
                it.findViewById<View>(R.id.max_group)?.visibility = View.VISIBLE
            }
        }
    }

    private fun finishSession() = scheduleCleanUp(0)

    private fun setParticipantsView() = reloadParticipantsView()

    private fun isActivityValid() = !isFinishing && !isDestroyed

    private fun onTutorVideoDisabled() {
        binding?.pausedText?.text = getString(R.string.tutor_muted_video)
        binding?.pausedText?.visibility = View.VISIBLE
    }

    private fun restoreVideoLayout() = resizeVideoFrame(AspectRatioFrameLayout.RESIZE_MODE_FIT)

    private fun setHandRaised(raised: Boolean) = mLiveSessionViewModel.setHandRaised(raised)

    private fun initLayoutListener() = setSidePanelSize(layoutMode)

    private fun handleDoubleTap() = toggleVideoResize()

    private fun setScreenShareActive(loading: Boolean) {
        binding?.placeholderLayout?.visibility = if (loading) View.VISIBLE else View.GONE
    }

    private fun onPlaybackStarted() {
        isPlayerStarted = true
        mLiveSessionViewModel.setPlayerStarted(true)
    }

    private fun setPlayerState(state: Int) {
        playerState = state
    }

    private fun onScreenShareFailed() = showToast(R.string.share_screen_permission_denied)

    private fun pauseVideoRemote() = SessionHelper.getInstance().updateVideoStatus(false, 106, "")

    private fun resumeVideoRemote() = SessionHelper.getInstance().updateVideoStatus(true, 106, "")

    private fun disableMicRemote() = SessionHelper.getInstance().updateStreamState(false, 106, "mic")

    private fun enableMicRemote() = SessionHelper.getInstance().updateStreamState(true, 106, "mic")

    private fun setVideoEnabled(paused: Boolean) {
        isVideoMuted = paused
    }

    private fun isLocalAudioMuted() = isAudioMuted

    private fun setMicEnabled(muted: Boolean) {
        isAudioMuted = muted
        // A rejoin reads isAudioMuted2 (handleRejoined and the tutor's join metadata).
        isAudioMuted2 = muted
    }

    private fun onCameraSwitched() {
        isCameraSwitched = !isCameraSwitched
        genericToastMessage(getString(R.string.share_screen_switched_camera), 0)
    }

    /** Content protection: a rooted device may not open a live class. */
    private fun isSessionBlocked() = checkDeviceRooted()

    private fun onSessionBlocked() = finish()

    private fun isSessionEndRequested() = endCallRequested

    private fun endSessionNow() = endLiveSession()

    private fun shouldCheckNetwork() = !isNetworkAvailable()

    private fun resetState() {
        ended = false
        classStarted = false
    }

    private fun setHlsStarted(started: Boolean) {
        hlsStarted = started
    }

    /** A live class that stops being live is reported ended to the server (its answer clears isSessionLive). */
    private fun updateSessionState(isPlaying: Boolean, liveStarted: Boolean) {
        isPlaybackStarted = isPlaying
        if (!liveStarted) mLiveSessionViewModel.endLiveClass(liveSessionId, null, agoraFlag)
    }

    private fun setSessionDone(isDone: Boolean) {
        sessionDone = isDone
    }

    private fun setPlaybackStarted(started: Boolean) {
        isPlaybackStarted = started
    }

    private fun setReconnecting(reconnecting: Boolean) = mLiveSessionViewModel.setReconnecting(reconnecting)

    private fun onHlsStreamingStopped() = mLiveSessionViewModel.updateStreaming(false)

    /** True while the screen is in front, when a poll answer can go out at once. */
    private fun isInForeground() = !isBackgrounded

    /** Teardown that follows leaving the room, whether leaving worked or not. */
    private fun releaseHmsSdk() = HmsSdkHolder.reset()

    /** Logs the result of a broadcast (the student's mic state, the tutor's hand-raise answer and chat state). */
    inner class BroadcastListener : HMSMessageResultListener {
        override fun onSuccess(hmsMessage: HMSMessage) = mLiveSessionViewModel.logEvent("i", "Broadcast", hmsMessage.type)

        override fun onError(error: HMSException) = mLiveSessionViewModel.logEvent("e", "Broadcast", error.message)
    }

    /** The class clock: once the class is live, each second is a [LogTimerEvent] and a tick of the time left. */
    private fun startClassTimer() {
        if (isTimerRunning) return
        isTimerRunning = true
        sessionStartTime = System.currentTimeMillis()
        endTimeMillis = endTime
        lifecycleScope.launch(Dispatchers.Main) {
            while (isTimerRunning) {
                delay(1000)
                SessionHelper.getInstance().getEventBus().send(LogTimerEvent(endTimeMillis.toString()))
                onTimerTick(this@LiveSessionActivity)
            }
        }
    }

    /** The tutor turns the class chat off or on; the students are told by a broadcast. */
    fun setChatDisabled(disabled: Boolean) {
        HmsSdkHolder.setChatDisabled(disabled)
        HmsSdkHolder.getSdk()?.sendBroadcastMessage("", if (disabled) "CHAT_DISABLED" else "CHAT_ENABLED", BroadcastListener())
    }

    /** The tutor's answer to a raised hand (participants panel): accepting gives the peer the hand-raise role. */
    fun answerHandRaise(participant: RoomParticipants, accept: Boolean) {
        val peer = participant.hmsPeer ?: return
        if (accept) {
            HmsSdkHolder.getSdk()?.changeRole(peer, mLiveSessionViewModel.getRoleForHandRaise()!!, true, ChangeRoleListener())
        } else {
            HmsSdkHolder.getSdk()?.sendBroadcastMessage(Gson().toJson(HandraiseMessage(participant.hmsUniqueID)), "HR_REQ_REJ", BroadcastListener())
        }
    }
}
