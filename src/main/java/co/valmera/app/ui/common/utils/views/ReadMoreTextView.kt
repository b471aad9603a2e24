/*
 * Keeps the full text and, while collapsed, shows only its first TRIM_LENGTH characters plus an
 * ellipsis. toggle flips the state and sets the full text again, so setText redraws it in the new
 * state.
 */
package co.valmera.app.ui.common.utils.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text view that shows at most [trimLength] characters until it is expanded.
 */
class ReadMoreTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    private var fullText: CharSequence = ""

    var trimLength: Int = 200
        private set

    val originalLength: Int get() = fullText.length

    var isExpanded: Boolean = false
        private set

    override fun setText(text: CharSequence?, type: BufferType?) {
        fullText = text ?: ""
        trimLength = minOf(TRIM_LENGTH, fullText.length)
        // For example, a 150-character text that is collapsed shows characters 0 to 99 and then
        // "…", and trimLength becomes 100. An 80-character text is shown whole, with trimLength
        // 80.
        super.setText(if (isExpanded || fullText.length <= TRIM_LENGTH) fullText else "${fullText.subSequence(0, TRIM_LENGTH)}…", type)
    }

    fun toggle() {
        isExpanded = !isExpanded
        text = fullText
    }

    companion object {
        private const val TRIM_LENGTH = 100
    }
}
