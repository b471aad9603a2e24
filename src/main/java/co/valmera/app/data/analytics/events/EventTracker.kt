package co.valmera.app.data.analytics.events

import android.content.Context
import android.os.Bundle
import co.valmera.app.ValmeraApplication
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Sends the app's analytics events to Firebase Analytics. Firebase takes event and parameter
 * names of letters, digits and '_' (up to 40 characters), so other names are written that way
 * ("Buy now click" -> "Buy_now_click").
 */
object EventTracker {

    /** The form that the live-class screen calls. */
    object AnalyticsTracker {
        @JvmStatic
        fun track(name: String, params: Map<String, Any?>?, context: Context) = trackEvent(name, params, context)
    }

    @JvmStatic
    fun trackEvent(name: String, params: Map<String, Any?>?, context: Context) {
        val bundle = Bundle()
        params?.forEach { (key, value) -> put(bundle, key, value) }
        trackEvent(name, bundle, context)
    }

    @JvmStatic
    fun trackEvent(name: String, params: Bundle?, context: Context) {
        if (FirebaseApp.getApps(ValmeraApplication.context).isEmpty()) return
        val bundle = Bundle()
        params?.keySet()?.forEach { put(bundle, it, params.get(it)) }
        FirebaseAnalytics.getInstance(context.applicationContext).logEvent(toName(name), bundle)
    }

    private fun put(bundle: Bundle, key: String, value: Any?) {
        val name = toName(key)
        when (value) {
            null -> Unit
            is Int -> bundle.putLong(name, value.toLong())
            is Long -> bundle.putLong(name, value)
            is Boolean -> bundle.putLong(name, if (value) 1 else 0)
            is Float -> bundle.putDouble(name, value.toDouble())
            is Double -> bundle.putDouble(name, value)
            else -> bundle.putString(name, value.toString().take(100))
        }
    }

    private fun toName(name: String): String {
        val clean = name.trim().replace(Regex("[^A-Za-z0-9_]"), "_")
        val start = if (clean.firstOrNull()?.isLetter() == true) clean else "e_$clean"
        return start.take(40)
    }
}
