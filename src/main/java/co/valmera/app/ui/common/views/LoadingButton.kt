/*
 * Shows a centred horizontal row of a spinner, an icon and a white label. setLoadingState swaps
 * the spinner and the icon and always replaces the label's text.
 */
package co.valmera.app.ui.common.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes

/**
 * A button that shows either its icon and label, or a spinner and a progress label.
 */
class LoadingButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val progress = ProgressBar(context).apply { visibility = View.GONE }
    private val icon = ImageView(context).apply { visibility = View.GONE }
    private val label = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        isClickable = true
        // Converts 24dp to pixels for both square slots: a density of 2.0 gives 48px, and toInt
        // drops any fraction.
        val size = (24 * resources.displayMetrics.density).toInt()
        // The spinner and the icon are both added before the label, so whichever is visible sits
        // to its left.
        addView(progress, LayoutParams(size, size))
        addView(icon, LayoutParams(size, size))
        label.setTextColor(android.graphics.Color.WHITE)
        addView(label)
    }

    val text: CharSequence get() = label.text

    fun setLoadingState(loading: Boolean, text: String, @DrawableRes iconRes: Int? = null) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
        // The image is only replaced when not loading and an icon is given, so a loading call
        // leaves the last image in place.
        if (!loading && iconRes != null) icon.setImageResource(iconRes)
        // A call without iconRes hides any icon shown before, even when not loading.
        icon.visibility = if (!loading && iconRes != null) View.VISIBLE else View.GONE
        label.text = text
    }
}
