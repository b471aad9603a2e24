/*
 * Builds its whole layout in code in onCreate: a vertical column with an optional icon, a bold
 * title, the message and a row of buttons, padded by 20 dp converted to pixels. Each button
 * dismisses the dialog before calling the listener with the type given at construction. Nothing is
 * built until the dialog is first shown.
 */
package co.valmera.app.ui.common.utils.dialogs

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatDialog

/**
 * A confirmation with an icon, a title, a message, a positive button and (when [showNegative])
 * a negative one. [type] is handed back to the listener, which tells the dialogs of a screen
 * apart. Either button closes the dialog.
 */
open class ConfirmDialog2 @JvmOverloads constructor(
    context: Context,
    private val type: Int,
    @DrawableRes private val icon: Int,
    private val title: String?,
    private val message: String?,
    private val positiveLabel: String?,
    private val listener: ConfirmDialogListener?,
    private val showNegative: Boolean = false,
    private val negativeLabel: String? = null,
    private val cancelable: Boolean = true
) : AppCompatDialog(context) {

    interface ConfirmDialogListener {
        fun onPositiveClick(type: Int)
        fun onNegativeClick(type: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(cancelable)
        // 20 dp in pixels: on a screen with density 2.0 this is 40 px, and the message's top and
        // bottom padding is half of that, 20 px.
        val padding = (20 * context.resources.displayMetrics.density).toInt()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(padding, padding, padding, padding)
        }
        // An icon resource of 0 means no icon, so no ImageView is added.
        if (icon != 0) root.addView(ImageView(context).apply { setImageResource(icon) })
        root.addView(TextView(context).apply {
            text = title
            textSize = 18f
            // Keeps the TextView's current typeface and only makes it bold.
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
        })
        root.addView(TextView(context).apply {
            text = message
            gravity = Gravity.CENTER
            setPadding(0, padding / 2, 0, padding / 2)
        })
        val buttons = LinearLayout(context).apply { gravity = Gravity.CENTER }
        // The negative button is added first, so it comes before the positive one in the centred
        // row.
        if (showNegative) {
            buttons.addView(Button(context).apply {
                text = negativeLabel
                setOnClickListener {
                    dismiss()
                    listener?.onNegativeClick(type)
                }
            })
        }
        buttons.addView(Button(context).apply {
            text = positiveLabel
            setOnClickListener {
                // dismiss runs before the listener is called; with no listener, a click only
                // closes the dialog.
                dismiss()
                listener?.onPositiveClick(type)
            }
        })
        root.addView(buttons)
        // MATCH_PARENT width lets the content span the dialog window.
        setContentView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
