package co.valmera.app.data

import co.valmera.app.data.model.login.UserModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.network.NetworkSingleton
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.prefs.PrefsHelper
import java.util.Currency
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The one access point to the app's data: preferences and the backend's services.
 */
@Singleton
class DataManager @Inject constructor(val prefs: PrefsHelper, val networkSingleton: NetworkSingleton) {

    private val services = HashMap<Class<*>, Any>()

    /**
     * The Retrofit service [service], built once on the backend's client.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getService(service: Class<T>): T = synchronized(services) {
        services.getOrPut(service) { networkSingleton.getNonPinnedRetrofit().create(service) as Any } as T
    }

    fun isLoggedIn(): Boolean = prefs.isLoggedIn()

    fun getCurrentUser(): UserModel? = prefs.user

    fun getUserId(): Int = prefs.userId

    fun getTutorId(): Int = prefs.user?.tutorId ?: -1

    /** What the org allows, as the launch's org settings brought it. */
    fun getOrganizationDetails(): OrganizationDetails? = prefs.orgSettings?.data?.organizationDetails

    /** Whether the org lets posters be shared (1) or only downloaded. */
    fun getSharingFlag(): Int? = getOrganizationDetails()?.isSharingEnabled

    fun getUserType(): Int = prefs.user?.type ?: 0

    /** The currency symbol of the org's country. */
    fun getCurrencySymbol(): String {
        val country = prefs.orgSettings?.data?.countryISO ?: "IN"
        return try {
            Currency.getInstance(Locale("", country)).getSymbol(Locale("en", country))
        } catch (e: IllegalArgumentException) {
            "₹"
        }
    }

    /** The same as [getCurrencySymbol]. */
    val currencySymbol: String
        @JvmName("currencySymbolValue") get() = getCurrencySymbol()

    /** The user's default state for purchases, or null. */
    val selectedState: String? get() = prefs.state

    fun setState(state: String?) {
        prefs.state = state
    }

    /** The help chat's parameter that the org settings name. */
    fun getHelpChatParam(): String = prefs.orgSettings?.data?.helpChatParam ?: ""

    fun getCurrentUserId(): Int = getUserId()

    fun getUserName(): String = prefs.user?.name.orEmpty()

    fun getCurrentUserName(): String? = prefs.user?.name

    fun getLoginId(): String = getUserId().toString()

    /** The video quality the user last picked in a player, e.g. "720p". */
    fun getSelectedQuality(): String? = prefs.getString("selected_quality")

    fun getLastSessionId(): String? = prefs.getString("last_session_id")

    fun setLastSessionId(id: String) = prefs.putString("last_session_id", id)

    fun getActiveBatchId(): String = prefs.getString("active_batch_id").orEmpty()

    val isTutor: Boolean get() = getUserType() == AppConstants.UserType.TUTOR.value

    val isStudent: Boolean get() = getUserType() == AppConstants.UserType.STUDENT.value
}
