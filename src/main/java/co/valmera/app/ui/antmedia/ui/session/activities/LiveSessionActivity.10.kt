package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.Intent
import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingData
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.antmedia.events.NetworkEventType
import co.valmera.app.ui.antmedia.ui.session.helpers.HmsSdkHolder
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.extensions.hide
import co.valmera.app.ui.common.extensions.show
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.Logger
import co.valmera.app.utils.rx.SchedulerProvider
import com.callbacks.Listener
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.gson.Gson
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import live.hms.video.sdk.HMSUpdateListener

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener,
    Listener {

    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var binding: LiveSessionBinding? = null

    @Inject
    lateinit var disposables: CompositeDisposable
    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    private var joinToken = ""
    private var entityId: Int = -1
    private var sessionType: Int = -1
    private var endTime = 0L
    private var endTimeWithBuffer = 0L
    private var startTime = 0L

    var isBackgrounded = false
    private var isTrialClass: Boolean? = false
    private var isAgora: Int? = -1
    private var isPollActive = false
    private var isImageShareRequested = false
    private var isHost = false
    private var isMuted = false
    private var isWeb = false
    private var isScheduled = false

    private var batchCode = ""
    private var analyticsLabel = ""
    private var liveSessionId = -1
    private var existingSessionId: String? = null
    private var currentPage = 1
    private var trackParameters: DefaultTrackSelector.Parameters? = null
    private lateinit var trackSelector: DefaultTrackSelector

    private var analyticsTracker: AlertDialog? = null
    private var secondaryDialog: AlertDialog? = null

    private lateinit var ctaLayout: LinearLayout
    private lateinit var cta1TextView: TextView

    /**
     * With lazy, the runnable is built on first use rather than during construction.
     */
    val tickRunnable: Runnable by lazy { ActivityRunnable(this) }

    fun setExistingData(data: ExistingData) {
        endTime = data.expectedDuration
        // Adds 300 in the same unit as expectedDuration; 3600 gives 3900.
        endTimeWithBuffer = endTime + 300L
        isWeb = data.isWeb == 1
        isScheduled = data.isSchedule == 1
        analyticsLabel = data.title
        batchCode = data.batchCode
        sessionType = data.type
        mLiveSessionViewModel.setLocalLogEnabled(data.isLocalLogEnabled)
        // A null stream key keeps the key the view model already holds.
        if (data.streamKey != null) {
            mLiveSessionViewModel.setStreamKey(data.streamKey)
        }
        // An empty title keeps the title text already shown.
        if (analyticsLabel != "") {
            binding?.topBar?.titleText?.text = analyticsLabel
        }
        mLiveSessionViewModel.onExistingSessionLoaded()
    }

    fun setSidePanelSize(state: Int) {
        val layoutParams = binding?.sidePanelContainer?.layoutParams
        layoutParams?.width = resources.getDimensionPixelSize(R.dimen._242sdp)
        layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
        // The params are assigned back because changing their fields alone does not request a new
        // layout.
        binding?.sidePanelContainer?.layoutParams = layoutParams
    }

    fun checkTutorMetaData(metaData: String) {
        Logger.d("@@LiveSessionActivity", "checkTutorMetaData: ")
        try {
            // Malformed JSON throws and is caught below. Any value other than the two known
            // strings leaves the hand raise state and icon unchanged.
            val handraiseEnable = Gson().fromJson(metaData, HMSMetaData::class.java).isHandraiseEnable
            if (handraiseEnable == "HANDRAISE_DISABLED") {
                mLiveSessionViewModel.setHandRaiseEnabled(false)
                val message = getString(R.string.tutor_has_disabled_handraise)
                // Only disabling shows a message; enabling just swaps the icon.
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

    fun getIntentData() {
        Logger.d("@@LiveSessionActivity", "getIntentData: ")
        existingSessionId = intent.getStringExtra("PARAM_IS_EXISTING_SESSION")
        // A missing token becomes an empty string.
        joinToken = intent.getStringExtra("PARAM_WHO_CALLED_ME") ?: ""

        isTrialClass = intent.getBooleanExtra("PARAM_IS_TRIAL_CLASS", false)

        isAgora = intent.getIntExtra("PARAM_IS_AGORA", -1)
        mLiveSessionViewModel.setIsAgora(isAgora)

        HmsSdkHolder.joinMode = mLiveSessionViewModel.isWebViewEnabled()

        // The null-safe equals returns false for a null ID, so a missing ID takes the else branch
        // and becomes "0" without reading the entity extras.
        if (existingSessionId.equals("0", false)) {
            // Bundle.getInt already returns 0 for a missing key. The elvis only covers the case
            // where extras is null.
            entityId = intent.extras?.getInt("PARAM_ENTITY_ID") ?: 0
            sessionType = intent.extras?.getInt("PARAM_TYPE") ?: 0
            analyticsLabel = intent.extras?.getString("PARAM_TITLE") ?: ""
        } else {
            if (existingSessionId == null) existingSessionId = "0"
            startTime = 0L
        }

        // A missing LIVE_SESSION_ID gives -1. A non-numeric one makes toInt throw
        // NumberFormatException, which is not caught here.
        liveSessionId = if (intent.getStringExtra("LIVE_SESSION_ID") != null) intent.getStringExtra(
            "LIVE_SESSION_ID"
        )?.toInt() ?: -1 else -1
        isMuted = intent.getBooleanExtra("PARAM_IS_DEEPLINK", false)
        setUserName(dataManager.getCurrentUserName().toString())
    }

    fun observeViewModelErrors() {
        Logger.d("@@LiveSessionActivity", "observeError: ")
        analyticsTracker = createDisconnectDialog()
        secondaryDialog = createErrorDialog2()

        mLiveSessionViewModel.getSessionTitleLiveData().observe(this) {
            onSessionTitle(it)
        }

        mLiveSessionViewModel.getPollQuestionLiveData().observe(this) {
            onPollQuestion(it)
        }

        mLiveSessionViewModel.getErrorResponseLiveData().observe(this) {
            onErrorResponse(it)
        }
    }

    /**
     * [setMenuVisibility]
     * Set visibility of different views in live session activity
     */
    fun setMenuVisibility(state: Int) {
        Logger.d("@@LiveSessionActivity", "setMenuVisibility: ")
        binding?.controls?.root?.visibility = View.VISIBLE
        binding?.topBar?.root?.visibility = View.VISIBLE

        // State 0 shows the student controls and state 1 the tutor controls. Any other value only
        // makes the two bars visible.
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
                    // Hand raise stays hidden in web view mode or when the view model reports it
                    // not visible, whatever its enabled state.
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
        binding?.timerHintText?.hide()
        // Each branch fires only when time equals its value exactly, so a skipped tick skips that
        // step. The first matching branch wins: with endTime 305, endTime - 5 is 300 and the
        // snackbar branch never runs.
        when (time) {
            // The warning is shown only while the first page is current.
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

                // Marks the time as ended before the dialog and delayed shutdown, so the view
                // model already sees the ended state while the dialog is up.
                mLiveSessionViewModel.setTimeEnded(true)
                try {
                    if (isImageShareRequested) {
                        // FLAG_ACTIVITY_REORDER_TO_FRONT brings the running instance of this
                        // activity forward instead of creating a new one, so the dialog below
                        // shows over whatever image sharing opened.
                        val restartIntent = Intent(this, this::class.java)
                        restartIntent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        startActivity(restartIntent)
                    }

                    showTimeExceededDialog()
                    // The 6000 ms delay keeps the time-exceeded dialog on screen before the
                    // session is marked ended and closed.
                    runDelayed({
                        setEnded(true)
                        finishSession()
                    }, 6000L)

                } catch (i: Exception) {
                    mLiveSessionViewModel.addLog(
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
     * complexToFloat returns the raw number without converting units, so a 12dp resource gives
     * 12f, not pixels.
     */
    fun Resources.getFloatDimension(resId: Int): Float {
        val value = TypedValue()
        getValue(resId, value, true)
        return TypedValue.complexToFloat(value.data)
    }

    fun setNetworkQualityIcon(quality: String) {
        // Unknown quality strings leave the current icon in place. "Average" uses the bad network
        // icon.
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
        // This guard avoids UninitializedPropertyAccessException when it is called before the
        // track selector is assigned.
        if (this::trackSelector.isInitialized) {
            trackParameters = trackSelector.parameters
        }
    }

    fun setParticipantsViews() {
        Logger.d("@@LiveSessionActivity", "setParticipantsViews: ")
        // Posts to the main thread so that callers on other threads can safely update views.
        runOnUiThread {
            setParticipantsView()
        }
    }
}
