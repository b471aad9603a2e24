package co.valmera.app.ui.antmedia.ui.session.activities

import android.Manifest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.live.events.TutorVideoDisabledEvent
import co.valmera.app.ui.live.session.views.helper.SessionHelper
import co.valmera.app.ui.live.session.views.poll.HandRaiseState
import co.valmera.app.ui.live.session.views.sdk.HmsSdkHolder
import co.valmera.app.ui.live.session.views.viewmodel.LiveSessionViewModel
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.ImageLoader
import co.valmera.app.utils.Logger
import co.valmera.app.utils.events.ClassesUpdatedEvent
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.PollResultData
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import f.j.b_2
import f.j.c_2
import k.a.e1
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import live.hms.video.sdk.HMSUpdateListener
import kotlin.math.roundToInt

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory,
    HMSUpdateListener, b_2 {
    private var classStarted: Boolean = false
    private var sessionStartTime: Long = 0
    private var lastInteractionTime: Long = 0
    private var ended: Boolean = false
    private var bottomLayout: LinearLayout?=null
    private var bottomLayout2: LinearLayout?=null
    private var isTutor: Boolean = false
    lateinit var userName: String
    private var createdPollData: CreatedPollData? = null
    private var pollAdapter: HandRaiseState? = null
    private var fallbackAlertDialog: c.b.a.c_2? = null
    private var isPollLocked: Boolean = false
    private var isPollVisible: Boolean = false
    private var isChatVisible: Boolean = false
    private var eventBus: c_2? = null
    private var hideScheduled: Boolean = false

    private var binding: LiveSessionBinding? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    private var isMicMuted: Boolean = false
    private var sessionId = -1
    private var liveSessionId = -1
    /**
     * Delay before the top and bottom controls are auto-hidden, 7000 ms.
     */
    private var delayMillis: Long = 7000 // 7 sec
    private var pendingPermissions: MutableList<String> = ArrayList()
    private var endFlag: Boolean? = false
    private var layoutMode: Int= 1
    private var analyticsLabel: String= ""

    /**
     * When the result list is empty, one zero-percent entry per poll option is added to the
     * caller's list, keyed by the option position as a string.
     */
    fun updatePollResults(list: ArrayList<PollResultData>) {
        if(list.size==0){
            createdPollData?.optionList?.forEachIndexed { index, optionData ->
                list.add(PollResultData(index.toString(), 0f))
            }
        }
        // 65 is the character code of 'A', so options are relabelled "A.", "B.", "C." in their
        // current optionList order.
        var c = 65
        createdPollData?.optionList?.let {
            it.forEach { optionData ->
                optionData.name = "${c.toChar()}."
                // An option with no matching result keeps the percent it already had.
                list.find { it.index == optionData.index }?.let { resultItem ->
                    optionData.percent = resultItem.percent
                }
                c++
            }
            // Voting is switched off before the results are shown, so the displayed list is
            // read-only.
            pollAdapter?.setVotingEnabled(false)
            // Options are ordered by comparing the string form of their index; a null index
            // compares as "null".
            pollAdapter?.submitList(it.sortedWith(Comparator { option1, option2 ->
                val index1 = option1?.index.toString()
                val index2 = option2?.index.toString()
                index1.compareTo(index2)
            }))
            pollAdapter?.notifyDataSetChanged()
        }
        // The poll is marked locked even when there is no created poll data to show.
        isPollLocked = true
    }

    /**
     * observes internet connection state changes
     * */
    fun observeInternetConnection() {
        Logger.d("@@LiveSessionActivity", "observeInternetConnection: ")
        mLiveSessionViewModel.getSessionState()?.internetConnected?.observe(this) {
            onInternetConnectionChanged(it)
        }
    }

    fun setEnded(ended: Boolean) {
        this.ended = ended
    }

    fun getRole(): Int {
        return layoutMode
    }

    fun adjustControlMargins() {
        val params = bottomLayout?.layoutParams as ConstraintLayout.LayoutParams
        // 180dp is converted to pixels and rounded to a whole pixel margin.
        params.leftMargin = ImageLoader.dpToPx(180f, this).roundToInt()
        bottomLayout?.layoutParams = params

        val params2 = bottomLayout2?.layoutParams as ConstraintLayout.LayoutParams
        params2.s = ConstraintLayout.LayoutParams.UNSET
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
        Logger.d("@@LiveSessionActivity", "observeInternetFlowNotWorkingDialog: ")

        // The dialog is built once and reused on later calls.
        if (fallbackAlertDialog == null) {
            logLiveInternetEvent(6, "initialiseFallbackAlertDialog")
            fallbackAlertDialog = createNetworkErrorDialog()
        }

        mLiveSessionViewModel.getInternetFlowNotWorking().observe(this) { showDialog ->
            onInternetFlowDialogChanged(showDialog)
        }
    }

    fun setStudentControlsVisibility(isTransitioning: Boolean) {
        Logger.d("@@LiveSessionActivity", "setStudentControlsVisibility: transitioning?: $isTransitioning")
        // INVISIBLE rather than GONE keeps the controls' layout space, so surrounding views do not
        // shift during the transition.
        val visibility = if (isTransitioning) View.INVISIBLE else View.VISIBLE
        binding?.bottomControls?.groupStudentControls?.visibility = visibility
        binding?.bottomControls?.ivStudentControl?.visibility = visibility
        binding?.bottomControls?.tvStudentControl?.visibility = visibility
    }

    /**
     * listens for system ui flag change and set visibility flags
     */
    fun initSystemUiVisibilityListener() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility -> scheduleHideSystemUi(visibility) }
    }

    fun endLocalSession() {
        // Only the layout hiding is posted to the UI thread. The bus event, SDK release and finish
        // run on the calling thread.
        runOnUiThread {
            hideLayout(this)
        }
        (application as ValmeraApplication).getBus().send(ClassesUpdatedEvent(endFlag))
        HmsSdkHolder.release()
        finish()
    }

    fun observeLiveEvents() {
        getCompositeDisposable().add(
            SessionHelper.getInstance().getEventBus().toObservable()
                .subscribeOn(getSchedulerProvider().io())
                .observeOn(getSchedulerProvider().ui())
                .subscribe({ onLiveEvent(it) }, { it.printStackTrace() })
        )
        // This second subscription to the same bus reacts only to TutorVideoDisabledEvent.
        lifecycleScope.launch {
            SessionHelper.getInstance().getEventBus().toChannel().consumeEach { event ->
                if (event is TutorVideoDisabledEvent) {
                    Logger.d("onPeerUpdate", "OnTutorVideoDisabled")
                    lifecycleScope.launch(e1.c()) {
                        onTutorVideoDisabled()
                    }
                }
            }
        }
    }

    fun setViewModelData() {
        Logger.d("@@LiveSessionActivity", "setVMData: ")
        mLiveSessionViewModel.setUserName(userName)
        mLiveSessionViewModel.setRole(layoutMode)
        // liveSessionId is sent as a string, so an unset id of -1 arrives as "-1".
        mLiveSessionViewModel.setLiveSessionId(liveSessionId.toString())
        mLiveSessionViewModel.setAnalyticsLabel(analyticsLabel)
    }

    fun hideVideoBottomTopViews() {
        Logger.d("@@LiveSessionActivity", "hideVideoBottomTopViews: ")
        // Only one delayed hide may be pending. Both exit paths of the delayed block clear the
        // flag so a later call can schedule again.
        if (hideScheduled) return
        hideScheduled = true

        runDelayed({
            // The isInitialized check avoids reading the lateinit popup menu before it has been
            // assigned, which would throw.
            if (supportFragmentManager.o0() <= 0 && !isHostFlag() &&
                !(::bitratePopupMenu.isInitialized && bitratePopupMenu.getPopupWindow().isShowing)
            ) {
                binding?.bottomControls?.root?.visibility = View.GONE
                binding?.topControls?.root?.visibility = View.GONE
                hideScheduled = false
                return@runDelayed
            }
            if (isEnded()) {
                if (isLeavingFlag()) {
                    restoreVideoLayout()
                }
            }
            setHandRaised(false)
            hideScheduled = false
        }, delayMillis)
    }

    fun setVideoStatus(camIsOn: Boolean, inForeground: Boolean) {
        Logger.d("@@LiveSessionActivity", "setVideoStatus: ")
        // Nothing is sent or stored while video is not allowed, and nothing happens when the
        // activity is not in the foreground.
        if (!mLiveSessionViewModel.isVideoAllowed()) return
        if (inForeground) {
            SessionHelper.getInstance().updateVideoStatus(camIsOn, 106, "")
            mLiveSessionViewModel.setCameraOn(camIsOn)
        }
    }

    fun initEventListeners() {
        Logger.d("@@LiveSessionActivity", "initEventListeners: ")
        // Posting defers the listener setup until the current main-thread message has finished.
        Handler(Looper.getMainLooper()).post {
            initLayoutListener()
        }
    }

    fun setViewActive() {
        Logger.d("@@LiveSessionActivity", "setViewActive: ")
        showOverviewShowcase()

        // Auto-hide is scheduled only when both ended and classStarted are true.
        if (ended && classStarted) {
            hideVideoBottomTopViews()
        }
    }

    fun setupDependencies() {
        Logger.d("@@LiveSessionActivity", "setupDependencies: ")
        // The activity is registered with the event bus before dependencies are injected.
        eventBus = c_2.e()
        eventBus?.d(this)
        getActivityComponent().inject(this)

        isTutor= getDataManager().getUserType() == AppConstants.UserType.TUTOR.value
        // Tutors get layout mode 0 and everyone else 1. getRole returns this value, and
        // setViewModelData passes it to the view model.
        layoutMode = if (isTutor) 0 else 1

        // Only tutors request CAMERA. The lists differ by API level only in the order of
        // WRITE_EXTERNAL_STORAGE and READ_PHONE_STATE.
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

        // When this check holds, write access to external storage is swapped for read access, so
        // the permission count stays the same.
        if (h.a.h.e_2.a.a()) {
            pendingPermissions.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            pendingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }
}
