package co.valmera.app.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.graphics.drawable.DrawableCompat
import com.bumptech.glide.Glide
import java.io.File

/**
 * Images into views (Glide), and the colour helpers that go with them.
 */
object ImageLoader {

    private const val PLACEHOLDER_COLOR = 0xFFE0E0E0.toInt()

    /** Loads a URL; while loading, and when it is empty or fails, shows [placeholder] (a plain grey when 0). */
    @JvmStatic
    @JvmOverloads
    fun loadImage(imageView: ImageView?, url: String?, @DrawableRes placeholder: Int = 0) {
        imageView ?: return
        val request = Glide.with(imageView.context).load(url.takeUnless { it.isNullOrBlank() })
        if (placeholder != 0) request.placeholder(placeholder).error(placeholder).into(imageView)
        else request.placeholder(ColorDrawable(PLACEHOLDER_COLOR)).error(ColorDrawable(PLACEHOLDER_COLOR)).into(imageView)
    }

    @JvmStatic
    fun load(imageView: ImageView?, url: String?, @DrawableRes placeholder: Int) = loadImage(imageView, url, placeholder)

    /** Loads a person's picture; without one, shows a round placeholder (the name is kept as its description). */
    @JvmStatic
    fun loadImage(imageView: ImageView?, url: String?, name: String?) = loadProfileImage(imageView, url, name)

    @JvmStatic
    fun loadProfileImage(imageView: ImageView?, url: String?, name: String?) {
        imageView ?: return
        val placeholder = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(PLACEHOLDER_COLOR)
        }
        imageView.contentDescription = name
        Glide.with(imageView.context).load(url.takeUnless { it.isNullOrBlank() })
            .circleCrop().placeholder(placeholder).error(placeholder).into(imageView)
    }

    /** Loads a local file. */
    @JvmStatic
    fun loadImageFromPath(imageView: ImageView?, path: String?) {
        imageView ?: return
        if (path.isNullOrBlank()) return
        Glide.with(imageView.context).load(File(path)).into(imageView)
    }

    /** Sets a text colour given as "#RRGGBB"/"#AARRGGBB", or [defaultColor] when it is missing or unreadable. */
    @JvmStatic
    fun setTextColor(textView: TextView?, color: String?, defaultColor: String) {
        textView ?: return
        val parsed = try {
            Color.parseColor(color)
        } catch (e: Exception) {
            Color.parseColor(defaultColor)
        }
        textView.setTextColor(parsed)
    }

    /** Sets a text colour and tints the view's background, each "#RRGGBB"/"#AARRGGBB" (unreadable: left as is). */
    @JvmStatic
    fun applyColors(textView: TextView?, textColor: String, backgroundColor: String) {
        textView ?: return
        try {
            textView.setTextColor(Color.parseColor(textColor))
            setDrawableColor(textView.background, Color.parseColor(backgroundColor))
        } catch (e: IllegalArgumentException) {
        }
    }

    /** Tints a (background) drawable in one colour. */
    @JvmStatic
    fun setDrawableColor(drawable: Drawable?, color: Int) {
        drawable ?: return
        when (val d = drawable.mutate()) {
            is GradientDrawable -> d.setColor(color)
            is ColorDrawable -> d.color = color
            else -> DrawableCompat.setTint(DrawableCompat.wrap(d), color)
        }
    }

    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
}
