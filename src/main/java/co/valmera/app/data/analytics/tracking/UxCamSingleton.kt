package co.valmera.app.data.analytics.tracking

import co.valmera.app.ValmeraApplication
import co.valmera.app.data.analytics.events.EventTracker
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Session-recording events: the UXCam SDK is not part of this build, so each event goes to
 * [EventTracker] like the app's other events.
 */
@Singleton
class UxCamSingleton @Inject constructor() {
    fun logEvent(eventName: String, properties: HashMap<String, Any>?) =
        EventTracker.trackEvent(eventName, properties ?: HashMap(), ValmeraApplication.context)
}
