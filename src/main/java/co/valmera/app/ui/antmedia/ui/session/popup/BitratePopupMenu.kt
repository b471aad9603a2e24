/*
 * Shows the given qualities as a vertical list in a focusable popup, with the row matching the
 * current choice marked selected. Tapping a row caps the player's video height through the track
 * selector, closes the popup and then calls onSelected. setUp must run before popupWindow is read,
 * because the field is lateinit and only setUp assigns it.
 */
package co.valmera.app.ui.antmedia.ui.session.popup

import android.app.Activity
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

/** The video-quality menu: picking a quality caps the player's video height. */
class BitratePopupMenu(private var selectedQuality: String?, private val onSelected: () -> Unit) {
    lateinit var popupWindow: PopupWindow

    fun setUp(activity: Activity, trackSelector: DefaultTrackSelector, qualities: List<*>) {
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        popupWindow = PopupWindow(list, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true)
        qualities.map { it.toString() }.forEach { quality ->
            list.addView(TextView(activity).apply {
                text = quality
                isSelected = quality == selectedQuality
                setPadding(32, 16, 32, 16)
                setOnClickListener {
                    selectedQuality = quality
                    // Only the digits of the label count, so "720p" caps the height at 720. A
                    // label with no digits, or with digits too long for an Int, gives null, and
                    // the height is then left uncapped at Int.MAX_VALUE.
                    val height = quality.filter { c -> c.isDigit() }.toIntOrNull() ?: Int.MAX_VALUE
                    trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoSize(Int.MAX_VALUE, height))
                    popupWindow.dismiss()
                    onSelected()
                }
            })
        }
    }
}
