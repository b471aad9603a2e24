package co.valmera.app.ui.common.utils

import android.view.View
import java.util.Locale

/**
 * View helpers that screens call as UiUtils.x(...).
 */
object UiUtils {

    @JvmStatic
    fun getVisibility(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE

    /** Whether a content's format ("pdf", "application/pdf", "notes.pdf") is a PDF. */
    @JvmStatic
    fun isPdf(format: String?): Boolean = format?.lowercase(Locale.ENGLISH)?.let { it == "pdf" || it.endsWith("/pdf") || it.endsWith(".pdf") } ?: false
}
