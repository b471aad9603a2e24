package co.valmera.app.ui.common.youtube.player.listeners

import co.valmera.app.ui.common.youtube.player.PlayerState
import co.valmera.app.ui.common.youtube.player.YouTubePlayer

/** The player's events, on the main thread. */
interface YouTubePlayerListener {
    /** The player can take calls. */
    fun onReady(youTubePlayer: YouTubePlayer)

    fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerState)

    fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float)

    fun onVideoDuration(youTubePlayer: YouTubePlayer, duration: Float)

    /** The player's error code, e.g. "100" for a video that is not found. */
    fun onError(youTubePlayer: YouTubePlayer, error: String)
}

/** A [YouTubePlayerListener] that takes the events it overrides and ignores the others. */
open class AbstractYouTubePlayerListener : YouTubePlayerListener {
    override fun onReady(youTubePlayer: YouTubePlayer) {}
    override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerState) {}
    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {}
    override fun onVideoDuration(youTubePlayer: YouTubePlayer, duration: Float) {}
    override fun onError(youTubePlayer: YouTubePlayer, error: String) {}
}

/** Told when the player view enters or leaves full screen. */
interface YouTubePlayerFullScreenListener {
    fun onYouTubePlayerEnterFullScreen()
    fun onYouTubePlayerExitFullScreen()
}
