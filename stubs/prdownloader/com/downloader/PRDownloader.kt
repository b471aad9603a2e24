/*
 * Stand-in for PRDownloader (com.mindorks.android:prdownloader, not served): the members the app
 * calls. A download fetches the URL over HTTP on a background thread into dirPath/fileName and
 * tells its OnDownloadListener on the main thread.
 */
package com.downloader

import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

object PRDownloader {
    private val ids = AtomicInteger()

    @JvmStatic
    fun download(url: String, dirPath: String, fileName: String): DownloadRequestBuilder = DownloadRequestBuilder(url, dirPath, fileName)

    internal fun nextId(): Int = ids.incrementAndGet()
}

class DownloadRequestBuilder(private val url: String, private val dirPath: String, private val fileName: String) {
    fun build(): DownloadRequest = DownloadRequest(url, dirPath, fileName)
}

class DownloadRequest(private val url: String, private val dirPath: String, private val fileName: String) {

    /** Starts the download; returns its id. */
    fun start(listener: OnDownloadListener): Int {
        // Unlike PRDownloader, no initialize call comes first, and this id cannot pause, resume or
        // cancel anything here.
        val id = PRDownloader.nextId()
        val main = Handler(Looper.getMainLooper())
        Thread {
            val target = File(dirPath, fileName)
            val part = File(dirPath, "$fileName.part")
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                val code = connection.responseCode
                if (code !in 200..299) {
                    connection.disconnect()
                    main.post { listener.onError(Error(isServerError = true, serverErrorMessage = "HTTP $code", responseCode = code)) }
                    return@Thread
                }
                File(dirPath).mkdirs()
                connection.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
                connection.disconnect()
                if (!part.renameTo(target)) throw java.io.IOException("cannot write $target")
                main.post { listener.onDownloadComplete() }
            } catch (e: Exception) {
                part.delete()
                main.post { listener.onError(Error(isConnectionError = true, connectionException = e)) }
            }
        }.start()
        return id
    }
}

interface OnDownloadListener {
    fun onDownloadComplete()
    fun onError(error: Error)
}

/** Why a download failed. */
class Error(
    val isServerError: Boolean = false,
    val isConnectionError: Boolean = false,
    val serverErrorMessage: String? = null,
    val responseCode: Int = 0,
    val connectionException: Throwable? = null
)
