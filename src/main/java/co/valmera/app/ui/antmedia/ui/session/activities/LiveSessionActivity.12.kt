package co.valmera.app.ui.antmedia.ui.session.activities

import android.annotation.SuppressLint
import android.app.Dialog
import android.media.projection.MediaProjectionManager
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import c.b.a.c_2
import co.valmera.app.data.DataManager
import co.valmera.app.databinding.LiveSessionBinding
import co.valmera.app.ui.antmedia.player.CustomTrackSelectionFactory
import co.valmera.app.ui.antmedia.ui.session.hms.HmsSdkHolder
import co.valmera.app.ui.antmedia.ui.session.quality.BitratePopupMenu
import co.valmera.app.ui.antmedia.ui.session.viewmodel.LiveSessionViewModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.extensions.gone
import co.valmera.app.utils.Logger
import co.valmera.app.utils.rx.SchedulerProvider
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsCollector
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.util.Clock
import com.google.android.material.snackbar.Snackbar
import k.a.e1
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.HMSUpdateListener
import javax.inject.Inject

class LiveSessionActivity : BaseActivity(), com.google.android.exoplayer2.Player.Listener, MediaSourceFactory,
        HMSUpdateListener, f.j.b_2 {

    companion object {

        private const val TAG = "@@LiveSessionActivity"
    }

    var bottomMenuTouched: Boolean = false
    var isAudioMuted: Boolean = false
    var isVideoMuted: Boolean = false
    var snackbar: Snackbar? = null
    var startTime: Long = 0L
    var endTime: Long = 0L

    var existingSessionId: String? = null

    var isMuted: Boolean = false
    var isHost = false
    var actionQueue: m.a.a.a? = null
    var ended: Boolean = false

    lateinit var trackSelector: DefaultTrackSelector
    var titleView: TextView? = null
    var countView: TextView? = null

    var bottomLayout: LinearLayout? = null
    var currentWindowIndex: Int = 0

    var bottomLayout2: LinearLayout? = null

    var lastPollTime: Long = 0L
    var cta1TextView: TextView? = null
    var cta2TextView: TextView? = null

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var disposables: i.e.a0.a

    @Inject
    lateinit var preferences: SchedulerProvider

    var bitrate: Int = 0
    var endTimeMillis: Long = 0L

    var analyticsTracker: c_2? = null

    var secondaryDialog: c_2? = null

    var fallbackAlertDialog: c_2? = null

    var dialog: Dialog? = null
    var mediaProjectionManager: MediaProjectionManager? = null

    var isHandRaised3: Boolean = false
    var isScreenSharing: Boolean = false
    var hmsVideoTrack: HMSVideoTrack? = null
    var isBackgrounded: Boolean = false
    var isHidden: Boolean = false


    var binding: LiveSessionBinding? = null
    lateinit var mLiveSessionViewModel: LiveSessionViewModel
    lateinit var simpleExoplayer: SimpleExoPlayer
    var isAudioMuted2: Boolean = false
    var isAudioOn = false
    var isFirstLoad: Boolean = false

    var sessionId: Int = -1
    var liveSessionId: Int = -1
    var delayMillis: Long = 7000
    var currentPage = 1


    var exoPlayerUrl: String = ""

    @SuppressLint("ClickableViewAccessibility")
    fun initExoPlayer() {
        Logger.d(TAG, "initExoPlayer: ")

        // Playback counts as not started until the first frame renders or the stream reaches
        // STATE_READY.
        mLiveSessionViewModel.setPlayerStarted(false)

        mLiveSessionViewModel.logEvent("i", "initExoPlayer", "called")
        binding?.surfaceView?.visibility = View.GONE
        binding?.playerView?.visibility = View.VISIBLE

        // The host view fills the frame and may crop or stretch; viewers keep the aspect ratio,
        // with height following the view width.
        if (isHost)
            binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
        else
            binding?.playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH

        val bandwidthMeter = DefaultBandwidthMeter.Builder(this).build()
        val trackSelectionFactory = CustomTrackSelectionFactory()
        trackSelector = DefaultTrackSelector(this, trackSelectionFactory)

        // Allocations are trimmed when the player resets, so buffer memory is returned between
        // sessions.
        val allocator = DefaultAllocator(true, 16)

        // The byte target is 3000 * 10000 = 30,000,000 bytes. Because time thresholds take
        // priority, the buffer keeps loading until its duration target is met even past that size.
        val loadControl: LoadControl = DefaultLoadControl.Builder()
                .setAllocator(allocator)
                .setTargetBufferBytes(3000 * 10000)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()

        // initExoPlayer is re-entered after a renderer error, so any earlier player is released
        // before being replaced; otherwise two players would keep their decoders and listeners
        // alive.
        if (this::simpleExoplayer.isInitialized) {
            Logger.e(TAG, "Exo Player was already init releasing it")
            simpleExoplayer.release()
        }

        simpleExoplayer = SimpleExoPlayer.Builder(this, DefaultRenderersFactory(this), trackSelector, this, loadControl, bandwidthMeter, AnalyticsCollector(Clock.DEFAULT)).build()
        simpleExoplayer.setSeekParameters(SeekParameters.EXACT)

        preparePlayer(exoPlayerUrl)

        binding?.playerView?.player = simpleExoplayer

        if (!isFirstLoad)
            isFirstLoad = true

        simpleExoplayer.playWhenReady = true
        // Resumes at the saved window index, using lastPollTime as the position in milliseconds;
        // on a fresh start both are 0.
        simpleExoplayer.seekTo(currentWindowIndex, lastPollTime)

        binding?.playerView?.videoSurfaceView?.setOnClickListener { onVideoSurfaceClick(this, it) }

        val gestureDetector = GestureDetector(baseContext, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent?): Boolean {
                Logger.d(TAG, "onDoubleTap: " + e?.action)
                mLiveSessionViewModel.logEvent("i", "onDoubleTap", " : " + e?.action)
                handleDoubleTap()
                setControlsVisible(true)
                return true
            }
        })
        // The gesture detector sees every touch so a double tap is caught; single taps go through
        // the click listener above.
        binding?.playerView?.videoSurfaceView?.setOnTouchListener { view, event -> onVideoSurfaceTouch(gestureDetector, view, event) }

        simpleExoplayer.addListener(object : com.google.android.exoplayer2.Player.Listener {

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // Callbacks that arrive after release are ignored, so a late state change cannot
                // prepare a released player.
                if (isPlayerReleased) return
                when (playbackState) {

                    com.google.android.exoplayer2.Player.STATE_IDLE -> {
                        Logger.d(TAG, "onPlayerStateChanged: STATE_IDLE: $playbackState")
                        mLiveSessionViewModel.logEvent("i", "onPlayerStateChanged", "STATE_IDLE called")
                        // An idle player is prepared again. The call is posted rather than made
                        // inside the listener, so it runs after this callback returns.
                        runDelayed({ simpleExoplayer.prepare() }, 0L)

                    }

                    com.google.android.exoplayer2.Player.STATE_BUFFERING -> {
                        Logger.d(TAG, "onPlayerStateChanged: STATE_BUFFERING: $playbackState")
                        mLiveSessionViewModel.logEvent("i", "onPlayerStateChanged", "STATE_BUFFERING called")
                        // While buffering, the screen-share state is set active; STATE_READY
                        // clears it again.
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
                        // The playback-started handling on READY runs only in tutor mode; other
                        // users get it from onRenderedFirstFrame.
                        if (getTutorMode()) {
                            CoroutineScope(e1.c()).launch {
                                onPlaybackStarted()
                            }
                        }

                    }
                }

            }

            override fun onPlayerError(error: ExoPlaybackException) {
                when (error.type) {

                    // Type 0 is a source error. The same URL is prepared again only when
                    // isLeavingFlag is set and the view model reports the stream live.
                    0 -> {
                        Logger.e(TAG, "onPlayerError: TYPE_SOURCE: ${error.sourceException.message}")
                        mLiveSessionViewModel.logEvent("e", "onPlayerError", "TYPE_SOURCE called" + error.sourceException.message)
                        if (isLeavingFlag && mLiveSessionViewModel.isStreamLive()) {
                            CoroutineScope(e1.c()).launch {
                                preparePlayer(exoPlayerUrl)
                            }
                        }
                        // Only retry while the HLS stream of the HMS room is still running
                        handlePlayerError(error, isLeavingFlag && HmsSdkHolder.getHmsSdk()?.getRoom()?.hlsStreamingState?.running == true)
                    }

                    // Type 1 is a renderer error. The whole player is rebuilt after 2 s, and the
                    // error is reported as retryable.
                    1 -> {
                        Logger.e(TAG, "onPlayerError: TYPE_RENDERER: ${error.rendererException.message}")
                        mLiveSessionViewModel.logEvent("e", "onPlayerError", "TYPE_RENDERER called" + error.rendererException.message)
                        runDelayed({ initExoPlayer() }, 2000L)
                        handlePlayerError(error, true)
                    }

                    // Type 2 is an unexpected error and type 3 a remote error; both are reported
                    // as retryable without rebuilding the player.
                    2 -> {
                        Logger.e(TAG, "onPlayerError: TYPE_UNEXPECTED: ${error.unexpectedException.message}")
                        mLiveSessionViewModel.logEvent("e", "onPlayerError", "TYPE_UNEXPECTED called" + error.unexpectedException.message)
                        handlePlayerError(error, true)
                    }

                    3 -> {
                        Logger.e(TAG, "onPlayerError: TYPE_REMOTE: ${error.message}")
                        mLiveSessionViewModel.logEvent("e", "onPlayerError", "TYPE_REMOTE called" + error.message)
                        handlePlayerError(error, true)
                    }
                }
            }

            // The first rendered frame hides the placeholder and CTA, and sets player state 1.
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

            override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
                Logger.d(TAG, "onVideoSizeChanged: width :$width height :$height")
                mLiveSessionViewModel.logEvent("i", "onVideoSizeChanged", "called")


                val map = HashMap<String, String>()
                map["Video resolution"] = " width :$width height :$height"

                // Once the quality icon is visible, later size changes do not rebuild the quality
                // menu.
                if (binding?.controls?.qualityIcon?.visibility == View.VISIBLE) return

                mLiveSessionViewModel.logEvent("i", "Video Size", " width :$width height :$height")


                // The selector must be handed to the view model and the height set before the
                // quality list is read, because the list is built from them.
                mLiveSessionViewModel.setTrackSelector(trackSelector)
                bitratePopupMenu = BitratePopupMenu(dataManager.getSelectedQuality(), { })
                mLiveSessionViewModel.setVideoHeight(height.toString())
                val list = mLiveSessionViewModel.getVideoQualities()
                bitratePopupMenu.setUp(this@LiveSessionActivity, trackSelector, list)

                // The icon is only shown when at least one quality exists. If none exists, the
                // menu is set up again on the next size change.
                if (mLiveSessionViewModel.getVideoQualities().size > 0) {
                    binding?.controls?.qualityIcon?.visibility = View.VISIBLE
                    binding?.controls?.qualityLabel?.visibility = View.VISIBLE
                }
            }

        })
        simpleExoplayer.addAnalyticsListener(object : AnalyticsListener {

            override fun onAudioSinkError(eventTime: AnalyticsListener.EventTime, audioSinkError: Exception) {
                super.onAudioSinkError(eventTime, audioSinkError)
                // The window count is only logged; the handling below does not depend on it.
                val currentIndex = eventTime.currentTimeline.windowCount
                currentIndex.let {
                    audioSinkError.printStackTrace()
                    Logger.e(TAG, "onAudioSinkError: $currentIndex ${Unit}")
                    handleAudioError(audioSinkError, false)
                    runOnUiThread {
                        // After an audio sink failure, playback moves to the next item at its
                        // default position. The move is posted to the UI thread.
                        skipToNextItem()
                    }
                }
            }

            private fun skipToNextItem() {
                simpleExoplayer.next()
                simpleExoplayer.seekToDefaultPosition()
            }

            // Audio codec errors are reported the same way as sink errors, but playback is not
            // skipped forward.
            override fun onAudioCodecError(eventTime: AnalyticsListener.EventTime, audioCodecError: Exception) {
                super.onAudioCodecError(eventTime, audioCodecError)
                Logger.e(TAG, "onAudioCodecError: ${audioCodecError.message}")
                handleAudioError(audioCodecError, false)
            }
        })
    }

}
