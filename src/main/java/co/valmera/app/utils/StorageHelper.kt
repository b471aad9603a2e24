package co.valmera.app.utils

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.ui.common.utils.download.FileDownloadCallback
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Where the app keeps its files: downloads under its own external files folder (or internal
 * files when there is none), recordings, saved images.
 */
object StorageHelper {

    /** The folder for the app's downloads, made when missing. */
    @JvmStatic
    fun getRootPath(context: Context): String? {
        val root = File(context.getExternalFilesDir(null) ?: context.filesDir, "downloads")
        if (!root.exists() && !root.mkdirs()) return null
        return root.absolutePath
    }

    /** A file of that name in the downloads folder (it need not exist yet). */
    @JvmStatic
    fun getFile(context: Context, fileName: String): File? = getRootPath(context)?.let { File(it, fileName) }

    /** The local copy of an attachment: named after the last part of its URL. */
    @JvmStatic
    fun getFile(context: Context, attachment: Attachment): File? =
        attachment.url?.substringAfterLast('/')?.substringBefore('?')?.takeIf { it.isNotEmpty() }?.let { getFile(context, it) }

    @JvmStatic
    fun isFileDownloaded(context: Context, attachment: Attachment): Boolean =
        getFile(context, attachment)?.let { it.exists() && it.length() > 0 } ?: false

    /**
     * Downloads an attachment into the downloads folder and tells [callback] (by the attachment's
     * id). Files that may be opened outside the app ([allowOutsideApp] 1) land in the same folder.
     */
    @JvmStatic
    fun downloadFile(context: Context, attachment: Attachment, allowOutsideApp: Int?, callback: FileDownloadCallback) {
        val id = attachment.id.toString()
        val file = getFile(context, attachment)
        val url = attachment.url
        if (file == null || url == null) {
            callback.onFailed(-1, id, "No file to download")
            return
        }
        PRDownloader.download(url, file.parent!!, file.name).build().start(object : OnDownloadListener {
            override fun onDownloadComplete() = callback.onSuccess(100, id, file.path)
            override fun onError(error: Error) = callback.onFailed(-1, id, error.serverErrorMessage ?: error.connectionException?.message)
        })
    }

    /** A new, empty file for a voice recording. */
    @JvmStatic
    fun createAudioFile(context: Context): File? {
        val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: context.filesDir, "recordings")
        if (!dir.exists() && !dir.mkdirs()) return null
        return try {
            File.createTempFile("audio_${System.currentTimeMillis()}", ".m4a", dir)
        } catch (e: IOException) {
            ErrorLogger.logException(e)
            null
        }
    }

    /** Saves a bitmap as PNG in the pictures folder; returns the file. */
    @JvmStatic
    @Throws(IOException::class)
    fun saveImage(bitmap: Bitmap, context: Context, name: String): File {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: File(context.filesDir, "pictures")
        if (!dir.exists() && !dir.mkdirs()) throw IOException("Cannot create $dir")
        val file = File(dir, "${name}_${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
