/*
 * Opens one downloaded video by URL and starts it at once. createIntent puts the content's URL and
 * name into the intent. onCreate builds a cache-backed HLS source from them, attaches a player to
 * the view and starts playback. The player is only paused in onPause, and is released in
 * onDestroy.
 */
package co.valmera.app.ui.common.offline.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.offline.OfflineContent
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.cache.CacheDataSource

/**
 * Plays a downloaded video from the download cache (offline). Closing it answers RESULT_OK.
 */
class ExoPlayerActivity : BaseActivity() {

    private var player: SimpleExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and screen recording, and keeps the video off displays
        // that are not secure.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_offline_player)
        title = intent.getStringExtra(PARAM_NAME)
        val app = application as ValmeraApplication
        // Reads are served from the download cache first. The HTTP data source is only asked for
        // data that the cache does not hold.
        val cacheFactory = CacheDataSource.Factory().setCache(app.getDownloadCache())
            .setUpstreamDataSourceFactory(app.buildHttpDataSourceFactory())
        player = SimpleExoPlayer.Builder(this, app.buildRenderersFactory(false)).build().also {
            findViewById<PlayerView>(R.id.player_view).player = it
            // The source is always an HlsMediaSource, so the URL must point to an HLS playlist.
            it.setMediaSource(HlsMediaSource.Factory(cacheFactory).createMediaSource(MediaItem.fromUri(Uri.parse(intent.getStringExtra(PARAM_URL)))))
            it.prepare()
            it.playWhenReady = true
        }
    }

    override fun onPause() {
        super.onPause()
        // Only stops playback. The prepared player and its position stay as they are.
        player?.playWhenReady = false
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Frees the player's decoders and buffers before the activity goes away.
        player?.release()
        super.onDestroy()
    }

    companion object {
        private const val PARAM_URL = "PARAM_URL"
        private const val PARAM_NAME = "PARAM_NAME"

        fun createIntent(context: Context, content: OfflineContent): Intent =
            Intent(context, ExoPlayerActivity::class.java)
                .putExtra(PARAM_URL, content.url)
                .putExtra(PARAM_NAME, content.name)
    }
}
