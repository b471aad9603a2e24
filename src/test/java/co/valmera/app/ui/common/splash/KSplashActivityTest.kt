/*
 * Exercises the splash screen's launch paths. When online, it stores locale and org settings and
 * then starts LoginLandingActivity. When offline, it falls back on org settings cached in
 * PrefsHelper, and with no cache it shows a retry dialog. goOffline must run before the activity
 * is built, so the splash sees no network from its first check.
 */
package co.valmera.app.ui.common.splash

import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.utils.LocalePreferences
import co.valmera.app.utils.prefs.PrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

@RunWith(RobolectricTestRunner::class)
class KSplashActivityTest : BackendTest() {

    /**
     * A getter, so every use asks ApplicationProvider for the application context again.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    private fun goOffline() {
        // Clearing the shadow's active network info makes ConnectivityManager report no active
        // network to the app.
        shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
    }

    @Test
    fun launchChecksVersionSavesLocaleAndOpensLoginLanding() {
        val splash = Robolectric.buildActivity(KSplashActivity::class.java).setup().get()
        waitFor { shadowOf(splash).peekNextStartedActivity() != null }
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(LoginLandingActivity::class.java.name, next.component!!.className)
        // Read after the landing was started, so the locale was saved before the splash moved on.
        assertEquals("en", LocalePreferences(context).language)
        assertEquals("IN", LocalePreferences(context).country)
        assertEquals("Valmera Academy", PrefsHelper(context).orgSettings!!.data!!.orgName)
    }

    @Test
    fun onlineTheLandingTakesTheOrgSettingsSoAnEmailGetsItsCode() {
        val splash = Robolectric.buildActivity(KSplashActivity::class.java).setup().get()
        waitFor { shadowOf(splash).peekNextStartedActivity() != null }
        // The landing is built from the exact intent the splash started, so it gets whatever
        // extras the splash put there.
        val landing = Robolectric.buildActivity(LoginLandingActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        landing.findViewById<EditText>(R.id.et_phone_or_email).setText("kiran@valmera.test")
        landing.findViewById<Button>(R.id.btn_get_otp).performClick()
        // Passing means the landing's email path asked the backend for a code, which the backend
        // records as a mail line in its log.
        waitFor { backend.log.any { it.startsWith("mail to kiran@valmera.test") } }
    }

    @Test
    fun offlineWithCachedSettingsOpensLandingWithTheOrgFlags() {
        // Seeds the cache from the backend's org entry, so the offline path has settings to fall
        // back on.
        PrefsHelper(context).orgSettings = OrgSettingsResponse(backend.gson.fromJson(backend.state["org"], OrgSettingsResponse.OrgSettings::class.java))
        goOffline()
        val splash = Robolectric.buildActivity(KSplashActivity::class.java).setup().get()
        waitFor { shadowOf(splash).peekNextStartedActivity() != null }
        val next = shadowOf(splash).nextStartedActivity
        // With no network, these three extras can only have come from the cached settings.
        assertEquals(1, next.getIntExtra(LoginLandingActivity.PARAM_LOGIN_TYPE, -1))
        assertEquals(1, next.getIntExtra(LoginLandingActivity.PARAM_RETRY_VIA_CALL, -1))
        assertEquals("IN", next.getStringExtra(LoginLandingActivity.PARAM_COUNTRY_CODE))
    }

    @Test
    fun offlineWithNothingCachedShowsRetryOrExit() {
        goOffline()
        Robolectric.buildActivity(KSplashActivity::class.java).setup()
        // With no network and nothing cached, the splash starts nothing, and a dialog is the only
        // result waited for.
        waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(context.getString(R.string.network_connection_failed), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(context.getString(R.string.retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
    }
}
