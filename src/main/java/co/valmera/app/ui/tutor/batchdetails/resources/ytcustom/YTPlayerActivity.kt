/*
 * Plays a YouTube video in a custom player UI, counts the seconds actually played, and offers a
 * branded share card once enough has been watched. onCreate reads the intent extras, picks the
 * player source and inflates the custom controls. It then registers a listener whose onReady
 * builds a FullscreenHelper and loads the video. A one-second Rx timer adds to watchedSeconds only
 * while the listener reports playback, and onDestroy hands the total to the view model. Each
 * onResume may pause and release the player (a blocked second display or developer mode) or run a
 * blocked-package check that can close the screen.
 */
package co.valmera.app.ui.tutor.batchdetails.resources.ytcustom

import android.Manifest
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.leaderboard.WhatsAppSharingContent
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import co.valmera.app.ui.common.youtube.player.views.YouTubePlayerView
import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import co.valmera.app.data.analytics.events.EventTracker
import co.valmera.app.ui.common.utils.isNotNullOrEmpty
import co.valmera.app.ui.common.utils.isTrue
import co.valmera.app.ui.common.youtube.player.YouTubePlayer
import co.valmera.app.ui.common.youtube.player.listeners.AbstractYouTubePlayerListener
import co.valmera.app.ui.common.youtube.player.utils.YouTubeLifecycleHelper
import co.valmera.app.ui.tutor.batchdetails.resources.ytcustom.FullscreenHelper
import co.valmera.app.ui.tutor.batchdetails.resources.ytcustom.YTPlayerViewModel
import co.valmera.app.utils.AppUtils
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.PermissionResult
import co.valmera.app.utils.ShareUtils
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Window content is marked secure, and playback is tied to the display, developer-mode and package
 * checks made in onResume.
 */
class YTPlayerActivity : BaseActivity() {

    companion object {
        private const val PARAM_VIDEO_ID = "PARAM_VIDEO_ID"
        private const val PARAM_VIDEO_RESOURCE_ID = "PARAM_VIDEO_RESOURCE_ID"
        private const val PARAM_SOURCE_ID = "PARAM_SOURCE_ID"
        private const val PARAM_SOURCE = "PARAM_SOURCE"
        private const val PARAM_HTML = "PARAM_HTML"
        private const val PARAM_SPEED = "PARAM_SPEED"
        private const val PARAM_SHAREABILITY_DATA = "PARAM_SHAREABILITY_DATA"

        /**
         * Null values are still written as extras; readIntentExtras turns them into defaults on
         * read: "" for the strings, 0 for resourceId and false for the flags.
         */
        fun createIntent(context: Context, isHtmlBackend: Boolean, isSpeedControl: Boolean, videoId: String?, sourceId: String?, source: String?, resourceId: Int?, shareAbilityData: AppSharingData?): Intent {
            return Intent(context, YTPlayerActivity::class.java)
                .putExtra(PARAM_VIDEO_ID, videoId)
                .putExtra(PARAM_VIDEO_RESOURCE_ID, resourceId)
                .putExtra(PARAM_SOURCE_ID, sourceId)
                .putExtra(PARAM_SOURCE, source)
                .putExtra(PARAM_HTML, isHtmlBackend)
                .putExtra(PARAM_SPEED, isSpeedControl)
                .putExtra(PARAM_SHAREABILITY_DATA, shareAbilityData)
        }
    }

    /**
     * Injected in initViewModel, which must run before any method that reads it, including
     * readIntentExtras' callers in onCreate.
     */
    private lateinit var viewModel: YTPlayerViewModel
    private var videoId: String? = null
    /**
     * Used only as the video_id field of analytics events; 0 when the extra was absent or null.
     */
    private var videoResourceId: Int = 0
    private var source: String? = null
    private var sourceId: String? = null

