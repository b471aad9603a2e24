package co.valmera.app.utils

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import kotlin.random.Random

/**
 * A text overlay that moves to another place of its parent every few seconds while revolving, so
 * that a recording of the screen shows it wherever the video is.
 */
class RevolveTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    private val move = object : Runnable {
        override fun run() {
            val parent = parent as? View ?: return
            translationX = Random.nextInt((parent.width - width).coerceAtLeast(1)).toFloat() - left
            translationY = Random.nextInt((parent.height - height).coerceAtLeast(1)).toFloat() - top
            postDelayed(this, INTERVAL_MS)
        }
    }

    fun startRevolving() {
        removeCallbacks(move)
        post(move)
    }

    fun stopRevolving() {
        removeCallbacks(move)
    }

    companion object {
        private const val INTERVAL_MS = 4000L
    }
}
