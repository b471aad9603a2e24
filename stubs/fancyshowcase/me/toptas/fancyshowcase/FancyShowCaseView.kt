// Stand-in for FancyShowCaseView (me.toptas.fancyshowcase), not served from Maven Central: the
// members the app calls. A showcase inflates its custom layout over the activity's content,
// remembers "shown once" ids in SharedPreferences, and a queue shows its showcases one by one.
package me.toptas.fancyshowcase

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import me.toptas.fancyshowcase.listener.DismissListener
import me.toptas.fancyshowcase.listener.OnCompleteListener
import me.toptas.fancyshowcase.listener.OnViewInflateListener

enum class FocusShape { CIRCLE, ROUNDED_RECTANGLE }

class FancyShowCaseView private constructor(private val b: Builder) {
    private var root: View? = null
    internal var onHidden: (() -> Unit)? = null
    val focusedView: View? get() = b.focusView

    private fun prefs() = b.activity.getSharedPreferences("FancyShowCaseView", Context.MODE_PRIVATE)

    fun isShownBefore(): Boolean = b.showOnceId != null && prefs().getBoolean(b.showOnceId, false)

    /**
     * Unlike the library, this draws no dimmed overlay or highlight around the focused view.
     * focusOn, focusShape, roundRectRadius, enableTouchOnFocusedView, disableFocusAnimation and
     * fitSystemWindows are only stored. The overlay is just the custom layout in a full-screen
     * frame, clear unless backgroundColor was set.
     */
    fun show() {
        if (isShownBefore()) {
            onHidden?.invoke(); return
        }
        b.showOnceId?.let { prefs().edit().putBoolean(it, true).apply() }
        val content = b.activity.findViewById<ViewGroup>(android.R.id.content)
        val frame = FrameLayout(b.activity)
        b.backgroundColor?.let { frame.setBackgroundColor(it) }
        if (b.closeOnTouch) frame.setOnClickListener { hide() }
        b.layout?.let { l ->
            val v = LayoutInflater.from(b.activity).inflate(l, frame, false)
            frame.addView(v)
            b.inflateListener?.onViewInflated(v)
        }
        content.addView(frame, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        root = frame
    }

    fun hide() {
        removeView()
        b.dismissListener?.onDismiss(b.showOnceId)
        onHidden?.invoke()
    }

    internal fun skip() {
        removeView()
        b.dismissListener?.onSkipped(b.showOnceId)
    }

    private fun removeView() {
        root?.let { (it.parent as? ViewGroup)?.removeView(it) }
        root = null
    }

    class Builder(internal val activity: Activity) {
        internal var layout: Int? = null
        internal var inflateListener: OnViewInflateListener? = null
        internal var focusView: View? = null
        internal var showOnceId: String? = null
        internal var shape = FocusShape.CIRCLE
        internal var closeOnTouch = true
        internal var touchOnFocused = false
        internal var dismissListener: DismissListener? = null
        internal var backgroundColor: Int? = null
        internal var radius = 0
        internal var fitWindows = true
        internal var focusAnimation = true

        fun customView(layout: Int, listener: OnViewInflateListener?) = apply { this.layout = layout; inflateListener = listener }
        fun focusOn(view: View) = apply { focusView = view }
        fun showOnce(id: String) = apply { showOnceId = id }
        fun focusShape(shape: FocusShape) = apply { this.shape = shape }
        fun closeOnTouch(close: Boolean) = apply { closeOnTouch = close }
        fun enableTouchOnFocusedView(enable: Boolean) = apply { touchOnFocused = enable }
        fun dismissListener(listener: DismissListener?) = apply { dismissListener = listener }
        fun disableFocusAnimation() = apply { focusAnimation = false }
        fun backgroundColor(color: Int) = apply { backgroundColor = color }
        fun roundRectRadius(radius: Int) = apply { this.radius = radius }
        fun fitSystemWindows(fit: Boolean) = apply { fitWindows = fit }
        fun build() = FancyShowCaseView(this)
    }
}

/** Shows its showcases one after another; the complete listener runs after the last. */
class FancyShowCaseQueue {
    private val queue = ArrayList<FancyShowCaseView>()
    var current: FancyShowCaseView? = null
        private set
    var completeListener: OnCompleteListener? = null

    fun add(showCaseView: FancyShowCaseView) = apply { queue.add(showCaseView) }

    fun show() {
        if (queue.isEmpty()) {
            current = null
            completeListener?.onComplete()
            return
        }
        val next = queue.removeAt(0)
        current = next
        next.onHidden = { show() }
        next.show()
    }

    fun cancel(hideCurrent: Boolean) {
        queue.clear()
        if (hideCurrent) current?.skip()
        current = null
    }
}
