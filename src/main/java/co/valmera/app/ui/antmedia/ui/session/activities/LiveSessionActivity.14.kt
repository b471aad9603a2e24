package co.valmera.app.ui.antmedia.ui.session.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.Events
import co.valmera.app.data.model.antmedia.JoinSession
import co.valmera.app.ui.antmedia.ui.session.screensharing.ScreenCaptureService
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.material.snackbar.Snackbar
import f.i.a.c.p_2
import f.j.b_2
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.common.views.ViewUtils
import co.valmera.app.ui.live.network.NetworkEventType
import co.valmera.app.ui.live.session.main.helper.SessionHelper
import co.valmera.app.ui.live.session.main.viewmodel.LiveSessionViewModel
import co.valmera.app.utils.Logger
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSPeer
import me.toptas.fancyshowcase.FancyShowCaseView

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener, b_2 {

    var isStarted = false
    var errorDialog: AlertDialog? = null
    var isCameraSwitched = false
    var actionQueue: m.a.a.a? = null
    var containerLayout: LinearLayout? = null
    var isTutor = false
    var mediaProjectionManager: MediaProjectionManager? = null
    lateinit var mConnection: ServiceConnection
    var isScreenSharing = false
    var binding: LiveSessionBinding? = null
    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    var currentPosition = -1
    var lastPosition = -1
    var pendingPermissions: MutableList<String> = ArrayList()
    var batchCode = ""
    var isFirstResume = true
    var batchName = ""

    @Suppress("DEPRECATION")
    fun startScreenCapture() {
        // From Android 10 (API 29) screen capture needs a running foreground service, so the
        // service is started and bound first. Older versions go straight to startScreenCapture2().
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            mConnection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, service: IBinder) {
                    val fragmentCount = supportFragmentManager.backStackEntryCount
                    // Get the current fragment from the fragment manager
                    val currentFragment = supportFragmentManager.findFragmentByTag(p_2::class.java.name)
                    val currentFragmentName = currentFragment?.tag
                    // Capture is requested only when exactly one back-stack entry exists and a
                    // fragment is registered under p_2's class-name tag. In any other state the
                    // share is reported as failed.
                    if(fragmentCount == 1 && currentFragmentName == p_2::class.java.name){
                        // isHandRaised stays true for as long as the binding lasts and is cleared
                        // in onServiceDisconnected.
                        isHandRaised = true
                        val binder = service as ScreenCaptureService.LocalBinder
                        screenCaptureService = binder.getService()
                        // Ask for the screen capture permission once the service is bound
                        Handler().postDelayed({
                            try {
                                // Secure windows show up black in screen captures, so FLAG_SECURE
                                // is lifted before capture starts. handleScreenShareState sets it
                                // again when sharing stops.
                                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                                screenCaptureRequested = true
                                mediaProjectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                                // The user's answer comes back through onActivityResult with
                                // request code 12321, so the two places must use the same number.
                                startActivityForResult(
                                    mediaProjectionManager?.createScreenCaptureIntent(),
                                    12321
                                )
                            }catch (e: Exception){
                                // A failure here is logged and sent as a "share_screen" event
                                // instead of being rethrown. If the failure comes after it is set,
                                // screenCaptureRequested stays true.
                                mLiveSessionViewModel.log("e", "onServiceConnected", "called $e,${e.message}")
                                e.printStackTrace()
                                val bundle = Bundle()
                                bundle.putString("liveSessionID", batchId.toString())
                                bundle.putString("methodName", "onServiceConnected()")
                                bundle.putString("URL", sessionId)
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

                override fun onServiceDisconnected(name: ComponentName) {
                    isHandRaised = false
                    screenCaptureService = null
                }
            }
            val serviceIntent = Intent(this, ScreenCaptureService::class.java)
            // The service is started as a foreground service before it is bound, so it keeps
            // running apart from this binding. BIND_AUTO_CREATE makes sure onServiceConnected is
            // called.
            startForegroundService(serviceIntent)
            bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE)
        }else{
            startScreenCapture2()
        }
    }

    fun onPeerJoined(eventType: Int, peer: HMSPeer) {
        SessionHelper.sessionManager.getLiveSessionParticipants().forEach {
            Logger.d(
                "@@LiveSessionActivity",
                "onPeerUpdate: PEER_JOINED: connid: " + it.connectionID + "; cid: " + peer.customerUserID + "; pid: " + peer.peerID
            )
            // A joining peer whose customerUserID matches an existing participant replaces that
            // entry. This way a user who reconnects is not listed twice.
            if (it.hmsUniqueID == peer.customerUserID) {
                Logger.d(
                    "@@LiveSessionActivity",
                    "onPeerUpdate: PEER_JOINED: removing duplicate student: peer: " + it.name + "; pid: " + it.hmsPeer?.peerID
                )
                Logger.d(
                    "@@LiveSessionActivity",
                    "onPeerUpdate: PEER_JOINED: connID: " + it.connectionID + "; huid: " + it.hmsUniqueID + "; uid: " + it.uniqueID
                )
                // Only the connection ID, unique ID, event type and name carry data for the
                // removal. The other Events fields are empty strings, 0 or false.
                SessionHelper.sessionManager.removeParticipant(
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

        // The new peer is always added, whether or not a stale entry was removed. The tutor flag
        // is true only when the role name is exactly "tutor", and the check is case-sensitive.
        SessionHelper.sessionManager.addParticipant(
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
        val dialogBuilder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
        dialogBuilder.setMessage(getString(R.string.cancel_hand_raise_message))
            .setNegativeButton(getString(R.string.cancel)){ dialog, which ->
                onCancelHandRaiseNegative(dialog, which)
            }
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok)){ dialog, which ->
                onCancelHandRaiseConfirmed(this, dialog, which)
            }
        val alert = dialogBuilder.create()
        alert.show()
    }
    fun showFancyShowCase(
        mView: View?,
        title: String,
        cardPosition: m.a.a.e.e_2,
        textPosition: m.a.a.e.b_2,
        mViewPosition: m.a.a.b_2
    ) {
        // With a target view the showcase is anchored to that view. Without one, only the title
        // card is queued. Nothing is shown if actionQueue is null.
        if (mView != null) {
            actionQueue?.b(
                FancyShowCaseView.a(this)
                    .c(R.layout.fancyshowcase_template, cardPosition)
                    .j(mView)
                    .l(title)
                    .k(mViewPosition)
                    .g(true)
                    .b(true)
                    .e(textPosition)
                    .d()
                    .h(resources.getColor(R.color.colorPrimary))
                    .i(5)
                    .f(false)
                    .a()
            )

        } else {
            actionQueue?.b(
                FancyShowCaseView.a(this)
                    .c(R.layout.fancyshowcase_template, cardPosition)
                    .l(title)
                    .g(true)
                    .b(false)
                    .e(textPosition)
                    .d()
                    .h(resources.getColor(R.color.colorPrimary))
                    .i(5)
                    .f(false)
                    .a()
            )
        }
    }

    fun initWebRtc() {
        Logger.d("@@LiveSessionActivity", "initWebRtc: ")
        // Both flags must be false before anything runs, so repeated calls do not configure the
        // renderer again. The flags are set after configureVideoRenderer, so if it throws they
        // stay unset.
        if (!mLiveSessionViewModel.isStudentInWebRtc() && !mLiveSessionViewModel.isWebRtcInitialized()) {
            Logger.d("@@LiveSessionActivity", "initWebRtc: isStudentInWebRtc: false")
            configureVideoRenderer()
            mLiveSessionViewModel.setWebRtcEnabled(true)
            mLiveSessionViewModel.setWebRtcInitialized(true)
        }
    }

    fun observeParticipantCount() {
        Logger.d("@@LiveSessionActivity", "observeParticipantCount: ")
        mLiveSessionViewModel.getParticipantCount().observe(this) { count -> onParticipantCountChanged(this, count) }
    }

    fun createErrorDialog() {
        errorDialog = AlertDialog.Builder(this)
            .setMessage(R.string.label_tutor_ams_live_error)
            .setPositiveButton(R.string.ok) { dialogInterface, which ->
                onTutorErrorPositive(this, dialogInterface, which)
            }
            .setCancelable(false)
            .create()
    }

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

    fun showExitDialog() {
        trackEvent("batch_live_class_end_click", batchName, batchCode)
        val dialogBuilder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
        dialogBuilder.setMessage(getString(R.string.exit_dialog_message))
            .setNegativeButton(getString(R.string.cancel)) { dialog, which ->
                onDialogDismissNegative(this, dialog, which)
            }
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok)) { dialog, which ->
                onEndSessionConfirmed(this, dialog, which)
            }
        dialogBuilder.create().show()
    }

    fun buildHlsMediaSource(mediaUri: Uri): HlsMediaSource {
        Logger.d("@@LiveSessionActivity", "buildHLSMediaSource: ")
        return HlsMediaSource.Factory(dataSourceFactory)
            .setAllowChunklessPreparation(true)
            .createMediaSource(MediaItem.fromUri(mediaUri))
    }

    fun createDisconnectDialog(): AlertDialog {
        // The dialog has no message of its own. Callers set it before showing.
        return AlertDialog.Builder(this).setPositiveButton("OK") { dialogInterface, which -> onHmsDialogPositive(this, dialogInterface, which)}
            .setCancelable(false).create()
    }

    fun observeUploadSpeed() {
        Logger.d("@@LiveSessionActivity", "observeUploadSpeed: ")
        mLiveSessionViewModel.getUploadSpeed().observe(this) { quality -> onNetworkQualityChanged(this, quality)}
    }

    fun updateHandRaisedIcon() {
        // The grey icon is shown only to students, and only while hand raise is enabled and not
        // yet accepted.
        if (!isTutor && mLiveSessionViewModel.isHandRaiseEnabled() && !mLiveSessionViewModel.isHandRaiseAccepted()) {
            binding?.buttonSymbol?.ivHandRaised?.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_hand_raised_grey, theme))
        }
    }

    fun checkInternetConnection() {
        Logger.d("@@LiveSessionActivity", "checkInternetConnection: ")
        // The snackbar is not shown while disconnecting. It is also not shown when networkState is
        // null, because null == false evaluates to false. LENGTH_INDEFINITE keeps it on screen
        // until it is dismissed.
        if (!mLiveSessionViewModel.isDisconnecting() && mLiveSessionViewModel.networkState?.isNetworkAvailable(this) == false) {
            showSnackbar(getString(R.string.no_internet_error), Snackbar.LENGTH_INDEFINITE, NetworkEventType.NETWORK_DISCONNECTED.ordinal)
        }
    }

    fun checkPermissions() {
        val hasAllPermissions =
            pendingPermissions.all { isPermissionGranted(it) }
        if (hasAllPermissions) {
            observeNetworkChange()
            observeInternetConnection()
        } else requestPermissions()
    }

    fun createNetworkErrorDialog(): AlertDialog {
        return AlertDialog.Builder(this)
            .setMessage(R.string.network_connection_failed)
            .setPositiveButton(R.string.retry) { dialogInterface, which -> onFallbackPositive(this, dialogInterface, which) }
            .setNegativeButton(R.string.cancel) { dialogInterface, which -> onFallbackNegative(this, dialogInterface, which) }
            .setCancelable(false).create()
    }

    fun toggleVideoResize() {
        // Only FIXED_WIDTH switches to FIT. Every other mode, including the layout's starting
        // mode, switches to FIXED_WIDTH. The label and icon show the mode the next tap will
        // choose.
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

    fun postStatusText(text: String) {
        // isSessionEnded is checked when the posted block runs, not when it is posted. Text posted
        // just before the session ends is therefore dropped.
        runDelayed({
            if (!mLiveSessionViewModel.isSessionEnded()) {
                binding?.currentStatus?.text = text
            }
        }, 0L)
    }

    fun handleScreenShareState(fromCode: Boolean) {
        // If sharing is active, this call stops it: FLAG_SECURE comes back, the camera switch
        // reappears and the capture service is stopped. If sharing is inactive, the camera switch
        // is hidden. Capture then starts only when fromCode is false.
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
            showGenericToast(getString(R.string.share_screen_switched_camera), Toast.LENGTH_LONG)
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
}
