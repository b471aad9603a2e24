/*
 * onCreate reads the intent extras. It sets the title and shows the description only when there is
 * one. It then picks one of three paths: a local file is drawn into this screen, a web URL goes to
 * another app through ACTION_VIEW and this screen closes, and with neither a toast is shown and
 * the screen closes. showPages draws every page as a bitmap at screen width and stacks the pages
 * in a LinearLayout. Any failure is logged and shows an error label.
 */
package co.valmera.app.ui.common.pdfview

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.ErrorLogger
import java.io.File

/**
 * Shows a PDF inside the app: a downloaded file (PARAM_DOC_FILE) page by page with Android's
 * PdfRenderer; a file on the web (PARAM_DOC_URL) is handed to the device's viewer.
 */
class PdfViewerActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_pdf_viewer)
        val path = intent.getStringExtra("PARAM_DOC_FILE")
        val url = intent.getStringExtra("PARAM_DOC_URL")
        // The title falls back in order: PARAM_DOC_NAME, then the file's name (for example
        // "/data/x/notes.pdf" gives "notes.pdf"), then the generic document string.
        title = intent.getStringExtra("PARAM_DOC_NAME") ?: path?.let { File(it).name } ?: getString(R.string.document)
        findViewById<TextView>(R.id.tv_doc_description).apply {
            text = intent.getStringExtra("PARAM_DOC_DESCRIPTION")
            // A missing description leaves the text empty, so the view is hidden.
            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        when {
            // The local file wins when both a path and a URL are given.
            path != null -> showPages(File(path))
            url != null -> {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                finish()
            }
            else -> {
                showToast(R.string.error_loading)
                finish()
            }
        }
    }

    private fun showPages(file: File) {
        val pages = findViewById<LinearLayout>(R.id.ll_pages)
        try {
            // use closes the renderer even when a page fails. The renderer owns the file
            // descriptor and closes it along with itself.
            PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
                for (i in 0 until renderer.pageCount) {
                    // PdfRenderer allows only one open page at a time, so each page is closed
                    // before the next one opens.
                    renderer.openPage(i).use { page ->
                        val width = resources.displayMetrics.widthPixels
                        // The height keeps the page's aspect ratio at screen width. For example, a
                        // 612x792 page on a 1080-pixel screen gets 1080*792/612 = 1397 pixels
                        // (integer division). coerceAtLeast(1) prevents a division by zero.
                        val bitmap = Bitmap.createBitmap(width, width * page.height / page.width.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                        // Without a fill, unpainted areas of the page would stay transparent.
                        bitmap.eraseColor(Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        pages.addView(ImageView(this).apply { setImageBitmap(bitmap); adjustViewBounds = true })
                    }
                }
            }
        } catch (e: Throwable) {
            // Catching Throwable also catches OutOfMemoryError from large bitmaps. Pages that were
            // already added stay on screen.
            ErrorLogger.logException(e)
            findViewById<TextView>(R.id.tv_pdf_error).visibility = View.VISIBLE
        }
    }
}
