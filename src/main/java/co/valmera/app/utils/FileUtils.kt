package co.valmera.app.utils

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import co.valmera.app.data.model.notices.history.Attachment
import java.io.File
import java.util.Locale

/**
 * Files picked or kept on the device: their paths, kinds, size limits, and opening them.
 */
object FileUtils {

    private const val MIN_SIZE = 1024L
    private const val MAX_SIZE = 10L * 1024 * 1024

    private val IMAGE = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic")
    private val DOCUMENT = setOf("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "csv", "rtf", "odt")
    private val AUDIO = setOf("mp3", "m4a", "aac", "wav", "ogg", "amr", "3gp", "mp4")

    /**
     * The file path behind a picker's uri (as text): a file uri's own path, or for a content uri
     * a copy in the app's cache.
     */
    @JvmStatic
    fun getPath(context: Context, uriString: String?): String? {
        if (uriString.isNullOrBlank()) return null
        val uri = Uri.parse(uriString)
        return when (uri.scheme) {
            null, ContentResolver.SCHEME_FILE -> uri.path
            ContentResolver.SCHEME_CONTENT -> copyToCache(context, uri)
            else -> null
        }
    }

    /** 1 KB to 10 MB. */
    @JvmStatic
    fun isFileSizeValid(file: File): Boolean = file.length() in MIN_SIZE..MAX_SIZE

    /** Whether a file type (an extension or a MIME type) is an image, a document or audio. */
    @JvmStatic
    fun isImage(type: String?): Boolean = kind(type, IMAGE, "image/")

    @JvmStatic
    fun isDocument(type: String?): Boolean = kind(type, DOCUMENT, "application/") || kind(type, DOCUMENT, "text/")

    @JvmStatic
    fun isAudio(type: String?): Boolean = kind(type, AUDIO, "audio/")

    /** The picker uris of attachments that came from the device. */
    @JvmStatic
    fun getUris(attachments: List<Attachment>): List<Uri?> = attachments.filter { it.pathUri != null }.map { it.pathUri }

    /** A not yet uploaded attachment for a picked uri. */
    @JvmStatic
    fun createAttachment(uriString: String, context: Context): Attachment = Attachment().apply {
        pathUri = Uri.parse(uriString)
        localPath = getPath(context, uriString) ?: ""
        name = File(localPath).name
        fileName = name
    }

    /** Opens a file in an app that shows its type. */
    @JvmStatic
    fun openFile(context: Context, file: File?) {
        if (file == null || !file.exists()) return
        val extension = file.extension.lowercase(Locale.ENGLISH)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ErrorLogger.logException(e)
        }
    }

    private fun kind(type: String?, extensions: Set<String>, mimePrefix: String): Boolean {
        val t = type?.trim()?.lowercase(Locale.ENGLISH)?.removePrefix(".") ?: return false
        if (t.contains('/')) return t.startsWith(mimePrefix) &&
            (mimePrefix != "application/" || MimeTypeMap.getSingleton().getExtensionFromMimeType(t) in extensions || t == "application/pdf")
        return t.substringAfterLast('.') in extensions
    }

    private fun copyToCache(context: Context, uri: Uri): String? {
        val resolver = context.contentResolver
        var name: String? = null
        try {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) name = it.getString(0)
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
        val target = File(context.cacheDir, name ?: (uri.lastPathSegment ?: "file").substringAfterLast('/'))
        return try {
            resolver.openInputStream(uri)?.use { input -> target.outputStream().use { input.copyTo(it) } } ?: return null
            target.absolutePath
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            null
        }
    }
}
