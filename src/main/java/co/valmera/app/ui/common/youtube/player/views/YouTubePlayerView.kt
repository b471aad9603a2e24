package co.valmera.app.ui.common.youtube.player.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import co.valmera.app.ui.common.youtube.player.WebViewYouTubePlayer
import co.valmera.app.ui.common.youtube.player.listeners.YouTubePlayerFullScreenListener
import co.valmera.app.ui.common.youtube.player.listeners.YouTubePlayerListener

/**
 * The app's YouTube player: a WebView running the iframe player page, with the app's own controls
 * laid over it ([inflateCustomPlayerUi]). As a lifecycle observer it pauses when the screen stops
 * and is released when the screen is destroyed.
 */
class YouTubePlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr), DefaultLifecycleObserver {

    private var playerSource: String? = null
    private var webView: WebView? = null
    private var player: WebViewYouTubePlayer? = null
    private var controls: View? = null
    private val fullScreenListeners = LinkedHashSet<YouTubePlayerFullScreenListener>()
    private var fullScreen = false
    private var normalHeight = ViewGroup.LayoutParams.WRAP_CONTENT

    /** What the player page calls; null until [initialize]. */
    val bridge: WebViewYouTubePlayer.YouTubePlayerBridge? get() = player?.bridge

    /** The origin the player page is loaded from; null for YouTube's own. */
    fun setPlayerSource(source: String?) {
        playerSource = source
    }

    /** Lays the layout [layoutId] over the player as its controls and returns it. */
    fun inflateCustomPlayerUi(@LayoutRes layoutId: Int): View {
        controls?.let { removeView(it) }
        return View.inflate(context, layoutId, null).also {
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            controls = it
        }
    }

    /** Loads the player page; [listener] hears onReady once the player can take calls. */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun initialize(listener: YouTubePlayerListener) {
        release()
        val web = WebView(context)
        web.settings.javaScriptEnabled = true
        web.settings.mediaPlaybackRequiresUserGesture = false
        val youTubePlayer = WebViewYouTubePlayer(web)
        youTubePlayer.addListener(listener)
        web.addJavascriptInterface(youTubePlayer.bridge, "YouTubePlayerBridge")
        val origin = playerSource ?: DEFAULT_ORIGIN
        web.loadDataWithBaseURL(origin, PLAYER_PAGE.replace("__ORIGIN__", origin), "text/html", "utf-8", null)
        addView(web, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        webView = web
        player = youTubePlayer
    }

    fun addFullScreenListener(listener: YouTubePlayerFullScreenListener): Boolean = fullScreenListeners.add(listener)

    fun isFullScreen(): Boolean = fullScreen

    fun enterFullScreen() {
        if (fullScreen) return
        fullScreen = true
        layoutParams?.let {
            normalHeight = it.height
            it.height = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams = it
        }
        fullScreenListeners.forEach { it.onYouTubePlayerEnterFullScreen() }
    }

    fun exitFullScreen() {
        if (!fullScreen) return
        fullScreen = false
        layoutParams?.let {
            it.height = normalHeight
            layoutParams = it
        }
        fullScreenListeners.forEach { it.onYouTubePlayerExitFullScreen() }
    }

    /** Stops and drops the player page; [initialize] makes a new one. */
    fun release() {
        webView?.let {
            removeView(it)
            it.destroy()
        }
        webView = null
        player = null
    }

    override fun onStop(owner: LifecycleOwner) {
        player?.pause()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        release()
    }

    private companion object {
        const val DEFAULT_ORIGIN = "https://www.youtube.com"

        /** The iframe player without YouTube's controls, reporting to the app's bridge. */
        const val PLAYER_PAGE = """<!DOCTYPE html>
<html><head><meta name="viewport" content="width=device-width, initial-scale=1">
<style>html,body{margin:0;height:100%;background:#000}#player{width:100%;height:100%}</style></head>
<body><div id="player"></div>
<script src="https://www.youtube.com/iframe_api"></script>
<script>
var player, bridge = window.YouTubePlayerBridge;
function onYouTubeIframeAPIReady() {
  player = new YT.Player('player', {width: '100%', height: '100%',
    playerVars: {controls: 0, rel: 0, fs: 0, playsinline: 1, modestbranding: 1, origin: '__ORIGIN__'},
    events: {
      onReady: function() { bridge.sendReady(); },
      onStateChange: function(e) { bridge.sendStateChange(String(e.data)); if (e.data == 1) bridge.sendVideoDuration(String(player.getDuration())); },
      onError: function(e) { bridge.sendError(String(e.data)); }
    }});
  setInterval(function() { if (player && player.getCurrentTime) bridge.sendVideoCurrentTime(String(player.getCurrentTime())); }, 1000);
}
function loadVideo(id, start) { player.loadVideoById(id, start); }
function cueVideo(id, start) { player.cueVideoById(id, start); }
function playVideo() { player.playVideo(); }
function pauseVideo() { player.pauseVideo(); }
function setPlaybackRate(rate) { player.setPlaybackRate(rate); }
</script></body></html>"""
    }
}
