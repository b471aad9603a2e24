package co.valmera.app.utils

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import androidx.core.content.FileProvider
import co.valmera.app.data.model.leaderboard.WhatsAppSharingContent
import java.io.File

/**
 * Hands an image and its text to Android: to WhatsApp when it is installed, or to the chooser.
 */
object ShareUtils {

    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

    /** Any app may take the image and text. */
    fun shareBitmap(bitmap: Bitmap?, activity: Activity, text: String?) {
        activity.startActivity(Intent.createChooser(sendIntent(activity, bitmap, text), null))
    }

    /** WhatsApp takes the image and text if it is installed; otherwise any app may. */
    fun shareSharingContent(activity: Activity, content: WhatsAppSharingContent) {
        val intent = sendIntent(activity, content.bitmap, content.shareText).setPackage(WHATSAPP)
        if (intent.resolveActivity(activity.packageManager) != null) activity.startActivity(intent)
        else shareBitmap(content.bitmap, activity, content.shareText)
    }

    private fun sendIntent(activity: Activity, bitmap: Bitmap?, text: String?): Intent {
        val intent = Intent(Intent.ACTION_SEND).setType(if (bitmap != null) "image/png" else "text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        if (bitmap != null) {
            val file = File(activity.cacheDir, "shared/share.png").apply { parentFile?.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return intent
    }

    private const val WHATSAPP = "com.whatsapp"
}
