/*
 * Gives the create-notification screen fixed event names for its actions. Each method passes the
 * caller's properties map unchanged to EventTracker, which rewrites the names into Firebase's
 * form.
 */
package co.valmera.app.data.analytics

import android.content.Context
import co.valmera.app.data.analytics.events.EventTracker

/**
 * The create-notification screen's analytics: each action goes to [EventTracker] under its name.
 */
object AnalyticsLogger {

    fun trackEvent(eventName: String, properties: HashMap<String, Any>, context: Context) =
        EventTracker.trackEvent(eventName, properties, context)

    /**
     * The event reaches Firebase as Notifications_Add_Image_Action, because EventTracker turns
     * each space into '_'.
     */
    fun trackAction(context: Context, properties: HashMap<String, Any>) = trackEvent("Notifications_Add Image Action", properties, context)

    fun trackScheduleToggle(context: Context, properties: HashMap<String, Any>) = trackEvent("Notifications_Schedule Toggle", properties, context)

    fun trackLandingClick(context: Context, properties: HashMap<String, Any>) = trackEvent("Notifications_Landing Screen Click", properties, context)

    fun trackRecipientsClick(context: Context, properties: HashMap<String, Any>) = trackEvent("Notifications_Recipients Click", properties, context)

    /**
     * Logged under the Send SMS click event name, whatever counts the properties hold.
     */
    fun trackMessageCount(context: Context, properties: HashMap<String, Any>) = trackEvent("Notifications_Send SMS Click", properties, context)
}
