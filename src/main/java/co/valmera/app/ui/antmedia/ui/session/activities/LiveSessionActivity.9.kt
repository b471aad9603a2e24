package co.valmera.app.ui.antmedia.ui.session.activities

import android.os.CountDownTimer
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.CreatedPollData
import co.valmera.app.data.model.antmedia.OptionData
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.gson.GsonBuilder
import co.valmera.app.data.DataManager
import co.valmera.app.data.tracking.events.EventTracker
import co.valmera.app.data.tracking.events.HmsErrorCode
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.base.views.ViewUtils
import co.valmera.app.ui.base.views.dialogs.ConfirmDialog2
import co.valmera.app.ui.live.session.hms.HandRaiseRole
import co.valmera.app.ui.live.session.hms.helper.SessionHelper
import co.valmera.app.ui.live.session.hms.sdk.HmsSdkHolder
import co.valmera.app.ui.live.session.hms.viewmodel.LiveSessionViewModel
import co.valmera.app.ui.live.session.hms.widgets.HandRaiseState
import co.valmera.app.utils.AppUtils
import co.valmera.app.utils.Logger
import f.j.b_2
import io.reactivex.disposables.CompositeDisposable
import java.util.ArrayList
import javax.inject.Inject
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import live.hms.video.error.HMSException
import live.hms.video.sdk.HMSActionResultListener
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSPeer

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory,
    HMSUpdateListener, b_2 {
    private var cta2TextView: TextView? = null
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel

    // Records the connectivity change and, when flow 0 is not working, pushes it to the session state.
    override fun M7(isConnected: Boolean) {
        mLiveSessionViewModel.setConnectivity(true)
        logLiveInternetEvent(0, "onInternetConnectivityChanged")
        if (mLiveSessionViewModel.state?.isFlow0Working == false) {
            mLiveSessionViewModel.setFallbackActive(true)
            mLiveSessionViewModel.state?.connected?.value = isConnected
            logLiveInternetEvent(1, "onInternetConnectivityChanged")
        }
    }

    private var isFirstLoad:Boolean = false
    private var classStarted: Boolean = false
    private var isDisplayed: Boolean = false
    private var isHlsActive: Boolean = false
    private var isRetryPending: Boolean = false
    private var mFromInit: Boolean = false
    private var delayMillis: Long = 7000
    @Inject
    lateinit var dataManager: DataManager
    @Inject
    lateinit var compositeDisposable: CompositeDisposable
    private var createdPollData: CreatedPollData? = null
    private var selectedOption: OptionData? = null
    private var countDownTimer: CountDownTimer? = null
    private var noResponseAlertDialog: HandRaiseState? = null
    private var dialog: c.b.a.c_2? = null
    private var isPollActive: Boolean = false
    private var isPollOpen: Boolean = false
    private var isPollLocked: Boolean = false
    private var isScreenSharing: Boolean = false
    private var binding: LiveSessionBinding? = null
    var confirmDialog: ConfirmDialog2? = null
    private val dataSourceFactory: DataSource.Factory by lazy { DefaultDataSourceFactory(this) }
    private var isLoading: Boolean = false
    private var sessionId: Int = -1
    private var currentWindowIndex2 = 0
    private var liveSessionId: Int = -1

    private var contentPosition: Long = 0

    private lateinit var simpleExoplayer: SimpleExoPlayer
    private var isJoined: Boolean = false

    private var exoPlayerUrl: String? = ""

    private var agoraFlag: Int? = -1
    private var pendingPermissions = mutableListOf<String>()
    var analyticsLabel: String = ""



    private fun genericToastMessage(msg: String?, length: Int) {
        // The toast is launched on the main dispatcher, so this can be called from any thread. The
        // scope is not bound to the activity lifecycle.
        CoroutineScope(Dispatchers.Main).launch {
            Toast.makeText(this@LiveSessionActivity, msg, length).show()
        }
    }

    private fun logLiveError(exception: Exception?, msg: HmsErrorCode) {
        val eventMap = hashMapOf<String, Any>()
        eventMap["errorType"] = msg
        eventMap["classStarted"] = classStarted
        eventMap["isAgora"] = agoraFlag.toString()
        // The streaming state is added only when the SDK, the room and its HLS state all exist, so
        // the key may be absent.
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

    fun logLiveInternetEvent(viaFlow: Int, fromMethod: String) {
        val eventMap = hashMapOf<String, Any>()
        eventMap["isAndroidCallbackFlowWorking"] = mLiveSessionViewModel.state?.isAndroidCallbackFlowWorking.toString()
        eventMap["isFlow0Working"] = mLiveSessionViewModel.state?.isFlow0Working.toString()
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
        // Falls back to false when there is no session state or no connectivity value yet.
        eventMap["connected"] = mLiveSessionViewModel.state?.connected?.value ?: false
        EventTracker.trackEvent("Live Internet", eventMap, this)
    }

    // Peers whose hand raise was accepted get their role changed again after a reconnection.
    private fun resetHandRaiseOnReconnection() {
        Logger.d("@@LiveSessionActivity", "resetHandRaiseOnReconnection")
        Logger.d("@@LiveSessionActivity", "onJoin: existing session")
        val peers = HmsSdkHolder.getSdk()?.getPeers()
        val role = mLiveSessionViewModel.getStudentRole()
        if (peers != null) {
            for (peer in peers) {
                Logger.d("@@LiveSessionActivity", "onJoin: checking for " + peer.name)
                // Gson returns null for null or empty metadata, so peers without metadata are
                // skipped.
                val metaData: HmsStudentMetaData? =
                    GsonBuilder().create().fromJson(peer.metadata, HmsStudentMetaData::class.java)
                if (metaData != null) {
                    Logger.d(
                        "@@LiveSessionActivity",
                        "onJoin: metaData for " + peer.name + " is " + metaData.handraiseStatus
                    )
                    // Only HR_REQ_ACC_WITHDRAW and HR_ACC peers are reassigned; every other
                    // status, including none, is left alone.
                    if (metaData.handraiseStatus != HandRaiseRole.HR_REQ_ACC_WITHDRAW.name
                        && metaData.handraiseStatus != HandRaiseRole.HR_ACC.name
                    ) {
                        continue
                    }
                    Logger.d("@@LiveSessionActivity", "onJoin: inside = changing role")
                    // The SDK is read again for each peer, so a peer is skipped if the SDK has
                    // gone since the list was taken.
                    val hmsSdk = HmsSdkHolder.getSdk() ?: continue
                    // The !! throws if getStudentRole returns null, but only once a peer with an
                    // accepted hand raise is found; with no such peer the role is never read.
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

    private fun requestPermissions() {
        // The outcome arrives in onRequestPermissionsResult under request code 16, and only for
        // the permissions listed in pendingPermissions.
        ActivityCompat.requestPermissions(this, pendingPermissions.toTypedArray(), 16)
    }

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
        // lifecycleScope runs setUi on the main thread and drops it once the activity is
        // destroyed.
        lifecycleScope.launch {
            setUi(!isWebRtc)
        }
    }

    private fun observeChatCount() {
        Logger.d("@@LiveSessionActivity", "observeChatCount: ")
        SessionHelper.instance.chatCount.observe(this) {
            onPollCountChanged(it)
        }
    }
    private fun restartExoPlayer() {
        Logger.d("@@LiveSessionActivity", "restartExoPlayer: exoPlayerURL: $exoPlayerUrl")
        mLiveSessionViewModel.logEvent("i","restartExoPlayer","called")
        stopExoplayer()
        initExoPlayer()
        // The flags are reset after the new player is built, so it counts as neither displayed nor
        // joined.
        isDisplayed=false
        isJoined = false
    }

    private fun hidePollView() {
        binding?.layoutPoll?.root?.visibility = View.GONE
        binding?.layoutPoll?.root?.findViewById<AppCompatImageView>(R.id.close_iv)
            ?.setImageResource(R.drawable.ic_poll_down)
        findViewById<TextView>(R.id.tvDuration)?.visibility = View.VISIBLE
        noResponseAlertDialog = null
        // While a poll is still open its data is kept so that showPoll below can show it again.
        // Otherwise it is dropped with the rest of the poll state.
        if (!isPollOpen)
            createdPollData = null
        selectedOption = null
        countDownTimer?.cancel()
        isPollActive = false
        isPollLocked = false
        if (isPollOpen) {
            // The open flag is cleared before showPoll, so the poll is reopened once per hide.
            isPollOpen = false
            showPoll()
        }

    }


    private fun resetJoinFlag() {
        mFromInit = false
    }

    private fun finishWithRequiredPermission() {
        val msg = getString(R.string.required_permission)
        genericToastMessage(msg, Toast.LENGTH_LONG)
        finish()
    }
    override fun onBlockedPackagesFetched(blockedPackages: ArrayList<String>) {
        super.onBlockedPackagesFetched(blockedPackages)
        MainScope().launch {
            AppUtils(this@LiveSessionActivity).checkBlockedPackages(blockedPackages, object : AppUtils.BlockedAppsCallback {
                override fun aboveVersionM(doesExists: Boolean) {
                    // Any blocked package found ends the session screen at once.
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
            onNetworkStatus(speed)
        }
    }

    private fun finishWithSettingsPermission() {
        val msg = getString(R.string.enable_permissions_from_settings)
        genericToastMessage(msg, Toast.LENGTH_SHORT)
        finish()
    }


    private fun adjustPlayerLayoutMargins() {
        if (!mLiveSessionViewModel.isStudentHls()) {
            // This cast throws if binding is null, because a null cannot be cast to the non-null
            // layout params type. It only runs for students who are not on HLS.
            val layoutParams = binding?.bottomTextView?.layoutParams as FrameLayout.LayoutParams

            layoutParams.setMarginStart(0) // marginStart in pixels
            layoutParams.topMargin = 0 // topMargin in pixels
            layoutParams.marginEnd = 0 // marginEnd in pixels
            // roundToInt rounds halves up, so a dimension of 172.5 px gives a bottom margin of 173
            // px.
            layoutParams.bottomMargin = resources.getFloatDimension(R.dimen._115sdp).roundToInt() // bottomMargin in pixels
        }
    }

    private fun saveExoPlayerState() {
        // The lateinit player may not exist yet, and reading it would throw
        // UninitializedPropertyAccessException, so nothing is saved before init.
        if (::simpleExoplayer.isInitialized) {
            isLoading = simpleExoplayer.playWhenReady
            currentWindowIndex2 = simpleExoplayer.currentWindowIndex
            // A negative position is stored as 0, so a later restore never seeks before the start.
            contentPosition = (simpleExoplayer.contentPosition.toInt().coerceAtLeast(0)).toLong()
        }
    }


}
