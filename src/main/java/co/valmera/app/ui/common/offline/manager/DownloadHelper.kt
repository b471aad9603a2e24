package co.valmera.app.ui.common.offline.manager

import android.net.Uri
import androidx.fragment.app.FragmentManager
import co.valmera.app.data.model.chatV2.events.DownloadSocketEvent
import co.valmera.app.data.model.chatV2.events.DownloadUpdateSocketEvent
import co.valmera.app.utils.RxBus
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.util.MimeTypes

/**
 * Starts video downloads for offline play on ExoPlayer's [DownloadManager] and reads its index.
 * A download's id is its URL and its data the content's id; every change goes out on the event bus
 * ([DownloadSocketEvent] with the content id and state, [DownloadUpdateSocketEvent] when the list
 * changes).
 */
class DownloadHelper(private val downloadManager: DownloadManager, private val bus: RxBus) {

    /** A screen that lists downloads and reads them again when they change. */
    interface DownloadHelperListener {
        fun refresh()
    }

    private var callback: (() -> Unit)? = null

    init {
        downloadManager.addListener(object : DownloadManager.Listener {
            override fun onDownloadChanged(manager: DownloadManager, download: Download, finalException: Exception?) {
                bus.send(DownloadSocketEvent(String(download.request.data), download.state))
                if (download.state == Download.STATE_COMPLETED) bus.send(DownloadUpdateSocketEvent())
            }

            override fun onDownloadRemoved(manager: DownloadManager, download: Download) {
                bus.send(DownloadUpdateSocketEvent())
            }
        })
    }

    /** Called once a download has been handed to the manager. */
    fun setCallback(callback: (() -> Unit)?) {
        this.callback = callback
    }

    /**
     * Downloads [uri] ([extension] ".m3u8": an HLS video) as content [id]: all of
     * the stream's tracks, without a track-picking dialog on [fragmentManager], whatever [start]
     * and [host] say.
     */
    @Suppress("UNUSED_PARAMETER")
    fun startDownload(fragmentManager: FragmentManager, name: String?, uri: Uri, extension: String,
                      renderersFactory: RenderersFactory, start: Boolean, host: Int?, id: String) {
        val request = DownloadRequest.Builder(uri.toString(), uri)
            .setMimeType(if (extension == ".m3u8") MimeTypes.APPLICATION_M3U8 else null)
            .setData(id.toByteArray())
            .build()
        downloadManager.addDownload(request)
        downloadManager.resumeDownloads()
        callback?.invoke()
        bus.send(DownloadUpdateSocketEvent())
    }

    /** The downloads in the index by their URL, or null when the index cannot be read. */
    fun getDownloads(): Map<Uri, Download>? = try {
        val downloads = HashMap<Uri, Download>()
        downloadManager.downloadIndex.getDownloads().use { cursor ->
            while (cursor.moveToNext()) downloads[cursor.download.request.uri] = cursor.download
        }
        downloads
    } catch (e: Exception) {
        null
    }

    fun isDownloaded(uri: Uri): Boolean = getDownloads()?.get(uri)?.state == Download.STATE_COMPLETED
}
