/*
 * Drives a custom control bar over a YouTube player view. It listens to the player for state,
 * duration and progress, and to the view for full-screen changes, and keeps the bar's text views
 * in step with them. Taps on the bar go to the player (play, pause, rate) or to the view (enter or
 * leave full screen). The labels and the screen orientation change in the player's and the view's
 * callbacks, not in the taps, except for the speed label. It works only once it is registered as a
 * listener of both the player and the view. shouldEnterFullScreen only knows orientations reported
 * through onOrientationChanged.
 */
package co.valmera.app.ui.tutor.batchdetails.resources.ytcustom

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.common.youtube.player.PlayerState
import co.valmera.app.ui.common.youtube.player.YouTubePlayer
import co.valmera.app.ui.common.youtube.player.listeners.AbstractYouTubePlayerListener
import co.valmera.app.ui.common.youtube.player.listeners.YouTubePlayerFullScreenListener
import co.valmera.app.ui.common.youtube.player.views.YouTubePlayerView

/**
 * Runs the custom controls over the YouTube player: play/pause, the time, the playback speed
 * (when [isSpeedControl]) and full screen, which turns the screen to landscape. It tells
 * [stateListener] whenever playing starts or stops.
 */
class FullscreenHelper(
    private val activity: Activity,
    controls: View,
    private val youTubePlayer: YouTubePlayer,
    private val playerView: YouTubePlayerView,
    private val stateListener: PlayerStateListener,
    isSpeedControl: Boolean
) : AbstractYouTubePlayerListener(), YouTubePlayerFullScreenListener {

    interface PlayerStateListener {
        fun onPlayingStateChanged(isPlaying: Boolean)
    }

    private val playPause: TextView = controls.findViewById(R.id.tvPlayPause)
    private val time: TextView = controls.findViewById(R.id.tvTime)
    private val speed: TextView = controls.findViewById(R.id.tvSpeed)
    private val fullScreen: TextView = controls.findViewById(R.id.tvFullScreen)
    /**
     * The last playing state told to stateListener. It starts false, so the first PLAYING state is
     * reported.
     */
    private var isPlaying = false
    private var isLandscape = false
    /**
     * In seconds. It stays 0 until onVideoDuration arrives, so until then the time reads as x /
     * 0:00.
     */
    private var duration = 0f
    /**
     * Starts at 1x, which is index 2 of SPEEDS.
     */
    private var speedIndex = SPEEDS.indexOf(1f)

    init {
        playPause.setOnClickListener { if (isPlaying) youTubePlayer.pause() else youTubePlayer.play() }
        fullScreen.setOnClickListener { if (playerView.isFullScreen()) playerView.exitFullScreen() else playerView.enterFullScreen() }
        speed.visibility = if (isSpeedControl) View.VISIBLE else View.GONE
        speed.setOnClickListener {
            // Cycles 1x, 1.25x, 1.5x, 2x, 0.5x, 0.75x and back to 1x. The rate and the label are
            // both set here from the tap, not from a player callback.
            speedIndex = (speedIndex + 1) % SPEEDS.size
            youTubePlayer.setPlaybackRate(SPEEDS[speedIndex])
            speed.text = activity.getString(R.string.yt_speed, SPEEDS[speedIndex])
        }
        // Labels the button with the starting speed before any tap.
        speed.text = activity.getString(R.string.yt_speed, SPEEDS[speedIndex])
    }

    override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerState) {
        val playing = state == PlayerState.PLAYING
        // The label is reset on every state change. Any state other than PLAYING shows play.
        playPause.setText(if (playing) R.string.yt_pause else R.string.yt_play)
        // Repeats of the same kind are dropped, so the listener hears only a switch between
        // playing and not playing.
        if (playing != isPlaying) {
            isPlaying = playing
            stateListener.onPlayingStateChanged(playing)
        }
    }

    override fun onVideoDuration(youTubePlayer: YouTubePlayer, duration: Float) {
        this.duration = duration
    }

    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
        time.text = "${clock(second)} / ${clock(duration)}"
    }

    override fun onYouTubePlayerEnterFullScreen() {
        fullScreen.setText(R.string.yt_exit_full_screen)
        // Sensor landscape allows either landscape side. Leaving full screen locks portrait rather
        // than going back to the earlier orientation.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    override fun onYouTubePlayerExitFullScreen() {
        fullScreen.setText(R.string.yt_full_screen)
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    fun onOrientationChanged(isLandscape: Boolean) {
        // Only stores the flag. Full screen is entered by whoever acts on shouldEnterFullScreen.
        this.isLandscape = isLandscape
    }

    /** A turn to landscape takes the player to full screen. */
    fun shouldEnterFullScreen(): Boolean = isLandscape && !playerView.isFullScreen()

    /**
     * Whole seconds as m:ss, with no cap on minutes: 3725.9 becomes 3725 and prints as 62:05.
     */
    private fun clock(seconds: Float): String = (seconds.toInt()).let { String.format("%d:%02d", it / 60, it % 60) }

    private companion object {
        val SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
    }
}
