package co.valmera.app.data.analytics

import android.content.Context
import co.valmera.app.data.analytics.events.EventTracker

/**
 * Analytics of store screens: a map whose "ACTION" entry names the event (sent by [EventTracker]).
 */
object Analytics {

    @JvmStatic
    fun logEvent(context: Context, params: Map<String, Any?>) =
        EventTracker.trackEvent(params["ACTION"]?.toString() ?: "store_event", params, context)

    /** A store management event (a coupon's, say): the same as [logEvent]. */
    @JvmStatic
    fun logStoreBaseEvent(context: Context, params: Map<String, Any?>) = logEvent(context, params)
}
