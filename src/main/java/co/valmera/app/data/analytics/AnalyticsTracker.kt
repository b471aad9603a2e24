package co.valmera.app.data.analytics

import android.content.Context
import co.valmera.app.data.analytics.events.EventTracker

/**
 * Analytics of the profile, payments and leaderboard screens (sent by [EventTracker]). A map with
 * an "ACTION" entry is sent as that action.
 */
object AnalyticsTracker {

    private const val ACTION = "ACTION"

    @JvmStatic
    fun trackEvent(name: String, params: Map<String, Any?>?, context: Context) = EventTracker.trackEvent(name, params, context)

    /** An action ([params]' "ACTION") about a user. */
    @JvmStatic
    fun trackEvent(context: Context, params: Map<String, Any?>, userId: Int?) {
        val map = HashMap(params)
        map["user_id"] = userId
        EventTracker.trackEvent(map[ACTION]?.toString() ?: "user_event", map, context)
    }

    /** An action given as [params]' "ACTION". */
    @JvmStatic
    fun trackEvent(params: Map<String, Any?>, context: Context) =
        EventTracker.trackEvent(params[ACTION]?.toString() ?: "app_event", params, context)
}
