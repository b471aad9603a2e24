package co.valmera.app.ui.antmedia.ui.session.activities

import android.view.View
import c.b.a.c_2
import co.valmera.app.R
import co.valmera.app.ui.antmedia.ui.session.helpers.SessionHelper
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.ui.antmedia.utils.NetworkEventType
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.Logger
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.material.snackbar.Snackbar
import f.j.b_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.hms.video.sdk.HMSUpdateListener

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory, HMSUpdateListener, b_2 {

    private var isPlayerStarted = false
    private var isScreenSharing = false
    private var isReconnecting = false
    private var fallbackAlertDialog: c_2? = null
    private var isPollActive = false
    private var isVideoPaused = false
    private lateinit var mLiveSessionViewModel: LiveSessionViewModel
    private var isFullScreen = false
    private lateinit var simpleExoplayer: SimpleExoPlayer
    private var currentPosition = -1
    private var previousPosition = -1
    private var delayMillis = 7000L
    private var isChatEnabled = true

    fun onSystemUiVisibilityChange(visibility: Int) {
        // Hide the status bar again after a delay once it has been shown
        if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            runDelayed({
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            }, delayMillis)
        }
    }

    fun onInternetConnectionChanged(isInternetConnected: Boolean) {
        val e = mLiveSessionViewModel.getLiveSessionConfig()
        // A missing config counts as reconnect disabled, so only a config with isReconnectEnabled
        // set turns it on.
        mLiveSessionViewModel.setReconnectEnabled(e != null && e.isReconnectEnabled)
        mLiveSessionViewModel.logMessage("i", "observeInternetConnection", "called and value is:$isInternetConnected")
        if (isInternetConnected) {
            // The first connection starts the session, later ones reconnect it
            if (isChatEnabled) {
                startAntMediaTask()
                // Cleared right after the first start, so later connected events skip
                // startAntMediaTask and take the reconnect branch.
                isChatEnabled = false
            } else {
                if (!getTutorMode()) {
                    // Runs on the main thread so the snackbar calls inside are allowed; launch
                    // returns at once, so the connected snackbar below shows before this block's
                    // delay ends.
                    CoroutineScope(Dispatchers.Main).launch {
                        if (mLiveSessionViewModel.isAntMediaSession() && isStudentInSession) {
                            SessionHelper.getInstance().reconnect()
                        }
                        // The poll answer is resubmitted 3000 ms after reconnect was requested.
                        delay(3000)
                        // Resubmits only while a poll is active, the camera is off, and both
                        // pollData and selectedOption are set; otherwise the stored selection is
                        // dropped.
                        if (isPollActive && !isCameraOnFlag) {
                            pollData?.let { pollData ->
                                selectedOption?.let { selectedOption ->
                                    submitPollAnswer(pollData, selectedOption)
                                }
                            }
                        } else {
                            selectedOption = null
                        }
                        if (!isLeavingFlag) {
                                val message = getString(R.string.network_issue_tutor_end_error)
                                // Indefinite length keeps this message up until it is dismissed.
                                showSnackbar(message, Snackbar.LENGTH_INDEFINITE, NetworkEventType.TUTOR_NETWORK_DISCONNECTED.ordinal)
                        } else {
                            dismissSnackbar()
                        }
                    }
                    val message = getString(R.string.connected)
                    showSnackbar(message, Snackbar.LENGTH_LONG, NetworkEventType.NETWORK_CONNECTED.ordinal)
                }
                runDelayed({
                    if (getTutorMode()) {
                        if (isTutorInSession && mLiveSessionViewModel.isAntMediaSession()) {
                            reconnectAntMedia()
                        }  else if (isTutorInSession) {
                            Logger.d("@@LiveSessionActivity", "observeInternetConnection: rejoining hms session")
                            // Set before joining so joinHmsSession runs as a rejoin.
                            rejoinStatus = "1"
                            joinHmsSession()
                        }
                    } else {
                        if (isStudentInSession) {
                            if (::simpleExoplayer.isInitialized) {
                                simpleExoplayer.setPlayWhenReady(true)
                                // Undoes the true set on disconnect, once playback is resumed.
                                isPlayerStarted = false
                            }
                            if (!mLiveSessionViewModel.isAntMediaSession()) {
                                joinHmsSession()
                            }
                        }
                    }
                }, 0)
            }
        } else {
            runDelayed({
                val message = getString(R.string.no_internet_error)
                showSnackbar(message, Snackbar.LENGTH_INDEFINITE, NetworkEventType.NETWORK_DISCONNECTED.ordinal)
            }, 0)
            if (getTutorMode()) {
                // Tutors mark reconnecting and tell the view model; students only flag the player,
                // handled on the next connect.
                isReconnecting = true
                mLiveSessionViewModel.setInternetDisconnected(true)
            } else {
                isPlayerStarted = true
            }
        }
    }

    fun onInternetFlowDialogChanged(value: Boolean?) {
        // A null value is ignored; false logs event 8 without touching the dialog.
        value?.let {
            if (value == true) {
                logLiveInternetEvent(7, "observeInternetFlowNotWorkingDialog")
                fallbackAlertDialog?.show()
            } else {
                logLiveInternetEvent(8, "observeInternetFlowNotWorkingDialog")
            }
        }
    }

}
