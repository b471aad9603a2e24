package co.valmera.app.ui.tutor.batchdetails.resources.ytcustom

import android.content.Context
import androidx.lifecycle.ViewModel
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.network.services.SplashService
import co.valmera.app.data.network.services.TutorService
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.network.config.CredentialProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * The YouTube resource player's data: the org's sharing and protection settings, the apps that
 * may not run beside the video (kept in the "blocked_packages" preferences), and the watch time
 * it reports.
 */
class YTPlayerViewModel @Inject constructor(private val dataManager: DataManager, private val context: Context) : ViewModel() {

    private val disposables = CompositeDisposable()

    /** The player page's origin: the app's backend. */
    fun getPlayerSource(): String = CredentialProvider.baseUrl

    fun getOrganizationDetails(): OrganizationDetails? = dataManager.getOrganizationDetails()

    fun isMultipleDisplayBlocked(): Boolean =
        dataManager.prefs.orgSettings?.data?.blockMultipleDisplay == AppConstants.FeatureToggle.YES.value

    /**
     * Reports [seconds] watched. It runs on its own, not with this view model's calls: the screen
     * reports its last seconds while it closes, when this view model has already been cleared.
     */
    fun updateWatchDuration(seconds: Long, videoId: String?, source: String?, sourceId: String?) {
        val body = JsonObject().apply {
            addProperty("videoId", videoId)
            addProperty("source", source)
            addProperty("sourceId", sourceId)
            addProperty("seconds", seconds)
        }
        dataManager.getService(TutorService::class.java).updateWatchDuration(body)
            .subscribeOn(Schedulers.io())
            .subscribe({}, { ErrorLogger.logException(it) })
    }

    /** Keeps the server's list of blocked packages where the screens read it. */
    fun fetchBlockedPackages() {
        disposables.add(dataManager.getService(SplashService::class.java).getBlockedPackages()
            .subscribeOn(Schedulers.io())
            .subscribe({ answer ->
                context.getSharedPreferences(BaseActivity.BLOCKED_PACKAGES_PREFS, Context.MODE_PRIVATE).edit()
                    .putString(BaseActivity.BLOCKED_PACKAGES_KEY, Gson().toJson(answer.packages ?: arrayListOf<String>())).apply()
            }, { ErrorLogger.logException(it) }))
    }

    override fun onCleared() {
        disposables.clear()
    }
}
