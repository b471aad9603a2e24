package co.valmera.app.data.analytics.events

import android.content.Context

/**
 * Named analytics events of the notification, store and player screens (sent by [EventTracker]).
 */
object AnalyticsEvents {

    @JvmStatic
    fun trackEvent(name: String, params: Map<String, Any?>?, context: Context) = EventTracker.trackEvent(name, params, context)

    @JvmStatic
    fun logNotificationDeleteEvent(context: Context, params: Map<String, Any?>?) =
        EventTracker.trackEvent("notification_delete_click", params, context)

    @JvmStatic
    fun logNotificationEditEvent(context: Context, params: Map<String, Any?>?) =
        EventTracker.trackEvent("notification_edit_click", params, context)
}
