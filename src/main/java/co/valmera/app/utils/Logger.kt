package co.valmera.app.utils

import android.util.Log

/**
 * The app's log: one tag and message per line, at debug, info or error level.
 */
object Logger {

    /** The tag of the live session's state log. */
    const val STATE_LOG = "STATE_LOG"

    @JvmStatic
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    @JvmStatic
    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
