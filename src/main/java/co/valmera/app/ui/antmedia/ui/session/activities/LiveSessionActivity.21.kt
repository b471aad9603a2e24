package co.valmera.app.ui.antmedia.ui.session.activities

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ResolveInfo
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.common.views.ViewUtils
import co.valmera.app.ui.live.models.NetworkEventType
import co.valmera.app.ui.live.session.hms.sdk.HmsSdkHolder
import co.valmera.app.ui.live.session.hms.viewmodel.LiveSessionViewModel
import co.valmera.app.utils.Logger
import c.b.a.c_2
import c.i.b.b_2
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import f.i.a.c.p_2
import live.hms.video.sdk.HMSUpdateListener
import me.toptas.fancyshowcase.FancyShowCaseView
import java.io.File
import java.util.ArrayList

class LiveSessionActivity : BaseActivity(), Player.Listener, MediaSourceFactory,
        HMSUpdateListener, f.j.b_2 {
    /**
     * Each DRM and error-policy setter ignores its argument and returns a new
     * DefaultMediaSourceFactory built on this activity, so nothing passed here is kept on this
     * object.
     */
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

    var classStarted = false
    var snackbar: Snackbar? = null
    var startTime: Long = 0
    var endTime: Long = 0
    var ended = false
    var bottomLayout2: LinearLayout? = null
    var cta1TextView: TextView? = null

    var isTutor = false
    var videoTrack: c_2? = null
    var imageUri: Uri? = null
    var dialog: Dialog? = null
    var mediaProjectionManager: MediaProjectionManager? = null

    var isBackgrounded: Boolean = false

    var binding2: LiveSessionBinding? = null
    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    var isVideoMuted2 = false
    var isAudioMuted2 = false
    /**
     * Both indexes start at -1, before any index has been set.
     */
    var currentIndex = -1
    var previousIndex = -1
    /**
     * 7000 ms, i.e. 7 seconds.
     */
    var delayMillis: Long = 7000L
    var currentStatusMessage = ""

    /**
     * Pushes the activity's own mute flags back onto the SDK's local tracks after a rejoin. These
     * fields, not the SDK track state, decide the outcome.
     */
    fun handleRejoined() {
        Logger.d("@@LiveSessionActivity", "onRejoined: audio $isAudioMuted2 & isMute ${HmsSdkHolder.getSdk()?.getLocalPeer()?.getAudioTrack()?.isMute}")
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
        // Inverts the holder's flag on every call, so two rejoins in a row bring it back to its
        // earlier value.
        HmsSdkHolder.setMuted(!HmsSdkHolder.isMuted())
        binding2?.timerText?.let { ViewUtils.makeVisible(it) }
    }

    fun showSharePopup() {
        // Each call replaces the stored dialog with a new one.
        dialog = Dialog(this)
        dialog?.setContentView(R.layout.share_screen_popup_window)
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog?.setCancelable(true)
        dialog?.show()
    }

    fun showFragment(url: String) {
        // The video frame is resized before the fragment container is widened to full width and
        // shown.
        resizeVideoFrame(3)
        val fragment = p_2.a.b(url)
        val transaction = supportFragmentManager.beginTransaction()
        binding2?.fragmentContainer?.layoutParams?.width = LinearLayout.LayoutParams.MATCH_PARENT
        binding2?.fragmentContainer?.layoutParams = binding2?.fragmentContainer?.layoutParams
        binding2?.fragmentContainer?.visibility = View.VISIBLE
        // The fragment's class name is used as its tag.
        transaction.s(R.id.fragmentContainer, fragment, fragment.javaClass.name)
        transaction.g(null)
        transaction.i()

        handleScreenShareState(false)
    }

    @SuppressLint("WrongConstant")
    fun showSnackbar(message: String, duration: Int, type: Int) {
        currentStatusMessage = message
        binding2?.bottomControls?.root?.visibility = View.VISIBLE
        binding2?.topControls?.root?.visibility = View.VISIBLE
        snackbar = Snackbar.make(findViewById(R.id.flSnackbarParent), message, duration).apply {
            s(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                override fun onDismissed(snackbar: Snackbar, event: Int) {
                    super.onDismissed(snackbar, event)
                    // A consecutive dismissal means a newer snackbar took this one's place.
                    // Re-showing a message then would cover the newer one.
                    if (event != BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_CONSECUTIVE) {
                        // The offline message is checked first, so it wins over the tutor-muted
                        // message. -2 is Snackbar.LENGTH_INDEFINITE.
                        if (shouldCheckNetwork()) {
                            if (!mLiveSessionViewModel.isNetworkConnected()) {
                                showSnackbar(getString(R.string.no_internet_error), -2, NetworkEventType.NETWORK_DISCONNECTED.ordinal)
                                return
                            }
                        }
                        // The title comparison stops the muted-mic message from being shown again
                        // while it is already the current one.
                        if (mLiveSessionViewModel.isTutorMicMuted() && getSessionTitle() != getString(R.string.tutor_muted_mic)) {
                            // The field holds the current snackbar, the parameter the dismissed one
                            if (this@LiveSessionActivity.snackbar?.K() == false && getTutorMode()) {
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
                snackbar?.k0(b_2.d(this, R.color.color_FF4C4C))
            }

            NetworkEventType.NETWORK_CONNECTED.ordinal -> {
                snackbar?.k0(b_2.d(this, R.color.color_34C176))

            }

            // Type 0 shares the sky-blue colour of timer updates. Types not listed here keep the
            // default colour until the else branch further down.
            NetworkEventType.SESSION_TIMER_UPDATE.ordinal, 0 -> {
                snackbar?.k0(b_2.d(this, R.color.colorSkyBlue))
            }

            NetworkEventType.TUTOR_NETWORK_DISCONNECTED.ordinal -> {
                snackbar?.k0(b_2.d(this, R.color.gray_dark))
            }
        }
        // Only the types coloured above get the full-width, centred text layout. Every other type
        // is sky blue and wrap-content at the bottom.
        val params = if (type == NetworkEventType.NETWORK_DISCONNECTED.ordinal || type == NetworkEventType.NETWORK_CONNECTED.ordinal || type == NetworkEventType.SESSION_TIMER_UPDATE.ordinal || type == NetworkEventType.TUTOR_NETWORK_DISCONNECTED.ordinal || type == 0) {
            val txt = snackbar?.G()?.findViewById<TextView>(R.id.snackbar_text) as TextView
            // Releases below M fall back to gravity for centring.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                txt.textAlignment = View.TEXT_ALIGNMENT_CENTER
            } else {
                txt.gravity = Gravity.CENTER_HORIZONTAL
            }
            txt.textSize = resources.getDimensionPixelSize(R.dimen._5ssp).toFloat()
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                // The offset is in pixels: tutors are lifted 190 px and students 250 px above the
                // bottom.
                if (isTutor) {
                    snackbar?.G()?.translationY = -190.0f
                } else {
                    snackbar?.G()?.translationY = -250.0f
                }
            }
        } else {
            snackbar?.k0(b_2.d(this, R.color.colorSkyBlue))
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.BOTTOM
            }
        }
        snackbar?.G()?.layoutParams = params
        snackbar?.P(1)
        snackbar?.U()
        // Only a class that both started and ended is reset, and only after the message is already
        // on screen.
        if (ended && classStarted) {
            resetState()
        }
    }

    /**
     * A live session counts as live only while connected. Otherwise liveStatusData decides, and a
     * null value or a null state both give true.
     */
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
        // Up to Q the photo goes to a file under the public Pictures folder, shared through the
        // FileProvider. Above Q it is inserted into MediaStore, which can return null.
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
        // Each camera app gets an explicit intent with read and write grants, plus EXTRA_OUTPUT
        // pointing at imageUri.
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
        // The result comes back under request code 12322, and the result handler must match that
        // value.
        startActivityForResult(chooserIntent, 12322)
    }

    fun startAntMediaSession() {
        Logger.d("@@LiveSessionActivity", "startAntMediaSession: ")
        if (isTutor) {
            mLiveSessionViewModel.log("i", "startAntMediaSession", "called")
            runDelayed({
                // A retry count of 0 is raised to 850. Any other value is kept.
                if (playbackRetries == 0) {
                    playbackRetries = 850
                }
                // An empty streamHost makes the log show the fixed default server address instead.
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
            binding2?.timerText?.let { ViewUtils.hide(it) }
            binding2?.timerText?.text = "00:00:00"
        }, 0L)
    }

    fun showOverviewShowcase2(): Boolean {
        if (isTutor) {
            // isTutor picks exactly one of the two showcase ids.
            val key = FancyShowCaseView.Builder(this).l(getString(R.string.openvidu_showcase_tutor_overview_id)).a().y()
            if (key) return true
        }
        if (!isTutor) {
            val key = FancyShowCaseView.Builder(this).l(getString(R.string.openvidu_showcase_student_overview_id)).a().y()
            if (key) return true
        }
        return false
    }
}
