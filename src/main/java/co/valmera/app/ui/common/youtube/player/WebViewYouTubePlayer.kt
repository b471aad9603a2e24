package co.valmera.app.ui.common.youtube.player

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import co.valmera.app.ui.common.youtube.player.listeners.YouTubePlayerListener

/**
 * The [YouTubePlayer] of a WebView that runs the iframe player page: calls go to the page's
 * script, and the page reports through [bridge] (its "YouTubePlayerBridge").
 */
class WebViewYouTubePlayer(private val webView: WebView) : YouTubePlayer {

    private val listeners = LinkedHashSet<YouTubePlayerListener>()
    private val mainHandler = Handler(Looper.getMainLooper())

    val bridge = YouTubePlayerBridge()

    override fun loadVideo(videoId: String, startSeconds: Float) = call("loadVideo('${clean(videoId)}', $startSeconds)")

    override fun cueVideo(videoId: String, startSeconds: Float) = call("cueVideo('${clean(videoId)}', $startSeconds)")

    override fun play() = call("playVideo()")

    override fun pause() = call("pauseVideo()")

    override fun setPlaybackRate(rate: Float) = call("setPlaybackRate($rate)")

    override fun addListener(listener: YouTubePlayerListener): Boolean = listeners.add(listener)

    private fun call(script: String) {
        mainHandler.post { webView.evaluateJavascript(script, null) }
    }

    /** A video id holds letters, digits, '-' and '_' only. */
    private fun clean(videoId: String) = videoId.filter { it.isLetterOrDigit() || it == '-' || it == '_' }

    private fun emit(event: (YouTubePlayerListener) -> Unit) {
        mainHandler.post { listeners.toList().forEach(event) }
    }

    /** What the player page calls (from its script thread); the listeners hear it on the main thread. */
    inner class YouTubePlayerBridge {
        @JavascriptInterface
        fun sendReady() = emit { it.onReady(this@WebViewYouTubePlayer) }

        @JavascriptInterface
        fun sendStateChange(state: String) =
            emit { it.onStateChange(this@WebViewYouTubePlayer, PlayerState.of(state.toIntOrNull() ?: PlayerState.UNKNOWN.code)) }

        @JavascriptInterface
        fun sendVideoCurrentTime(seconds: String) = emit { it.onCurrentSecond(this@WebViewYouTubePlayer, seconds.toFloatOrNull() ?: 0f) }

        @JavascriptInterface
        fun sendVideoDuration(seconds: String) = emit { it.onVideoDuration(this@WebViewYouTubePlayer, seconds.toFloatOrNull() ?: 0f) }

        @JavascriptInterface
        fun sendError(error: String) = emit { it.onError(this@WebViewYouTubePlayer, error) }
    }
}
