package co.valmera.app.ui.common.youtube.player.utils

import androidx.lifecycle.Lifecycle
import co.valmera.app.ui.common.youtube.player.YouTubePlayer

object YouTubeLifecycleHelper {

    /** Plays [videoId] when the screen is in front, else only cues it, so it does not play unseen. */
    @JvmStatic
    fun loadVideo(youTubePlayer: YouTubePlayer, lifecycle: Lifecycle, videoId: String, startSeconds: Float) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) youTubePlayer.loadVideo(videoId, startSeconds)
        else youTubePlayer.cueVideo(videoId, startSeconds)
    }
}