    /**
     * Set when onResume releases the player, so a later onResume knows it must call initialize
     * again before play.
     */
    private var resumeNeeded = false
    private var playerListener: AbstractYouTubePlayerListener? = null
    /**
     * Written by the player listener and read by the timer, share and close handlers; both run on
     * the main thread.
     */
    private var isPlaying = false
    /**
     * Counts one-second ticks seen while playing; it is reset to 0 after being sent in
     * saveWatchDuration.
     */
    private var watchedSeconds: Long = 0
    private var timerDisposable: Disposable? = null
    /**
     * Keeps the share bar from being revealed more than once per activity instance.
     */
    private var whatsAppShareShown = false
    private var customControlsView: View? = null
    /**
     * Stays null until onReady, so every use goes through a safe call.
     */
    private var youTubePlayer: YouTubePlayer? = null
    private var fullscreenHelper: FullscreenHelper? = null
    private var isHtmlBackend = false;
    private var isSpeedControl = false;
    private var shareData: AppSharingData? = null

    /**
     * Cancelled in onDestroy; HarmfulPackageCallback checks this scope's isActive before it
     * touches the UI.
     */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before any content is shown, so the player is never visible in screenshots or
        // recordings without the flag.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        setContentView(R.layout.activity_y_t_player)
        initViewModel()
        readIntentExtras()
        setFullscreenFlags()

        // Only the HTML backend gets a source from the view model; the other path passes null to
        // the view.
        if(isHtmlBackend) {
            findViewById<YouTubePlayerView?>(R.id.youTubePlayerView)?.setPlayerSource(viewModel.getPlayerSource())
        } else {
            findViewById<YouTubePlayerView?>(R.id.youTubePlayerView)?.setPlayerSource(null)
        }

        // Registering the view as an observer lets it follow the activity lifecycle without manual
        // pause and release calls here.
        findViewById<YouTubePlayerView>(R.id.youTubePlayerView)?.let { youTubePlayerInstance ->
            lifecycle.addObserver(youTubePlayerInstance)
        }

        customControlsView = findViewById<YouTubePlayerView?>(R.id.youTubePlayerView)?.inflateCustomPlayerUi(R.layout.layout_custom_ytplayer)
        // Without the custom controls, FullscreenHelper cannot be built, so the screen shows an
        // error and backs out.
        if (customControlsView == null) {
            showErrorMessage(R.string.something_went_wrong)
            onBackPressed()
        }

        // The listener also serves as the FullscreenHelper.PlayerStateListener, passed in as
        // `this`, which is how isPlaying gets updated.
        playerListener = object : AbstractYouTubePlayerListener(), FullscreenHelper.PlayerStateListener {

            override fun onPlayingStateChanged(isPlaying: Boolean) {
                this@YTPlayerActivity.isPlaying = isPlaying
            }

            override fun onReady(youTubePlayer: YouTubePlayer) {
                this@YTPlayerActivity.youTubePlayer = youTubePlayer
                val customContainer = findViewById<YouTubePlayerView?>(R.id.youTubePlayerView)
                val controlView = customControlsView

                // The helper needs both views; when either is null, fullscreenHelper stays null
                // and onConfigurationChanged skips the helper-driven fullscreen changes.
                fullscreenHelper = if (customContainer != null && controlView != null) {
                    FullscreenHelper(this@YTPlayerActivity, controlView, youTubePlayer, customContainer, this, this@YTPlayerActivity.isSpeedControl)
                } else {
                    null
                }

                fullscreenHelper?.let { helper ->
                    youTubePlayer.addListener(helper)
                    findViewById<YouTubePlayerView>(R.id.youTubePlayerView)?.addFullScreenListener(helper)
                }

                // readIntentExtras turns a missing id into "", so this check stops an empty id
                // from being loaded; playback starts at 0 seconds.
                if (videoId.isNotNullOrEmpty())
                    YouTubeLifecycleHelper.loadVideo(youTubePlayer, lifecycle, videoId!!, 0f)
            }
        }

        // Returning here skips initialize, the progress timer and share setup. The dialog's only
        // button opens the development settings and finishes this activity.
        if (isDeveloperModeEnabled()) {
            showDeveloperOptionsAlert()
            return
        }

