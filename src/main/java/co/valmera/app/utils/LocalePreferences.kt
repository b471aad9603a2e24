/*
 * Keeps the chosen language and country as two strings in the private "locale_prefs" file; each
 * read is null until set, and each set is written with apply.
 */
package co.valmera.app.utils

import android.content.Context

/**
 * The app's chosen language and country.
 */
class LocalePreferences(context: Context) {
    private val prefs = context.getSharedPreferences("locale_prefs", Context.MODE_PRIVATE)

    var language: String?
        get() = prefs.getString("language", null)
        set(value) = prefs.edit().putString("language", value).apply()

    var country: String?
        get() = prefs.getString("country", null)
        set(value) = prefs.edit().putString("country", value).apply()
}
