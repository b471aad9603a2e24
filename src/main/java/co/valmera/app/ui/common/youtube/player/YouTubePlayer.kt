package co.valmera.app.ui.common.youtube.player

import co.valmera.app.ui.common.youtube.player.listeners.YouTubePlayerListener

/** A YouTube iframe player: what the app asks of it. Its events reach the added listeners. */
interface YouTubePlayer {
    /** Loads and plays [videoId] from [startSeconds]. */
    fun loadVideo(videoId: String, startSeconds: Float)

    /** Loads [videoId] at [startSeconds] without playing it. */
    fun cueVideo(videoId: String, startSeconds: Float)

    fun play()

    fun pause()

    fun setPlaybackRate(rate: Float)

    fun addListener(listener: YouTubePlayerListener): Boolean
}

/** The iframe player's states, by the codes its API reports. */
enum class PlayerState(val code: Int) {
    UNKNOWN(-2), UNSTARTED(-1), ENDED(0), PLAYING(1), PAUSED(2), BUFFERING(3), VIDEO_CUED(5);

    companion object {
        fun of(code: Int): PlayerState = values().firstOrNull { it.code == code } ?: UNKNOWN
    }
}
