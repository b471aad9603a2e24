package co.valmera.app.data.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * App analytics: an event with its properties goes to Firebase Analytics (named by its "ACTION"
 * property), when Firebase is set up.
 */
object Analytics {
    fun logEvent(context: Context, properties: HashMap<String, Any>) {
        if (FirebaseApp.getApps(context).isEmpty()) return
        val bundle = Bundle()
        properties.forEach { (key, value) -> bundle.putString(key, value.toString()) }
        val name = properties["ACTION"]?.toString() ?: "event"
        FirebaseAnalytics.getInstance(context).logEvent(name.lowercase().replace(Regex("[^a-z0-9_]"), "_").take(40), bundle)
    }
}
