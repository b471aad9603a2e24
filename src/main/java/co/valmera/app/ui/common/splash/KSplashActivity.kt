/*
 * Runs the launch gate for the app. After injection and attaching the presenter, it stops when
 * checkDeviceRooted() reports true, restarts the task for a kill action, or checks the package
 * name and asks the presenter for a version check. The presenter then calls back through
 * SplashView in one of two ways. With org settings, the locale and country are saved and passed to
 * the login screen. With a network error, the user is offered retry or exit. Each path that
 * reaches login finishes this activity.
 */
package co.valmera.app.ui.common.splash

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import co.valmera.app.R
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.settings.config.AppConfig
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.LocalePreferences
import co.valmera.app.utils.LocaleUtils
import java.util.Locale
import java.util.TimeZone
import javax.inject.Inject

class KSplashActivity : BaseActivity(), SplashView {

    @Inject
    lateinit var presenter: SplashPresenter<SplashView>

    @Inject
    lateinit var preferences: DataManager

    private var handler: Handler? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Injection must come before attachView, since presenter is a lateinit field that is only
        // set by this call.
        getActivityComponent().inject(this)
        presenter.attachView(this)

        // When checkDeviceRooted() returns true nothing else happens here, so no version check or
        // navigation starts.
        if (!checkDeviceRooted()) {
            // A kill action restarts the whole task instead of continuing the launch
            if(intent.action == "ACTION_KILL"){
                restartApp()
            } else{
                validateAppClone()
            }
        }
    }

    /**
     * Prefers the network country ISO, then the SIM country ISO, and falls back to "IN" when both
     * are empty; e.g. an empty network ISO and a SIM ISO of "ae" gives "ae".
     */
    override fun getCountryCode(): String {
        val telephonyManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        var countryCode = "IN"
        if (TextUtils.isEmpty(telephonyManager.networkCountryIso)) {
            if (TextUtils.isEmpty(telephonyManager.simCountryIso)) {
                countryCode = "IN"
            } else {
                countryCode = telephonyManager.simCountryIso
            }
        } else {
            countryCode = telephonyManager.networkCountryIso
        }

        return countryCode
    }


    /**
     * The unused index parameter only fits the dialog click listener signature; retry repeats the
     * same version check that validateAppClone starts.
     */
    private fun retryConnection(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
        presenter.checkVersion(Integer.parseInt(AppConfig.versionCode), AppConfig.versionName)
    }

    private fun exitOnCancel(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
        finish()
    }

    /**
     * With a connection present the error is skipped and login opens through navigateToLogin()
     * without a type; otherwise a non-cancelable dialog leaves only retry or exit.
     */
    override fun showNetworkError() {
        if (presenter.isNetworkAvailable()) {
            navigateToLogin()
        } else {
            AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.network_connection_failed)
                    .setPositiveButton(R.string.retry) { dialogInterface, i -> retryConnection(dialogInterface, i) }
                    .setNegativeButton(R.string.exit) { dialogInterface, i -> exitOnCancel(dialogInterface, i) }
                    .create().show()
        }
    }

    override fun navigateToLogin(loginType: Int) {
        // Opens login with fixed YesNo flags and the telephony country, in place of the per-org
        // values that onOrgSettingsLoaded passes.
        LoginLandingActivity.start(this, loginType, AppConstants.YesNo.NO.value, AppConstants.YesNo.NO.value,
                AppConstants.YesNo.NO.value, AppConstants.YesNo.YES.value, getCountryCode(),
                AppConstants.YesNo.YES.value, AppConstants.YesNo.NO.value)
        finish()
    }

    override fun onOrgSettingsLoaded(orgSettings: OrgSettingsResponse.OrgSettings?) {
        if (orgSettings != null) {

            // Language is stored lowercase and country uppercase, so "EN" and "in" are saved as
            // "en" and "IN", before login opens.
            saveLocaleAndCountry(orgSettings.defaultLanguage.toLowerCase(Locale.ROOT), orgSettings.countryCode.toUpperCase(Locale.ROOT))

            // The org settings drive the login screen, online after 1500 ms, offline directly.
            // Any loginType other than 1 is sent as 0.
            val openLogin = Runnable {
                // An empty deviceCountry falls back to the telephony lookup in getCountryCode.
                val countryCode = if (TextUtils.isEmpty(orgSettings.deviceCountry)) getCountryCode() else orgSettings.deviceCountry
                LoginLandingActivity.start(this, if (orgSettings.loginType == 1) 1 else 0, orgSettings.toShowAlternateOption, orgSettings.isRetryViaCallEnabled, orgSettings.isMobileVerificationRequired, orgSettings.isParentLoginAvailable,
                        countryCode, orgSettings.isManualOTP, orgSettings.guestLoginEnabled)
                finish()
            }
            if (presenter.isNetworkAvailable()) {
                Handler(Looper.getMainLooper()).postDelayed(openLogin, 1500)

            } else {
                openLogin.run()
            }

        } else {
            // A null settings object is handled the same way as a network failure.
            showNetworkError()
        }
    }

    // Only the expected package, or a "test"/"app" suffix, may continue past the splash
    fun validateAppClone() {
        val source = "com.example.academy"
        // Takes the text after the last dot, e.g. "com.example.academy" gives "academy"; the check
        // then passes on an exact match with AppConfig.packageName or on that last segment.
        val packageName = source.substring(source.lastIndexOf(".") + 1)
        if (source != AppConfig.packageName && packageName != "test" && packageName != "app") {
            // A failed check shows a toast and finishes without starting any version check.
            showToast(R.string.cloning_is_restricted)
            finish()
        } else {
            presenter.checkVersion(Integer.parseInt(AppConfig.versionCode), AppConfig.versionName)
        }
    }

    override fun getTimeZoneId(): String {
        return TimeZone.getDefault().id
    }

    override fun onDestroy() {
        if (handler != null) {
            handler!!.removeCallbacksAndMessages(null)
        }
        super.onDestroy()
    }

    /**
     * Writes the same language and country pair to LocalePreferences and to LocaleUtils, the
     * latter with the application context.
     */
    fun saveLocaleAndCountry(localeCode: String, countryCode: String) {
        LocalePreferences(this).language = localeCode
        LocalePreferences(this).country = countryCode
        LocaleUtils.save(this.applicationContext, localeCode, countryCode)
    }
    fun restartApp() {
        showMessage(getString(R.string.attempting_restart))
        // makeRestartActivityTask builds an intent that relaunches the launcher activity in a
        // cleared task; exit(0) then ends the process so the relaunch starts in a new one.
        val intent: Intent? = packageManager.getLaunchIntentForPackage(packageName)
        val componentName: ComponentName? = intent?.component
        val mainIntent: Intent = Intent.makeRestartActivityTask(componentName)
        startActivity(mainIntent)
        Runtime.getRuntime().exit(0)
    }
}
