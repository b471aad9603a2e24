/*
 * Streams one video with ExoPlayer and enforces the viewing limits carried by its content model.
 * onCreate secures the window, injects the presenter and turns a VIEW deep link into intent
 * extras; loadContent then builds the track selector and player and either starts playback
 * directly or asks the presenter for a URL, which arrives through onVideoUrlFetched into
 * startPlayback. A one-second Rx ticker counts watched seconds for the duration and view-count
 * limits, while PositionTimer ends free samples. onResume pauses behind a warning for extra
 * displays or a restricted environment, and releaseAndFinish reports the view, frees the player
 * and returns the sampling state to the caller.
 */
package co.valmera.app.ui.common.offline.player

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.util.Base64
import android.util.Rational
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.jwplayer.SubscriberData
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.RevolveTextView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.RandomTrackSelection
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.bumptech.glide.Glide
import androidx.core.graphics.ColorUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import co.valmera.app.data.analytics.events.AnalyticsEvents
import co.valmera.app.ui.common.player.online.OnlinePlayerPresenter
import co.valmera.app.ui.common.player.online.OnlinePlayerView
import co.valmera.app.ui.common.player.online.PopupMenuClickListener
import co.valmera.app.ui.common.player.online.QualityOption
import co.valmera.app.ui.common.player.online.SpeedOption
import co.valmera.app.ui.common.player.tracks.TrackSelectionUtils
import co.valmera.app.ui.common.utils.dialogs.InfoDialog
import co.valmera.app.ui.common.utils.formatTime
import co.valmera.app.ui.common.utils.isNonEmpty
import co.valmera.app.ui.common.utils.isTrue
import co.valmera.app.ui.common.utils.isValid
import co.valmera.app.ui.common.utils.toVisibility
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.AppUtils
import co.valmera.app.utils.ErrorLogger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class OnlineExoPlayerActivity : BaseActivity(),
    Player.Listener, OnlinePlayerView, View.OnTouchListener {
    /**
     * Rebuilt by loadContent, which releases the previous instance first; released again in
     * releaseAndFinish.
     */
    private var player: SimpleExoPlayer? = null
    /**
     * Created alongside each player; buildQualityOptions reads its mapped track info and
     * selectQuality writes overrides to it.
     */
    private var trackSelector: DefaultTrackSelector? = null
    private var playButton : ImageView? = null
    private var pauseButton : ImageView? = null
    private var rewindButton : ImageView? = null
    private var forwardButton : ImageView? = null
    private var qualityLayout : View? = null
    private var fullscreenLayout : View? = null
    private var speedLayout : View? = null
    private var backButton : View? = null
    private var titleView : TextView? = null
    private var speedView : TextView? = null
    private var fullscreenLabel : TextView? = null
    private var controllerView: PlayerControlView? = null
    private var leftTimeView: TextView? = null
    private var content: ContentBaseModel? = null
    /**
     * Read from the intent in setupPlayerViews. When true, seeking and the position views are
     * hidden, the remaining free time is shown and playback ends once the position reaches
     * samplingDuration.
     */
    private var samplingEnabled = false
    /**
     * Compared directly with the player position, so it is in milliseconds; a deep link supplies
     * it from its fifth path segment.
     */
    private var samplingDuration: Long = 0
    private var progressBar : DefaultTimeBar? = null
    /**
     * True only when the content has a videoMaxCount other than -1; a null count gives null ==
     * true, which is false. Enables the view-count report after five played seconds.
     */
    private var hasMaxCount = false
    /**
     * Same rule as hasMaxCount, applied to videoMaxDuration. Enables the restriction dialog and
     * makes reportVideoView send the watched time instead of -1.
     */
    private var hasMaxDuration = false
    /**
     * Seconds counted by the progress ticker while playing, scaled by playbackSpeed and truncated:
     * at 1.5x each tick adds (1 * 1.5).toInt() = 1, and at 2.25x it adds 2. Reset to 0 after each
     * view report.
     */
    private var watchedSeconds: Long = 0
    /**
     * Cancelled in releaseAndFinish. The harmful package scan runs in a child coroutine, so after
     * teardown its listener sees an inactive scope and shows no dialog.
     */
    private var scope = MainScope()
    private var positionView : View? = null
    private var durationView : View? = null
    private var isFullscreen = false
    /**
     * Cancelled on every player state change and recreated only when the state is READY.
     */
    private var countDownTimer: PositionTimer? = null
    /**
     * Starts from the intent extra, which defaults to true, and is turned off in sampling mode; it
     * decides whether the quality and speed menus are shown.
     */
    private var showDecoration = true
    /**
     * Kept in step by pausePlayback, resumePlayback and onIsPlayingChanged; the ticker counts time
     * and sends the count report only while it is true.
     */
    private var isPlaying = false
    /**
     * Set in onUserLeaveHint before the activity pauses, so onPause keeps playing in the
     * picture-in-picture window; onStop then reports the view.
     */
    private var inPictureInPicture  = false
    /**
     * Kept from the last response that carried an ip field, so later error events still include it
     * when a response lacks one.
     */
    private var clientIp: String? = null
    /**
     * Allowed watching time in milliseconds, taken from videoDurationAvailable (0 when absent) and
     * compared with watchedSeconds converted to milliseconds.
     */
    private var durationLimit: Long = 0
    private var presenter: OnlinePlayerPresenter<OnlinePlayerView>? = null

    /**
     * Method injection: attachPresenter calls the activity component's inject, which passes the
     * presenter here before onAttach binds the view.
     */
    @Inject
    fun injectPresenter(presenter: OnlinePlayerPresenter<OnlinePlayerView>) {
        this.presenter = presenter
    }

    /**
     * Runs for every blocked list delivered, including the one loadBlockedPackages reads from
     * preferences on each resume. The scan runs inside scope.launch, and the listener is given
     * that launched coroutine's own scope, so cancelling the activity scope silences it.
     */
    override fun onBlockedPackagesFetched(blockedPackages: ArrayList<String>) {
        super.onBlockedPackagesFetched(blockedPackages)
        scope.launch {
            AppUtils(this@OnlineExoPlayerActivity).findHarmfulPackages(blockedPackages, HarmfulPackageListener(this, this@OnlineExoPlayerActivity))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window out of screenshots and screen recordings and off non-secure
        // displays.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.exoplayer_activity)
        attachPresenter()
        // Must run before any extras are read, because it writes the decoded URL, name and
        // sampling values into the intent.
        parseDeepLink()
        showDecoration = intent?.getBooleanExtra(PARAM_SHOW_DECORATION, true) ?: true
        // Covers the player until the first READY state hides it in onPlayerStateChanged.
        findViewById<View>(R.id.blank_view).visibility = View.VISIBLE
        // Built once here and shown only by showRestrictionDialog, when the watched time uses up
        // the duration limit.
        restrictionDialog = InfoDialog.newInstance("",
            getString(R.string.ok),
            resources.getString(R.string.video_restriction_title),
            resources.getString(R.string.video_restriction_text))
        // Fills the speed list before showSpeedMenu, called from setupControls, builds its popup
        // from it.
        initSpeedOptions()
        applyImmersiveMode()
        // Returns before the player is built. onResume then sets pendingRestart, so loadContent
        // runs once the environment no longer counts as restricted.
        if (isRestrictedEnvironment()) {
            showRestrictedEnvironmentWarning()
            return
        }
        loadContent(intent)
    }

    private fun attachPresenter() {
        getActivityComponent().inject(this)
        presenter?.onAttach(this)
    }

    /**
     * Path layout expected for a VIEW link: segment 2 holds the Base64 video URL, segment 3 the
     * name and segment 4 a sample length. For example /a/b/<encoded>/Intro/30000 yields the
     * decoded URL, the name Intro and a 30000 ms sample with sampling on.
     */
    private fun parseDeepLink() {
        val intent = intent
        if (intent != null && Intent.ACTION_VIEW == intent.action) {
            try {
                val uri = intent.data
                // Fewer than three segments or a null URI give the load error. A bad Base64
                // segment or a duration that is not a number throws into the catch, which logs it
                // and does the same.
                uri?.pathSegments?.let { segments ->
                    if (segments.size > 2) {
                        val content = ContentBaseModel()
                        val data = Base64.decode(segments[2], 0)
                        content.url = String(data, Charset.forName("UTF-8"))
                        if (segments.size > 3) {
                            content.name = segments[3]
                        }
                        if (segments.size > 4) {
                            val duration = segments[4].toLong()
                            // A zero or negative duration leaves sampling off and the extras
                            // untouched.
                            if (duration > 0) {
                                intent.putExtra(PARAM_SAMPLING_DURATION, duration)
                                intent.putExtra(PARAM_SAMPLING_ENABLED, true)
                            }
                        }
                        intent.putExtra(PARAM_CONTENT, content)
                    } else {
                        showLoadErrorAndFinish()
                    }
                } ?: showLoadErrorAndFinish()
            } catch (e: Exception) {
                ErrorLogger.logException(e)
                showLoadErrorAndFinish()
            }
        }
    }

    /**
     * Also called from onNewIntent, and from onResume after a restricted start, so it must cope
     * with a player that already exists.
     */
    private fun loadContent(intent: Intent?) {
        content = intent?.getSerializableExtra(PARAM_CONTENT) as ContentBaseModel?

        // Build track selection factory based on ABR algorithm
        val trackSelectionFactory: ExoTrackSelection.Factory? = when (intent?.getStringExtra(EXTENSION_ABR_ALGORITHM)) {
            // A missing extra and the default value both pick adaptive selection; any unknown
            // value shows a toast and finishes without building a player.
            null, EXTENSION_ABR_ALGORITHM_DEFAULT -> AdaptiveTrackSelection.Factory()
            EXTENSION_ABR_ALGORITHM_RANDOM -> RandomTrackSelection.Factory()
            else -> {
                showToast(R.string.error_unrecognized_abr_algorithm)
                finish()
                return
            }
        }

        val preferExtensionDecoders = intent?.getBooleanExtra(PARAM_PREFER_EXTENSION_DECODERS, false) ?: false
        // Extension decoders are preferred only when the intent asks for them; the application
        // class builds the factory.
        val renderersFactory: RenderersFactory = (application as ValmeraApplication).buildRenderersFactory(preferExtensionDecoders)
        trackSelector = DefaultTrackSelector(this, trackSelectionFactory!!)

        // Initialize ExoPlayer, releasing the one a reload or a new intent replaces
        player?.release()
        player = SimpleExoPlayer.Builder(this, renderersFactory)
            .setTrackSelector(trackSelector!!)
            .build()

        // Plays as soon as it is prepared; pausePlayback and resumePlayback later toggle this
        // flag.
        player?.playWhenReady = true

        findViewById<PlayerView>(R.id.player_view).player = player

        // Hosted content asks the presenter for its URL, and onVideoUrlFetched hands a fetched URL
        // to startPlayback; other content plays its stored URL directly.
        if (content?.host.isTrue()) {
            presenter?.fetchVideoUrl(content?.url, content?.id?.toString())
        } else {
            startPlayback(content?.url)
        }
    }

    /**
     * A null URL shows a retry message and finishes instead of playing.
     */
    private fun startPlayback(url: String?) {
        url?.let {
            val dataSourceFactory = (application as ValmeraApplication).buildHttpDataSourceFactory()
            // Only a format extra equal to mp4, ignoring case, gets a progressive source; a
            // missing or different format is treated as HLS.
            val mediaSource: BaseMediaSource =
                if (intent?.getStringExtra(PARAM_FORMAT)?.equals("mp4", ignoreCase = true) == true
                ) {
                    ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(Uri.parse(it)))
                } else {
                    HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(Uri.parse(it)))
                }
            isFullscreen = false

            player?.setMediaSource(mediaSource)
            player?.prepare()
            // Resumes from the content's last saved position, or from 0 when there is none.
            player?.seekTo(content?.lastSeek ?: 0)
            // The views must be looked up before setupControls attaches listeners to them, and
            // startProgressTimer disposes any earlier ticker before starting a fresh one.
            setupPlayerViews()
            setupControls()
            startProgressTimer()
        } ?: run {
            showMessage(getString(R.string.error_please_try_again))
            finish()
        }
    }

    /**
     * Reads a JSON array of package names stored under packages in the blocked_packages
     * preferences; a parse failure is logged to Crashlytics and the scan is skipped.
     */
    private fun loadBlockedPackages() {
        val pref = getSharedPreferences("blocked_packages", MODE_PRIVATE)
        val packageList = pref?.getString("packages", null)
        if (packageList.isNonEmpty()) {
            try {
                val listPackages = object : TypeToken<ArrayList<String>>() {}.type
                val list: ArrayList<String> = Gson().fromJson(packageList, listPackages)
                onBlockedPackagesFetched(list)
            }catch (e:Exception){
                FirebaseCrashlytics.getInstance().log(e.message?:"Exception while parsing blocked packages in ExoPlayerActivity:184")
            }
        }
    }

    private fun showLoadErrorAndFinish() {
        showToast(R.string.error_loading)
        finish()
    }

    /**
     * Sampling settings are read here from the current intent, so a new intent loaded through
     * onNewIntent refreshes them.
     */
    private fun setupPlayerViews() {
        samplingEnabled = intent?.getBooleanExtra(PARAM_SAMPLING_ENABLED, false) ?: false
        samplingDuration = intent?.getLongExtra(PARAM_SAMPLING_DURATION, 0) ?: 0
        controllerView = findViewById<PlayerView>(R.id.player_view).findViewById(R.id.exo_controller)
        playButton = controllerView?.findViewById<ImageButton>(R.id.exo_play)
        pauseButton = controllerView?.findViewById<ImageButton>(R.id.exo_pause)
        rewindButton = controllerView?.findViewById<ImageView>(R.id.exo_rew)
        forwardButton = controllerView?.findViewById<ImageView>(R.id.exo_ffwd)
        fullscreenLayout = controllerView?.findViewById<LinearLayout>(R.id.ll_fullscreen)
        progressBar = controllerView?.findViewById<DefaultTimeBar>(R.id.exo_progress)
        backButton = controllerView?.findViewById<ImageView>(R.id.iv_back)
        qualityLayout = controllerView?.findViewById<LinearLayout>(R.id.ll_quality)
        speedLayout = controllerView?.findViewById<LinearLayout>(R.id.ll_speed)
        titleView = controllerView?.findViewById<TextView>(R.id.tv_video_title)
        leftTimeView = controllerView?.findViewById<TextView>(R.id.tv_left_time)
        fullscreenLabel = controllerView?.findViewById<TextView>(R.id.tv_fullscreen_state)
        speedView = controllerView?.findViewById<TextView>(R.id.tv_speed)
        positionView = controllerView?.findViewById<TextView>(R.id.exo_position)
        durationView = controllerView?.findViewById<TextView>(R.id.exo_duration)

        // Sampling always hides the quality and speed menus, whatever the extra said.
        showDecoration = showDecoration && !samplingEnabled
        titleView?.text = content?.name
        speedView?.text = getString(R.string.speed, "1X")
        leftTimeView?.visibility = samplingEnabled.toVisibility()
        if (samplingEnabled) {
            // Alpha 0 makes the tinted rewind and forward icons fully transparent in sampling
            // mode.
            val color = ColorUtils.setAlphaComponent(Color.rgb(160, 160, 160), 0)
            rewindButton?.let {
                ImageViewCompat.setImageTintList(it, ColorStateList.valueOf(color))
                it.setOnClickListener { view ->
                    onRewindClick(view)
                }
            }
            forwardButton?.let {
                ImageViewCompat.setImageTintList(it, ColorStateList.valueOf(color))
                it.setOnClickListener { view ->
                    onForwardClick(view)
                }
            }
        }
        // Position, duration and the seek bar are hidden while sampling, so the viewer sees only
        // the remaining free time.
        positionView?.visibility = (!samplingEnabled).toVisibility()
        durationView?.visibility = (!samplingEnabled).toVisibility()
        progressBar?.visibility = (!samplingEnabled).toVisibility()
        findViewById<TextView>(R.id.tv_1)?.visibility = (!samplingEnabled).toVisibility()
        qualityLayout?.visibility = showDecoration.toVisibility()
        speedLayout?.visibility = showDecoration.toVisibility()
        // Each controller visibility change sets the seek bar's enabled state again, disabling it
        // while sampling.
        findViewById<PlayerView>(R.id.player_view).setControllerVisibilityListener {
            progressBar?.isEnabled = !samplingEnabled
        }
        findViewById<PlayerView>(R.id.player_view).useController = true
    }

    override fun onVideoUrlFetched(url: String?) {
        startPlayback(url)
    }


    /**
     * Called on each PositionTimer tick. For a 30000 ms sample at position 12000 it shows
     * formatTime(18000); once the position reaches 30000 it tears the player down and finishes.
     */
    private fun updateFreeTime(position: Long) {
        if (AppConstants.PLAYER_POSITION_UNKNOWN != null && position == AppConstants.PLAYER_POSITION_UNKNOWN) return
        if (samplingEnabled) {
            progressBar?.isEnabled = false
            leftTimeView?.text = getString(R.string.free_time, formatTime(samplingDuration - position))
            if (position >= samplingDuration) {
                releaseAndFinish()
            }
        }
    }

    /**
     * setIntent is needed because setupPlayerViews and startPlayback read the activity's intent
     * rather than this parameter.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        loadContent(intent)
    }

    /**
     * In picture-in-picture, onPause leaves playback running, so stopping is where the video
     * pauses and its view is reported.
     */
    override fun onStop() {
        super.onStop()
        pausePlayback()
        if (inPictureInPicture) {
            reportVideoView()
        }
    }

    override fun onPause() {
        super.onPause()
        if (!inPictureInPicture) {
            pausePlayback()
        }
    }

    /**
     * Runs on every return to the foreground. An extra display while screen casting is restricted,
     * or a restricted environment, pauses playback behind a warning; otherwise both warnings are
     * hidden and playback resumes.
     */
    override fun onResume() {
        super.onResume()
        val manager = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val details = presenter?.getOrganizationDetails()
        val restrictScreenCast = details?.restrictScreenCast
        if (manager.displays.size > 1 && restrictScreenCast.isTrue()) {
            pausePlayback()
            showScreenCastWarning()
        } else if (isRestrictedEnvironment()) {
            // Marks that the player must be rebuilt, since onCreate may have returned before
            // loadContent.
            pendingRestart = true
            pausePlayback()
            showRestrictedEnvironmentWarning()
        } else {
            hideRestrictedEnvironmentWarning()
            hideScreenCastWarning()
            if (pendingRestart) {
                pendingRestart = false
                // Rebuilds the player once the restriction has cleared; playback then resumes
                // below.
                loadContent(intent)
            }
            resumePlayback()
        }
        // Blocked packages are checked on every resume, whichever branch ran above, both through
        // the presenter and from the list stored in preferences.
        presenter?.fetchBlockedPackages()
        loadBlockedPackages()
    }

    /**
     * The revolving text view runs only while playback is meant to play.
     */
    private fun resumePlayback() {
        findViewById<RevolveTextView>(R.id.rotationView).startRevolving()
        player?.playWhenReady = true
        isPlaying = true
    }

    /**
     * Internal so that HarmfulPackageListener can pause playback before its warning dialog.
     */
    internal fun pausePlayback() {
        findViewById<RevolveTextView>(R.id.rotationView).stopRevolving()
        player?.playWhenReady = false
        isPlaying = false
    }

    override fun onDestroy() {
        releaseAndFinish()
        super.onDestroy()
    }

    /**
     * Does not call super; releaseAndFinish finishes the activity itself after setting the result.
     */
    override fun onBackPressed() {
        releaseAndFinish()
    }

    /**
     * Reached from a back press, the back button, onDestroy, the restriction dialog's positive
     * button, an HTTP source error and the end of a sample. The view is reported before the player
     * is released because reportVideoView reads its current position; the result tells the caller
     * which sampling settings were used.
     */
    internal fun releaseAndFinish() {
        pausePlayback()
        reportVideoView()
        progressSubscription?.dispose()
        countDownTimer?.cancel()
        player?.release()
        this.scope.cancel()
        val data = Intent()
        data.putExtra(PARAM_SAMPLING_DURATION, samplingDuration)
        data.putExtra(PARAM_SAMPLING_ENABLED, samplingEnabled)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Registers this activity for player callbacks. The speed menu can be built now from the fixed
     * list, but the quality menu waits for the first READY state, when the tracks are known.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupControls() {
        player?.addListener(this)

        findViewById<PlayerView>(R.id.player_view).visibility = View.VISIBLE
        findViewById<PlayerView>(R.id.player_view).setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)

        showSpeedMenu()

        qualityLayout?.setOnClickListener { view: View -> onQualityClick(view) }
        speedLayout?.setOnClickListener { view: View -> onSpeedClick(view) }
        fullscreenLayout?.setOnClickListener { view: View -> onFullscreenClick(view) }
        backButton?.setOnClickListener { view: View -> onBackClick(view) }
        // Rewind and forward go through onTouch, which calls performClick on release, instead of
        // taking clicks directly.
        rewindButton?.setOnTouchListener(this)
        forwardButton?.setOnTouchListener(this)
    }

    /**
     * Shows the speed popup at the bottom of the window that holds the seek bar and hides the
     * controller.
     */
    private fun onSpeedClick(view: View) {
        speedPopup?.showAtLocation(controllerView?.findViewById<DefaultTimeBar>(R.id.exo_progress), Gravity.BOTTOM, 0, 0)
        controllerView?.hide()
    }

    private fun onQualityClick(view: View) {
        qualityPopup?.showAtLocation(controllerView?.findViewById<DefaultTimeBar>(R.id.exo_progress), Gravity.BOTTOM, 0, 0)
        controllerView?.hide()
    }

    private fun onForwardClick(view: View) {
    }

    private fun onRewindClick(view: View) {
    }

    private fun onFullscreenClick(view: View) {
        setFullscreen(!isFullscreen)
    }

    private fun onBackClick(view: View) {
        releaseAndFinish()
    }

    /**
     * Landscape means fullscreen and portrait means windowed. setFullscreen locks the orientation,
     * so when the system auto-rotate setting is 1 the request is reset to unspecified and the
     * sensor can turn the screen again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        val newOrientation = newConfig.orientation
        val isNowFullscreen = newOrientation == Configuration.ORIENTATION_LANDSCAPE
        isFullscreen = isNowFullscreen
        setFullscreen(isNowFullscreen)
        if (Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Both branches give the player view MATCH_PARENT in both directions; they differ only in the
     * action bar, window flags, icon, label and locked orientation.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private fun setFullscreen(nowFullscreen: Boolean) {
        isFullscreen = nowFullscreen
        val fullscreenButton = controllerView?.findViewById<ImageView>(R.id.iv_fullscreen)
        if (isFullscreen) {
            fullscreenButton?.setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.exo_controls_fullscreen_exit))
            val params = ConstraintLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            supportActionBar?.hide()
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            findViewById<PlayerView>(R.id.player_view).layoutParams = params
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            fullscreenLabel?.text = getString(R.string.exit_fullscreen)
        } else {
            fullscreenButton?.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.exo_controls_fullscreen_enter
                )
            )
            val params = ConstraintLayout.LayoutParams(
                MATCH_PARENT, MATCH_PARENT
            )

            window.setFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
            )
            supportActionBar?.show()
            findViewById<PlayerView>(R.id.player_view).layoutParams = params
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            fullscreenLabel?.text = getString(R.string.fullscreen)
        }
    }

    /**
     * Index 1, 1X NORMAL, is the starting selection; showSpeedMenu clicks it when the menu is
     * built, so normal speed is applied.
     */
    private fun initSpeedOptions() {
        speedOptions =  ArrayList()
        speedOptions.add(SpeedOption(0.5f, "0.5X"))
        speedOptions.add(SpeedOption(1f, "1X NORMAL"))
        speedOptions.add(SpeedOption(1.25f, "1.25X"))
        speedOptions.add(SpeedOption(1.5f, "1.5X"))
        speedOptions.add(SpeedOption(2f, "2X"))
        speedOptions.add(SpeedOption(2.25f, "2.25X"))
        speedOptions.add(SpeedOption(2.5f, "2.5X"))
        selectedSpeed = speedOptions.getOrNull(1)
    }

    /**
     * The controller is disabled while in picture-in-picture and restored afterwards.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        inPictureInPicture = isInPictureInPictureMode
        findViewById<PlayerView>(R.id.player_view).useController = !isInPictureInPictureMode
    }

    /**
     * Sticky immersive mode hides the status and navigation bars and lets them reappear briefly on
     * a swipe, while the stable layout flags keep the content from resizing.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun hideSystemUi() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LOW_PROFILE)
    }

    /**
     * Reapplied on regaining focus because dialogs and other windows can bring the system bars
     * back.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            applyImmersiveMode()
        }
    }

    /**
     * Called as the user leaves, before onPause. Picture-in-picture needs API 26, the system
     * feature and the presenter's approval, and the 2:1 ratio is passed as width to height.
     * Setting inPictureInPicture first keeps onPause from pausing.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        presenter?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) && it.isPictureInPictureEnabled()) {
                val params: PictureInPictureParams = PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(2,1))
                    .build()
                inPictureInPicture = true
                enterPictureInPictureMode(params)
            }
        }
    }

    /**
     * Below KitKat only the fullscreen flag is available.
     */
    private fun applyImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            hideSystemUi()
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    /**
     * An HTTP failure while loading the source shows a retry message and leaves through
     * onBackPressed. Every error is still logged through the presenter with its type, URL, content
     * id and messages.
     */
    override fun onPlayerError(error: ExoPlaybackException) {
        val params = HashMap<String, Any>()

        if (error.type == ExoPlaybackException.TYPE_SOURCE) {
            val mediaError: IOException = error.sourceException
            if (mediaError is HttpDataSource.HttpDataSourceException) {
                showMessage(getString(R.string.error_please_try_again))
                onBackPressed()
            }
        }
        params["error_type"] = error.type
        content?.url?.let {
            params["video_url"] = it
        }
        content?.let {
            params["content_id"] = it.id
        }
        error.localizedMessage?.let {
            params["error_localized_message"] = it
        }
        error.message?.let {
            params["error_message"] = it
        }
        presenter?.logPlayerError(params)
        // Other errors are retried by preparing the player again, unless the activity is already
        // finishing.
        if (!isFinishing) player?.prepare()
    }

    /**
     * Every state change cancels the position timer; READY starts a new one covering the rest of
     * the video.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        countDownTimer?.cancel()
        if (playbackState == Player.STATE_READY) {
            // Tracks are first known on READY, so the quality list, its menu and the removal of
            // the blank cover happen here once.
            if (firstReady) {
                firstReady = false
                trackSelector?.let {
                    buildQualityOptions(it)
                }
                showQualityMenu()
                findViewById<View>(R.id.blank_view).visibility = View.GONE
            }
            player?.let {
                countDownTimer = PositionTimer(it.currentPosition, it.duration)
            }

            // The watermark image is reloaded with Glide on each READY whenever a watermark URL is
            // set.
            if (content?.watermarkUrl.isNonEmpty()) {
                findViewById<AppCompatImageView>(R.id.iv_exo_watermark).visibility = View.VISIBLE

                Glide.with(this).load(content?.watermarkUrl).into(findViewById<AppCompatImageView>(R.id.iv_exo_watermark))
            }
        }
        if (samplingEnabled) {
            progressBar?.isEnabled = false
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        this.isPlaying = isPlaying
    }

    /**
     * Counts down the time left in the video, ticking every 200 ms and starting itself on
     * creation. At position 10000 of a 60000 ms video it runs for 50000 ms, about 250 ticks, each
     * passing the live position to updateFreeTime.
     */
    inner class PositionTimer(start: Long, end: Long): CountDownTimer(end - start, 200) {
        init {
            start()
        }

        override fun onTick(millisUntilFinished: Long) {
            updateFreeTime(player?.currentPosition ?: AppConstants.PLAYER_POSITION_UNKNOWN)
        }

        override fun onFinish() {
        }
    }

    /**
     * Starts a tick every second on the main thread, starting over on each call. seconds counts
     * played ticks up to 6: on the fifth played tick it equals 5 and a count is reported once,
     * after which it stays at 6.
     */
    private fun startProgressTimer() {
        var seconds = 0
        hasMaxCount = content?.videoMaxCount?.let {
            content?.videoMaxCount != -1
        } == true
        hasMaxDuration = content?.videoMaxDuration?.let {
            content?.videoMaxDuration != -1L
        } == true
        durationLimit = content?.videoDurationAvailable ?: 0
        progressSubscription?.dispose()
        progressSubscription = Observable.timer(1, TimeUnit.SECONDS)
            .repeat()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()
            ).subscribe { i: Long? ->
                if (isRestrictedEnvironment()) {
                    // A restricted environment pauses playback on the tick, which also stops the
                    // counting below.
                    pausePlayback()
                }
                if (isPlaying) {
                    watchedSeconds += (1 * playbackSpeed).toInt()
                    if (seconds <= 5) {
                        seconds++
                    }
                }
                // With a 120000 ms limit the dialog appears once 120 seconds have been counted; a
                // limit of 0 shows it on the first tick.
                if (hasMaxDuration && (durationLimit - TimeUnit.SECONDS.toMillis(watchedSeconds)) <= 0) {
                    showRestrictionDialog()
                }
                if (isPlaying && seconds == 5 && hasMaxCount) {
                    reportVideoCount()
                }
            }
    }

    /**
     * Stops both timers so the limit check cannot fire again; the visibility check keeps the
     * dialog from being shown twice.
     */
    private fun showRestrictionDialog() {
        pausePlayback()
        progressSubscription?.dispose()
        countDownTimer?.cancel()
        restrictionDialog?.let {
            if (!it.isVisible) {
                it.setListener(RestrictionDialogListener(it, this))
                it.show(supportFragmentManager, InfoDialog.TAG)
            }
        }
    }

    /**
     * Sends nothing unless both the course id and the content id are valid. The elapsed position
     * falls back to 0 when the player reports an unknown position.
     */
    private fun reportVideoCount() {
        val courseId = content?.courseId ?: AppConstants.IdState.INVALID.value
        val contentId = content?.id ?: AppConstants.IdState.INVALID.value
        if (courseId.isValid() && contentId.isValid()) {
            val useMax = (player?.currentPosition) == AppConstants.PLAYER_POSITION_UNKNOWN
            val timeElapsed: Long = if (useMax) 0 else (player?.currentPosition ?: 0)
            presenter?.updateVideoProgress(contentId.toString(), -1, 1, timeElapsed, 1)
            presenter?.postSubscriberData(SubscriberData(courseId, contentId, content?.type ?: -1,
                AppConstants.VideoEventType.COUNT.value, content?.sourceType))
        }
    }

    /**
     * Sends the watched time in milliseconds only when a duration limit applies, and -1 otherwise;
     * for example, 42 counted seconds become 42000. Resetting watchedSeconds keeps the next report
     * from repeating that time.
     */
    private fun reportVideoView() {
        val courseId = content?.courseId ?: AppConstants.IdState.INVALID.value
        val contentId = content?.id ?: AppConstants.IdState.INVALID.value
        if (courseId.isValid() && contentId.isValid()) {
            val useMax = player?.currentPosition == AppConstants.PLAYER_POSITION_UNKNOWN
            val timeElapsed: Long = if (useMax) 0 else player?.currentPosition ?: 0
            presenter?.updateVideoProgress(contentId.toString(), if (hasMaxDuration) TimeUnit.SECONDS.toMillis(watchedSeconds) else -1, -1, timeElapsed, 2)
            presenter?.postSubscriberData(SubscriberData(content?.courseId!!, content?.id!!, content?.type ?: -1,
                AppConstants.VideoEventType.VIEW.value, content?.sourceType, TimeUnit.SECONDS.toMillis(watchedSeconds), timeElapsed, !hasMaxDuration))
            watchedSeconds = 0
        }
    }

    /**
     * Shown only when there is more than one quality and decorations are on. Each item's id is
     * initialId plus its position, and the listener is given the same initialId and an index
     * lookup into qualityOptions.
     */
    private fun showQualityMenu() {
        qualityLayout?.visibility = (qualityOptions.size > 1 && showDecoration).toVisibility()
        if (qualityLayout == null || !showDecoration) return
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.horizontal_popup_menu, null)
        qualityPopup = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        qualityPopup!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // randomMenuId gives a value from 7 to 106, so the items use ids from there up to that
        // value plus the option count minus one.
        val initialId = randomMenuId()
        val clickListener = PopupMenuClickListener<QualityOption>(
            { index: Int -> qualityOptions.getOrNull(index) },
            { opt: QualityOption -> selectQuality(opt) }, initialId, qualityPopup
        )

        view.findViewById<LinearLayout>(R.id.menu_container)?.removeAllViews()

        var selectedView: View? = null

        var index = 0
        for (option in qualityOptions) {
            val item = inflater.inflate(R.layout.menu_item_simple_tv, view.findViewById<LinearLayout>(R.id.menu_container), false)
            item.id = initialId + index++
            (item as? TextView)?.text = option.label
            item.setOnClickListener(clickListener)
            view.findViewById<LinearLayout>(R.id.menu_container)?.addView(item)

            if (option == selectedQuality) selectedView = item
        }
        // Re-apply the previously selected quality, if any
        selectedView?.performClick()
    }

    /**
     * Built from the fixed speed list; returns early when the layout has no speed control.
     */
    private fun showSpeedMenu() {
        if (speedLayout == null) return
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.horizontal_popup_menu, null)
        speedPopup = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        speedPopup?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val initialId = randomMenuId()
        val clickListener = PopupMenuClickListener<SpeedOption>(
            { index: Int -> speedOptions.getOrNull(index) },
            { opt: SpeedOption -> selectSpeed(opt) }, initialId, speedPopup
        )

        view.findViewById<LinearLayout>(R.id.menu_container)?.removeAllViews()

        var selectedView: View? = null

        var index = 0
        for (option in speedOptions) {
            val id = index++
            val item = inflater.inflate(R.layout.menu_item_simple_tv, view.findViewById<LinearLayout>(R.id.menu_container), false)
            item.id = initialId + id
            (item as? TextView)?.text = option.label
            item.setOnClickListener(clickListener)
            view.findViewById<LinearLayout>(R.id.menu_container)?.addView(item)

            // Matches the current selection, which is 1X NORMAL after initSpeedOptions.
            if (option == selectedSpeed) selectedView = item
        }
        // Re-apply the previously selected speed
        selectedView?.performClick()
    }

    /**
     * A null override clears any forced track for that renderer, so adaptive selection resumes;
     * otherwise the chosen group and track are forced. Nothing is applied until the selector has
     * mapped track info.
     */
    private fun selectQuality(option: QualityOption?) {
        if (option == null) return
        val selector = trackSelector
        val parameters = selector?.parameters
        val builder = parameters?.buildUpon()
        val mappedTrackInfo = trackSelector?.currentMappedTrackInfo
        selectedQualityName = option.label
        builder?.clearSelectionOverrides(option.rendererIndex)
            ?.setRendererDisabled(option.rendererIndex, false)
        if (mappedTrackInfo != null) {
            val trackGroups: TrackGroupArray? = mappedTrackInfo.getTrackGroups(option.rendererIndex)
            if (trackGroups != null) {
                builder?.setSelectionOverride(option.rendererIndex, trackGroups, option.selectionOverride)
                val selectionOverride = option.selectionOverride
                if (selectionOverride == null) {
                    trackSelector?.buildUponParameters()?.clearSelectionOverride(option.rendererIndex, trackGroups)?.let { trackSelector?.setParameters(it) }
                } else {
                    trackSelector
                        ?.buildUponParameters()
                        ?.setSelectionOverride(option.rendererIndex, trackGroups, selectionOverride)?.let {
                            trackSelector?.setParameters(it)
                        }
                }
            }
        }
        selectedQuality = option
    }

    /**
     * Speeds below 1 still count as 1 in watchedSeconds: picking 0.5X sets playbackSpeed to 1. The
     * label's first word is shown, so 1X NORMAL displays as 1X.
     */
    private fun selectSpeed(option: SpeedOption?) {
        if (option == null) return
        val param = if (option.speed == null) null else PlaybackParameters(option.speed!!.toFloat())
        player?.setPlaybackParameters(param!!)
        playbackSpeed = option.speed ?: 1f
        if (playbackSpeed <= 1f) {
            playbackSpeed = 1f
        }
        speedView?.let {
            it.text = getString(R.string.speed, option.label?.split(" ")?.getOrNull(0))
        }
        selectedSpeed = option
    }

    /**
     * Adds one option per video track the device handles, labelled width x height, such as 1280 x
     * 720, with an override that points at its group and track index. Other renderer types add
     * nothing.
     */
    private fun buildQualityOptions(selector: DefaultTrackSelector) {
        qualityOptions.clear()
        val mappedTrackInfo = selector.currentMappedTrackInfo ?: return
        val rendererCount = mappedTrackInfo.rendererCount
        for (rendererIndex in 0 until rendererCount) {
            if (!TrackSelectionUtils.hasContent(mappedTrackInfo)) continue
            val rendererType = mappedTrackInfo.getRendererType(rendererIndex)
            val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
            var groupIndex = 0
            if (rendererType == C.TRACK_TYPE_VIDEO) {
                while (groupIndex < trackGroups.length) {
                    var trackIndex = 0
                    while (trackIndex < trackGroups[groupIndex].length) {
                        if (mappedTrackInfo.getTrackSupport(
                                rendererIndex,
                                groupIndex,
                                trackIndex
                            ) == C.FORMAT_HANDLED
                        ) {
                            val resolution = trackGroups[groupIndex].getFormat(trackIndex).width.toString() + " x " +
                                    trackGroups[groupIndex].getFormat(trackIndex).height
                            val override = DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex)
                            qualityOptions.add(QualityOption(resolution, rendererIndex, override, rendererType))
                        }
                        trackIndex++
                    }
                    groupIndex++
                }
            }
        }
    }

    /**
     * In sampling mode touches are not consumed, so the buttons' click listeners handle them.
     * Otherwise a press is remembered per view id, and a release on the same view plays the tap
     * feedback and performs the click.
     */
    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        if (samplingEnabled) return false

        when (motionEvent!!.action) {
            MotionEvent.ACTION_DOWN -> {
                view?.let {
                    touchStates[it.id] = true
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (view != null && touchStates[view.id] == true) {
                    touchStates[view.id] = false
                    animateTapFeedback(view)
                    view.performClick()
                    return true
                }
            }
        }
        return false
    }

    /**
     * Fades the increment or decrement label in and out over 1500 ms through alpha 0, 0.3, 0.7, 1,
     * 1, 0.7, 0.3, 0. Forward animates only before the end of the video and rewind only after
     * position 0.
     */
    private fun animateTapFeedback(view: View) {
        val valueAnimator: ValueAnimator = ValueAnimator()
        valueAnimator.setFloatValues(0.0f, 0.3f, 0.7f, 1.0f, 1.0f, 0.7f, 0.3f, 0.0f)
        valueAnimator.setDuration(1500)
        val forward = forwardButton
        val rewind = rewindButton
        if (forward != null && view.id == forward.id) {
            if ((player?.currentPosition ?: Long.MAX_VALUE) < (player?.duration ?: Long.MIN_VALUE)) {
                forwardButton?.setImageResource(R.drawable.ic_fforward_blank)
                forwardButton?.let {
                    it.startAnimation(
                        createRotateAnimation(
                            it, R.drawable.ic_fforward,
                            toDegrees = 45.0f
                        )
                    )
                }
                valueAnimator.addUpdateListener { animator: ValueAnimator ->
                    controllerView?.findViewById<TextView>(R.id.tv_incr_val)?.let {
                        it.alpha = (animator.animatedValue as? Float) ?: 0.0f
                    }
                }
                valueAnimator.start()
            }
        } else if (rewind != null && view.id == rewind.id) {
            if ((player?.currentPosition ?: Long.MAX_VALUE) > 0L) {
                rewindButton?.setImageResource(R.drawable.ic_rewind_blank)
                rewindButton?.let {
                    it.startAnimation(
                        createRotateAnimation(
                            it, R.drawable.ic_rewind,
                            toDegrees = -45.0f
                        )
                    )
                }
                valueAnimator.addUpdateListener { animator: ValueAnimator ->
                    controllerView?.findViewById<TextView>(R.id.tv_dcr_val)?.let {
                        it.alpha = (animator.animatedValue as? Float) ?: 0.0f
                    }
                }
                valueAnimator.start()
            }
        }
    }

    /**
     * Rotates the icon about its centre and holds the end angle. When that ends, the real icon is
     * restored and a reverse rotation starts after startOffset. With the defaults the forward turn
     * takes 200 ms and the reverse waits 100 ms.
     */
    private fun createRotateAnimation(
        imageView: ImageView,
        drawableId: Int,
        duration: Long = 200,
        startOffset: Long = 100,
        fromDegrees: Float = 0.0f,
        toDegrees: Float
    ): Animation {
        val animation = RotateAnimation(
            fromDegrees, toDegrees,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
        )
        animation.duration = duration
        animation.fillAfter = true
        animation.interpolator = AccelerateInterpolator()
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // Restore the icon and rotate back to the start angle
                val reverse = RotateAnimation(
                    toDegrees, fromDegrees,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
                )
                reverse.startOffset = startOffset
                reverse.fillAfter = true
                imageView.setImageResource(drawableId)
                imageView.startAnimation(reverse)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        return animation
    }

    /**
     * Adds the cached client IP, the device brand, model and SDK level and the device id to the
     * error parameters, then sends them as a video_exo_player_error event; failures are only
     * logged.
     */
    override fun onIpAddressFetched(response: JsonObject?, param: HashMap<String, Any>) {
        if (response != null && response.has("ip")) {
            clientIp = response.get("ip").asString
        }
        try {
            clientIp?.let {
                param["ip_address"] = it
            }
            param["device_details"] = "${Build.BRAND}_${Build.MODEL}_SDK-${Build.VERSION.SDK_INT}"
            param["device_id"] = ValmeraApplication.getDeviceId()
            AnalyticsEvents.trackEvent("video_exo_player_error", param, this)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    private fun randomMenuId(): Int {
        return 7 + (Math.random() * 100).toInt()
    }

    /**
     * Extra keys shared by the intent factories, the deep link parser and setupPlayerViews.
     */
    companion object {
        private const val PARAM_CONTENT = "PARAM_CONTENT"
        private const val PARAM_VIDEO_TYPE = "PARAM_VIDEO_TYPE"
        private const val PARAM_SHOW_DECORATION = "PARAM_SHOW_DECORATION"
        private const val PARAM_FORMAT = "PARAM_FORMAT"
        private const val PARAM_SAMPLING_ENABLED = "PARAM_SAMPLING_ENABLED"
        private const val PARAM_SAMPLING_DURATION = "PARAM_SAMPLING_DURATION"

        /**
         * The format extra is added only when it is non-empty, so playback otherwise defaults to
         * HLS.
         */
        fun createIntent(
            context: Context,
            content: ContentBaseModel,
            videoType: Int? = -1,
            format: String? = null,
            showDecoration: Boolean = true
        ): Intent {
            return Intent(context, OnlineExoPlayerActivity::class.java)
                .putExtra(PARAM_CONTENT, content)
                .putExtra(PARAM_VIDEO_TYPE, videoType)
                .putExtra(PARAM_SHOW_DECORATION, showDecoration)
                .apply {
                    if (format.isNonEmpty()) {
                        putExtra(PARAM_FORMAT, format)
                    }
                }
        }

        /**
         * Carries no format or decoration extra, so sampled content plays as HLS, and sampling
         * mode turns decorations off.
         */
        fun createSamplingIntent(
            context: Context,
            content: ContentBaseModel,
            videoType: Int?,
            enableSampling: Boolean,
            samplingDuration: Long
        ): Intent {
            return Intent(context, OnlineExoPlayerActivity::class.java)
                .putExtra(PARAM_CONTENT, content)
                .putExtra(PARAM_VIDEO_TYPE, videoType)
                .putExtra(PARAM_SAMPLING_ENABLED, enableSampling)
                .putExtra(PARAM_SAMPLING_DURATION, samplingDuration)
        }

        /**
         * Read by loadContent; neither factory sets them, so launches through the factories use
         * adaptive selection.
         */
        private const val EXTENSION_ABR_ALGORITHM = "abr_algorithm"
        private const val EXTENSION_ABR_ALGORITHM_DEFAULT = "default"
        private const val EXTENSION_ABR_ALGORITHM_RANDOM = "random"
        private const val PARAM_PREFER_EXTENSION_DECODERS = "prefer_extension_decoders"
    }

    /**
     * The one-second ticker from startProgressTimer; disposed on restart, when the restriction
     * dialog opens and in teardown.
     */
    private var progressSubscription: Disposable? = null
    /**
     * Maps a view id to whether a press on it is still waiting for its release.
     */
    private var touchStates: MutableMap<Int, Boolean> = mutableMapOf()
    private var restrictionDialog: InfoDialog? = null
    /**
     * Cleared on the first READY state; nothing here sets it back.
     */
    private var firstReady = true
    private var qualityPopup: PopupWindow? = null
    private var speedPopup: PopupWindow? = null
    /**
     * Kept at 1 or more by selectSpeed.
     */
    private var playbackSpeed: Float = 1f
    private var speedOptions: ArrayList<SpeedOption> = ArrayList()
    private var qualityOptions: ArrayList<QualityOption> = ArrayList()
    /**
     * Re-applied through performClick when its menu is rebuilt.
     */
    private var selectedQuality: QualityOption? = null
    private var selectedSpeed: SpeedOption? = null
    private var selectedQualityName: String? = null
    /**
     * Set while a restricted environment blocks playback; onResume clears it and reloads the
     * content once the restriction lifts.
     */
    private var pendingRestart = false
}
