package co.valmera.app.utils

import android.content.Context
import co.valmera.app.data.analytics.events.EventTracker
import co.valmera.app.data.analytics.tracking.UxCamSingleton

/** Analytics events named by their action. */
object Util {
    /** A session-recording event. */
    @JvmStatic
    fun setEvent(name: String) = UxCamSingleton().logEvent(name, null)

    /** A Firebase Analytics event. */
    @JvmStatic
    fun setEventFirebase(context: Context, name: String) = EventTracker.trackEvent(name, null as Map<String, Any?>?, context)
}
