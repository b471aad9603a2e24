package co.valmera.app.utils

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide

/** Backgrounds from colour codes and icons from addresses. */
object ImageViewHelper {

    /** Sets [hex] as the view's background colour, or [defaultHex] when [hex] is missing or not a colour. */
    @JvmStatic
    fun setBackgroundFromHex(view: View, hex: String?, defaultHex: String) {
        val color = try {
            Color.parseColor(hex ?: defaultHex)
        } catch (e: IllegalArgumentException) {
            Color.parseColor(defaultHex)
        }
        view.setBackgroundColor(color)
    }

    /** Loads the icon at [url], showing [placeholder] until then and when there is none. */
    @JvmStatic
    fun loadIcon(imageView: ImageView, url: String?, placeholder: Drawable?) {
        if (url.isNullOrEmpty()) imageView.setImageDrawable(placeholder)
        else Glide.with(imageView).load(url).placeholder(placeholder).error(placeholder).into(imageView)
    }
}
