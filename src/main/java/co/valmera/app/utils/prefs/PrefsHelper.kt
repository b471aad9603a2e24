/*
 * Keeps session data in the private "valmera_prefs" file. The token and plain strings are stored
 * as they are. The user and org settings are stored as Gson JSON, which each read parses again
 * into a new object. Setters write with apply, so they return before the disk write, while reads
 * see the new value at once. isLoggedIn needs both a token and a stored user.
 */
package co.valmera.app.utils.prefs

import android.content.Context
import android.content.SharedPreferences
import co.valmera.app.data.model.login.UserModel
import co.valmera.app.data.model.splash.OrgSettingsResponse
import com.google.gson.Gson
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The app's preferences: the signed-in user and token, and the org settings.
 */
@Singleton
class PrefsHelper @Inject constructor(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("valmera_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    var accessToken: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_TOKEN, value).apply()

    /**
     * Setting null stores null for the key, which SharedPreferences treats as a removal, so the
     * getter returns null again.
     */
    var user: UserModel?
        get() = prefs.getString(KEY_USER, null)?.let { gson.fromJson(it, UserModel::class.java) }
        set(value) = prefs.edit().putString(KEY_USER, value?.let { gson.toJson(it) }).apply()

    var orgSettings: OrgSettingsResponse?
        get() = prefs.getString(KEY_ORG_SETTINGS, null)?.let { gson.fromJson(it, OrgSettingsResponse::class.java) }
        set(value) = prefs.edit().putString(KEY_ORG_SETTINGS, value?.let { gson.toJson(it) }).apply()

    var phoneNumber: String?
        get() = prefs.getString(KEY_PHONE, null)
        set(value) = prefs.edit().putString(KEY_PHONE, value).apply()

    var email: String?
        get() = prefs.getString(KEY_EMAIL, null)
        set(value) = prefs.edit().putString(KEY_EMAIL, value).apply()

    var state: String?
        get() = prefs.getString(KEY_STATE, null)
        set(value) = prefs.edit().putString(KEY_STATE, value).apply()

    fun getOrgSettingsResponse(): OrgSettingsResponse? = orgSettings

    fun getWebEngageLuid(): String? = prefs.getString(KEY_WEBENGAGE_LUID, null)

    /**
     * -1 stands for no stored user.
     */
    val userId: Int get() = user?.id ?: -1

    /** A stored text setting of any screen, by its key. */
    fun getString(key: String): String? = prefs.getString(key, null)

    /**
     * Writes into the same file as the fields above. A key equal to one of the constants below
     * overwrites that field.
     */
    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun isLoggedIn(): Boolean = accessToken != null && user != null

    companion object {
        private const val KEY_TOKEN = "access_token"
        private const val KEY_USER = "user"
        private const val KEY_ORG_SETTINGS = "org_settings"
        private const val KEY_PHONE = "phone_number"
        private const val KEY_EMAIL = "email"
        private const val KEY_STATE = "state"
        private const val KEY_WEBENGAGE_LUID = "webengage_luid"
    }
}
