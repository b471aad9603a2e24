/*
 * Each method sends one request through execute and passes the answer to the view. Calls that only
 * report something (progress, subscriber data, error logs) just log their failures.
 * fetchBlockedPackages saves the list as JSON under BaseActivity's preference keys before giving
 * it to the view. logPlayerError makes two requests in a row: it first asks a separate IP service
 * for the address, then sends the error with the address or without it.
 */
package co.valmera.app.ui.common.player.online

import android.content.Context
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.jwplayer.SubscriberData
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.network.services.IpAddressService
import co.valmera.app.data.network.services.PlayerService
import co.valmera.app.data.network.services.SplashService
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.common.utils.isTrue
import co.valmera.app.utils.ErrorLogger
import com.google.gson.Gson
import com.google.gson.JsonObject
import javax.inject.Inject

/**
 * The online player's backend: hosted video addresses, the blocked packages (also kept in the
 * "blocked_packages" preferences), watch progress and views, subscriber events and player errors
 * with the caller's IP address.
 */
class OnlinePlayerPresenter<V : OnlinePlayerView> @Inject constructor(dataManager: DataManager) : BasePresenter<V>(dataManager) {

    private val service: PlayerService get() = dataManager.getService(PlayerService::class.java)

    fun fetchVideoUrl(url: String?, id: String?) {
        // A missing or JSON-null "url" gives null, and so does a failed request. Either way the
        // view gets exactly one onVideoUrlFetched call.
        execute(service.getVideoUrl(id, url), { mvpView?.onVideoUrlFetched(it["url"]?.takeIf { u -> !u.isJsonNull }?.asString) },
            { mvpView?.onVideoUrlFetched(null) })
    }

    fun getOrganizationDetails(): OrganizationDetails? = dataManager.getOrganizationDetails()

    fun isPictureInPictureEnabled(): Boolean = getOrganizationDetails()?.isPictureInPictureEnabled.isTrue()

    fun fetchBlockedPackages() {
        execute(dataManager.getService(SplashService::class.java).getBlockedPackages(), { answer ->
            val packages = answer.packages ?: ArrayList()
            ValmeraApplication.context.getSharedPreferences(BaseActivity.BLOCKED_PACKAGES_PREFS, Context.MODE_PRIVATE)
                .edit().putString(BaseActivity.BLOCKED_PACKAGES_KEY, Gson().toJson(packages)).apply()
            mvpView?.onBlockedPackagesFetched(packages)
        }, { ErrorLogger.logException(it) })
    }

    /** Logs a player error at the backend with the caller's IP address, then hands both to the view. */
    fun logPlayerError(params: HashMap<String, Any>) {
        // The IP service is created from its own Retrofit instance on networkSingleton, not
        // through getService.
        val ipService = dataManager.networkSingleton.getIpAddressRetrofit().create(IpAddressService::class.java)
        execute(ipService.getIpAddress(), { ip ->
            ip["ip"]?.takeIf { !it.isJsonNull }?.let { params["ip_address"] = it.asString }
            // The error log is sent in the background, and the view is told without waiting for
            // the log to finish.
            execute(service.logPlayerError(params), {}, { ErrorLogger.logException(it) })
            mvpView?.onIpAddressFetched(ip, params)
        }, {
            // If the IP lookup fails, the error is still logged without "ip_address", and the view
            // gets a null response.
            execute(service.logPlayerError(params), {}, { e -> ErrorLogger.logException(e) })
            mvpView?.onIpAddressFetched(null, params)
        })
    }

    /** [count] 1 counts a view; [watchedMs] -1 when no watch-time limit applies; [eventType] 1 count, 2 view. */
    fun updateVideoProgress(contentId: String, watchedMs: Long, count: Int, position: Long, eventType: Int) {
        val body = JsonObject().apply {
            addProperty("watchedMs", watchedMs)
            addProperty("count", count)
            addProperty("position", position)
            addProperty("eventType", eventType)
        }
        // Failures are only logged. The view is not told whether progress was saved.
        execute(service.updateVideoProgress(contentId, body), {}, { ErrorLogger.logException(it) })
    }

    fun postSubscriberData(data: SubscriberData) {
        execute(service.postSubscriberData(data), {}, { ErrorLogger.logException(it) })
    }
}
