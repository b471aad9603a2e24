package co.valmera.app.ui.common.player.online

import android.view.View
import android.widget.PopupWindow
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

/** A video quality of the quality menu: a fixed track of a renderer, or none for automatic. */
data class QualityOption(
    val label: String,
    val rendererIndex: Int,
    val selectionOverride: DefaultTrackSelector.SelectionOverride?,
    val rendererType: Int
)

/** A playback speed of the speed menu. */
data class SpeedOption(val speed: Float?, val label: String?)

/**
 * A popup menu's item click: the clicked view's id less [initialId] is the option's index; the
 * option found by [getOption] is passed to [onSelected] and the popup closes.
 */
class PopupMenuClickListener<T>(
    private val getOption: (Int) -> T?,
    private val onSelected: (T) -> Unit,
    private val initialId: Int,
    private val popup: PopupWindow?
) : View.OnClickListener {
    override fun onClick(view: View) {
        getOption(view.id - initialId)?.let(onSelected)
        popup?.dismiss()
    }
}
