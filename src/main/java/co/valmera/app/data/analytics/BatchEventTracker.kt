package co.valmera.app.data.analytics

import android.content.Context
import co.valmera.app.data.analytics.events.EventTracker

/**
 * Analytics of batch screens: a map whose "ACTION" entry names the event (sent by [EventTracker]).
 */
object BatchEventTracker {

    object Tracker {
        @JvmStatic
        fun track(params: Map<String, Any?>, context: Context) =
            EventTracker.trackEvent(params["ACTION"]?.toString() ?: "batch_event", params, context)
    }
}
