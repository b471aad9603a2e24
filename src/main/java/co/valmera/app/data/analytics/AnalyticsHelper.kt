package co.valmera.app.data.analytics

import android.content.Context
import co.valmera.app.data.analytics.events.EventTracker

/** Logs an analytics event named by its "ACTION" parameter, with all its parameters. */
object AnalyticsHelper {

    @JvmStatic
    fun logEvent(params: HashMap<String, Any>, context: Context) {
        EventTracker.trackEvent(params["ACTION"]?.toString() ?: "event", params, context)
    }
}
