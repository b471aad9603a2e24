package co.valmera.app.ui.common.utils

import android.view.View

/**
 * Value helpers that screens call as CommonExtensions.x(...).
 */
object CommonExtensions {

    @JvmStatic
    fun getVisibility(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE

    /** A server flag that is set (1). */
    @JvmStatic
    fun toBoolean(value: Int?): Boolean = value == 1

    @JvmStatic
    fun isGreaterThan(value: Int?, other: Int): Boolean = value != null && value > other
}
