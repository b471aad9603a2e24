/*
 * Stores the language and country, then makes a Locale of them the JVM default and writes it into
 * the context's resource configuration, so resources read afterwards through that context follow
 * it.
 */
package co.valmera.app.utils

import android.content.Context
import java.util.Locale

/**
 * Applies a saved language and country to the app's resources.
 */
object LocaleUtils {
    fun save(context: Context, language: String, country: String) {
        LocalePreferences(context).language = language
        LocalePreferences(context).country = country
        val locale = Locale(language, country)
        Locale.setDefault(locale)
        val config = context.resources.configuration
        config.setLocale(locale)
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }
}
