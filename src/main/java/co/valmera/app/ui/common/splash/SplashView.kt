package co.valmera.app.ui.common.splash

import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.ui.base.MvpView

/**
 * What the splash screen offers its presenter: country code, time zone, loaded settings, network
 * errors and navigation to login.
 */
interface SplashView : MvpView {
    fun getCountryCode(): String
    fun showNetworkError()
    fun navigateToLogin(loginType: Int = 0)
    fun onOrgSettingsLoaded(orgSettings: OrgSettingsResponse.OrgSettings?)
    fun getTimeZoneId(): String
}