        // Initialization starts the player; onReady in the listener above runs once it is ready.
        playerListener?.let {
            findViewById<YouTubePlayerView>(R.id.youTubePlayerView)?.initialize(it)
        }

        startProgressTimer()

        // The share bar is configured only when share data was passed; the timer also checks
        // shareData before revealing it.
        if (shareData != null) {
            setupShareButton()
            adjustShareBarWidth(resources.configuration.orientation)
        }
    }

    private fun initViewModel() {
        getActivityComponent().inject(this)
        viewModel = ViewModelProvider(this, vmFactory)[YTPlayerViewModel::class.java]
    }

    private fun readIntentExtras() {
        // Each missing string extra becomes "", not null, which the empty checks elsewhere rely
        // on.
        videoId = intent?.getStringExtra(PARAM_VIDEO_ID) ?: ""
        videoResourceId = intent?.getIntExtra(PARAM_VIDEO_RESOURCE_ID, 0) ?: 0
        source = intent?.getStringExtra(PARAM_SOURCE) ?: ""
        sourceId = intent?.getStringExtra(PARAM_SOURCE_ID) ?: ""
        isHtmlBackend = intent?.getBooleanExtra(PARAM_HTML, false) ?: false
        isSpeedControl = intent?.getBooleanExtra(PARAM_SPEED, false) ?: false
        shareData = intent.getParcelableExtra(PARAM_SHAREABILITY_DATA)
    }

    private fun startProgressTimer() {
        // timer(1s).repeat() emits once per second until disposed. Results are observed on the
        // main thread, so the fields written here are not shared across threads. For example, 181
        // playing ticks give watchedSeconds = 181, which passes the > 180 check; paused seconds do
        // not count.
        timerDisposable = Observable.timer(1L, TimeUnit.SECONDS).repeat()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (isPlaying) {
                    watchedSeconds += 1
                    Log.i("Duration Watched", watchedSeconds.toString())
                    // Offer sharing once more than three minutes have been watched
                    if (watchedSeconds > 180L && !whatsAppShareShown && shareData != null) {
                        // The flag is set first, so later ticks skip this block even while the bar
                        // stays visible.
                        whatsAppShareShown = true
                        findViewById<View>(R.id.whatsAppShareBar).visibility = View.VISIBLE
                    }
                }
            }
    }

    /**
     * Fills in the card from the share data and styles the button for generic or WhatsApp sharing,
     * based on the organization details.
     */
    private fun setupShareButton() {
        applyBranding()

        // Closing the bar resumes playback if it was paused.
        findViewById<AppCompatImageView>(R.id.ivCloseButton).setOnClickListener {
            findViewById<View>(R.id.whatsAppShareBar).visibility = View.GONE
            if (!isPlaying) youTubePlayer?.play()
        }

        val details: OrganizationDetails? = viewModel.getOrganizationDetails()
        if (details?.isGenericShare.isTrue()) {
            findViewById<LinearLayout>(R.id.llShareWhatsAppVideo).background =
                ContextCompat.getDrawable(this, R.drawable.bg_btn_primary)
            findViewById<AppCompatImageView>(R.id.ivShare).setImageResource(R.drawable.ic_share_white)
        } else {
            findViewById<LinearLayout>(R.id.llShareWhatsAppVideo).background =
                ContextCompat.getDrawable(this, R.drawable.bg_btn_share_whatsapp)
            findViewById<AppCompatImageView>(R.id.ivShare).setImageResource(R.drawable.ic_whatsapp_bold)
        }

        findViewById<LinearLayout>(R.id.llShareWhatsAppVideo).setOnClickListener {
            // Without storage permission, request 1025 is raised; sharing continues in
            // onPermissionResult when the result is granted.
            if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                shareVideoAsImage()
            } else {
                requestPermission(
                    PermissionResult.Request(
                        1025,
                        ErrorLogger.getPermissionEnumsList(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    )
                )
            }
        }
    }

    private fun adjustShareBarWidth(orientation: Int) {
        val shareBar = findViewById<View>(R.id.whatsAppShareBar)
        val layoutParams = shareBar.layoutParams
        // In landscape the bar gets a fixed 1000-pixel width rather than the full screen width; in
        // any other orientation it fills its parent.
        layoutParams.width = if (orientation == Configuration.ORIENTATION_LANDSCAPE) 1000 else ViewGroup.LayoutParams.MATCH_PARENT
        shareBar.layoutParams = layoutParams
    }

    private fun trackEvent(eventName: String) {
        // Analytics failures are logged and never stop the caller.
        try {
            val map = HashMap<String, Any>()
            map["screen_name"] = "video_player_screen"
            map["video_id"] = videoResourceId
            EventTracker.trackEvent(eventName, map, this)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    /**
     * Sends the count with the video and source ids, then zeroes it so the same seconds are not
     * sent twice.
     */
    private fun saveWatchDuration() {
        viewModel.updateWatchDuration(watchedSeconds, videoId, source, sourceId)
        watchedSeconds = 0L
    }

    private fun loadBlockedPackages() {
        // The list is stored as a JSON string array; a null or empty value skips the check
        // entirely.
        val blockedPackagesListStr = getSharedPreferences("blocked_packages", Context.MODE_PRIVATE).getString("packages", null)
        if (blockedPackagesListStr.isNotNullOrEmpty()) {
            try {
                val type = object : TypeToken<ArrayList<String>>() {}.type
                val blockedPackages: ArrayList<String> = Gson().fromJson(blockedPackagesListStr, type)
                onBlockedPackagesFetched(blockedPackages)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log(
                    e.message ?: "Exception while parsing blocked packages in ExoPlayerActivity:184"
                )
            }
        }
    }

    override fun onBackPressed() {
        // Back first leaves fullscreen, and only closes the screen when not in fullscreen.
        if (findViewById<YouTubePlayerView?>(R.id.youTubePlayerView)?.isFullScreen() == true) {
            findViewById<YouTubePlayerView?>(R.id.youTubePlayerView)?.exitFullScreen()
        } else {
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The helper learns the new orientation first, because shouldEnterFullScreen depends on
        // it.
        fullscreenHelper?.onOrientationChanged(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)

        if (fullscreenHelper?.shouldEnterFullScreen() == true) {
            findViewById<YouTubePlayerView?>(R.id.youTubePlayerView)?.enterFullScreen()
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById<YouTubePlayerView?>(R.id.youTubePlayerView)?.exitFullScreen()
        } else if (fullscreenHelper != null) {
            findViewById<YouTubePlayerView?>(R.id.youTubePlayerView)?.exitFullScreen()
        }

        // When the system auto-rotate setting is on, any orientation lock is cleared so the device
        // can rotate freely again.
        if (Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        adjustShareBarWidth(newConfig.orientation)
        super.onConfigurationChanged(newConfig)
    }

    override fun onDestroy() {
        // The watch total is saved before the timer is disposed; each tick up to this point has
        // already been added.
        super.onDestroy()
        saveWatchDuration()
        timerDisposable?.dispose()
        scope.cancel()
    }

    override fun onResume() {
        super.onResume()

        val displayManager = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // Any display beyond the built-in one counts as a secondary display.
        val secondaryDisplayAvailable = displayManager.displays.size > 1

        if (secondaryDisplayAvailable) {
            // When a secondary display is present but not blocked, this branch does nothing, and
            // playback is left as it is.
            if (viewModel.isMultipleDisplayBlocked()) {
                // As below, the released player is initialized again once the display is gone.
                resumeNeeded = true
                youTubePlayer?.pause()
                findViewById<YouTubePlayerView>(R.id.youTubePlayerView)?.release()
                showMultipleDisplayAlert()
            }

        } else {
            // Developer mode is checked on every resume, so turning it on while the screen is in
            // the background stops playback here.
            if (isDeveloperModeEnabled()) {
                resumeNeeded = true
                youTubePlayer?.pause()
                findViewById<YouTubePlayerView>(R.id.youTubePlayerView)?.release()
                showDeveloperOptionsAlert()

            } else {
                // Both checks passed, so any alert still showing from an earlier resume is
                // removed.
                dismissDeveloperOptionsAlert()
                dismissMultipleDisplayAlert()

                // A player released by an earlier check is initialized again here, and onReady
                // reloads the video.
                if (resumeNeeded) {
                    resumeNeeded = false
                    playerListener?.let {
                        findViewById<YouTubePlayerView>(R.id.youTubePlayerView)?.initialize(it)
                    }
                }

                // Playback resumes on every clean resume. Before onReady, youTubePlayer is null
                // and the call does nothing.
                youTubePlayer?.play()
            }
        }

        // Both calls run on every resume, whatever the branch above decided.
        viewModel.fetchBlockedPackages()
        loadBlockedPackages()
    }

    override fun showDeveloperOptionsAlert() {
        // The dialog is built once and reused. It cannot be cancelled, so its button is the only
        // way out.
        if (developerOptionsDialog == null) {
            developerOptionsDialog =
                AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.alert).setMessage(R.string.label_content_dialog)
                    .setPositiveButton(getString(R.string.go_to_setting)) { _, _ -> openDeveloperSettings() }
                    .create()
        }
        // Guards against stacking the same dialog when onResume runs repeatedly.
        if (developerOptionsDialog?.isShowing == false) {
            developerOptionsDialog?.show()
        }
    }

    private fun openDeveloperSettings() {
        startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
        finish()
    }

    /**
     * Sizes are in dp and are applied only when both are positive. With (0, 0) the view keeps its
     * last measurement, and a dimension still at 0 falls back to 420 pixels. For example, a card
     * never laid out yields a 420×420 bitmap.
     */
    private fun captureView(view: View, width: Int, height: Int): Bitmap {
        if (width > 0 && height > 0) {
            val widthSpec = View.MeasureSpec.makeMeasureSpec(ShareUtils.dpToPx(width), View.MeasureSpec.EXACTLY)
            val heightSpec = View.MeasureSpec.makeMeasureSpec(ShareUtils.dpToPx(height), View.MeasureSpec.EXACTLY)
            view.measure(widthSpec, heightSpec)
        }
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)

        val bitmap = Bitmap.createBitmap(
            if (view.measuredWidth > 0) view.measuredWidth else 420,
            if (view.measuredHeight > 0) view.measuredHeight else 420,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)

        // The background is drawn on the canvas first, and the view is drawn over it.
        view.background?.draw(canvas)
        view.draw(canvas)
        return bitmap
    }

    private fun shareVideoAsImage() {
        trackEvent("shareability_share_on_video_click")

        val shareView = findViewById<CardView>(R.id.cvContent)
        // The card is rendered at its current size, since 0 × 0 skips the re-measure.
        val bitmap = captureView(shareView, 0, 0)
        val details: OrganizationDetails? = viewModel.getOrganizationDetails()

        // The same isGenericShare flag used for styling chooses a plain image share or the
        // WhatsApp content share.
        if (details?.isGenericShare.isTrue()) {
            ShareUtils.shareBitmap(bitmap, this, shareData?.shareText)
        } else {
            ShareUtils.shareSharingContent(this, WhatsAppSharingContent(bitmap, shareData?.shareText))
        }

        // After sharing, the bar is hidden for good, because whatsAppShareShown stays true.
        findViewById<View>(R.id.whatsAppShareBar).visibility = View.GONE

        if (!isPlaying) youTubePlayer?.play()
    }

    override fun onPermissionResult(permissionResult: PermissionResult) {
        // Only Request results are handled here. A granted storage request finishes the share the
        // button started.
        when (permissionResult) {
            is PermissionResult.Request -> {
                if (permissionResult.isGranted())
                    shareVideoAsImage()
                else
                    showToast(getString(R.string.storage_permission_required))
            }

        }
        super.onPermissionResult(permissionResult)
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun hideSystemUi() {
        // Hides the status and navigation bars, lays content out behind them, and keeps bars
        // hidden after a swipe reveals them.
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LOW_PROFILE
                )
    }

    /**
     * Older versions below KitKat only get the plain fullscreen flag.
     */
    private fun setFullscreenFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            hideSystemUi()
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    private fun applyBranding() {
        // Nothing is branded without template data, and that includes the top-level textColor.
        // Colors go through Color.parseColor, which throws on a malformed string.
        val templateData = shareData?.templateData ?: return

        shareData?.textColor?.let { color ->
            findViewById<TextView>(R.id.tvOrgName).setTextColor(Color.parseColor(color))
            findViewById<TextView>(R.id.tvFooterSubtitle).setTextColor(Color.parseColor(color))
        }

        // Each image loads only when its URL is present; missing fields keep the layout's
        // defaults.
        templateData.bgImageUrl?.let { Glide.with(this).load(it).into(findViewById<ImageView>(R.id.bgImage)) }
        templateData.frontImageUrl?.let { Glide.with(this).load(it).into(findViewById<ImageView>(R.id.frontImage)) }
        templateData.logoUrl?.let { Glide.with(this).load(it).into(findViewById<ImageView>(R.id.ivLogo)) }

        templateData.titleColor?.let { color ->
            findViewById<TextView>(R.id.tvTitle1).setTextColor(Color.parseColor(color))
            findViewById<TextView>(R.id.tvTitle2).setTextColor(Color.parseColor(color))
        }

        templateData.title1?.let { text -> findViewById<TextView>(R.id.tvTitle1).text = text }
        templateData.title2?.let { text -> findViewById<TextView>(R.id.tvTitle2).text = text }
        templateData.orgName?.let { text -> findViewById<TextView>(R.id.tvOrgName).text = text }
        templateData.footerSubtitle?.let { text -> findViewById<TextView>(R.id.tvFooterSubtitle).text = text }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The flags are applied again whenever the window regains focus, such as after a dialog
        // closes.
        if (hasFocus) {
            setFullscreenFlags()
        }
    }

    override fun onBlockedPackagesFetched(blockedPackages: ArrayList<String>) {
        super.onBlockedPackagesFetched(blockedPackages)
        // The check runs in the activity scope, which is passed to the callback so its result is
        // ignored after onDestroy.
        scope.launch {
            val appUtils = AppUtils(this@YTPlayerActivity)
            appUtils.findHarmfulPackages(
                blockedPackages,
                HarmfulPackageCallback(this, this@YTPlayerActivity)
            )
        }
    }

    /**
     * Holds the activity for the length of the check; the scope's isActive stops it from acting on
     * a destroyed screen.
     */
    private class HarmfulPackageCallback(private val scope: CoroutineScope, private val activity: YTPlayerActivity) :
        AppUtils.PackageCheckCallback {

        override fun onPackagesChecked(harmfulPackageNames: List<String>) {
            // Acts only when the scope is still active and at least one package matched; otherwise
            // it only writes a debug log.
            if (scope.isActive && harmfulPackageNames.isNotEmpty()) {
                val firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
                val bundle = Bundle()
                bundle.putString(
                    "app_name",
                    harmfulPackageNames.joinToString()
                )
                // Matched names are sent comma-joined under a "recording" event, then listed one
                // per line in the dialog.
                firebaseAnalytics.logEvent("recording", bundle)
                activity.youTubePlayer?.pause()
                android.app.AlertDialog.Builder(activity)
                    .setTitle(R.string.warning)
                    .setMessage(
                        activity.getString(R.string.please_uninstall_following_apps) +
                                harmfulPackageNames.joinToString("\n")
                    )
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.okay)) { dialog, _ ->
                        dialog?.dismiss()
                        // The dialog cannot be cancelled, so dismissing it always closes the
                        // player screen.
                        activity.finish()
                    }
                    .show()
            } else {
                Timber.d("No harmful Package Found!")
            }
        }
    }
}
