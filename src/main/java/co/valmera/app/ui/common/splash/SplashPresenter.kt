package co.valmera.app.ui.common.splash

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.network.services.SplashService
import co.valmera.app.ui.base.BasePresenter
import javax.inject.Inject

/**
 * Runs the version check, which also brings the org settings; they are kept in preferences so that
 * an offline start can use them.
 */
class SplashPresenter<V : SplashView> @Inject constructor(dataManager: DataManager) : BasePresenter<V>(dataManager) {

    fun checkVersion(versionCode: Int, versionName: String) {
        val view = mvpView ?: return
        val cached = dataManager.prefs.orgSettings?.data
        if (!isNetworkAvailable()) {
            if (cached != null) view.onOrgSettingsLoaded(cached) else view.showNetworkError()
            return
        }
        execute(dataManager.getService(SplashService::class.java)
            .checkVersion(versionCode, versionName, view.getCountryCode(), view.getTimeZoneId()), { response ->
            if (response.forceUpdate == 1) {
                // This version may no longer run: the launch stops here.
                mvpView?.showError(response.message)
                return@execute
            }
            if (response.orgSettings != null) {
                dataManager.prefs.orgSettings = OrgSettingsResponse(response.orgSettings)
            }
            mvpView?.onOrgSettingsLoaded(response.orgSettings)
        }, {
            if (cached != null) mvpView?.onOrgSettingsLoaded(cached) else mvpView?.showNetworkError()
        })
    }
}
