package co.valmera.app.ui.common.loginV2

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.utils.prefs.PrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginLandingActivityTest : BackendTest() {

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    private fun landing(): LoginLandingActivity {
        val intent = Intent(context, LoginLandingActivity::class.java)
            .putExtra(LoginLandingActivity.PARAM_SHOW_ALTERNATE_OPTION, 1).putExtra(LoginLandingActivity.PARAM_MANUAL_OTP, 1)
        return Robolectric.buildActivity(LoginLandingActivity::class.java, intent).setup().get()
    }

    private fun LoginLandingActivity.getOtp(phoneOrEmail: String) {
        findViewById<EditText>(R.id.et_phone_or_email).setText(phoneOrEmail)
        findViewById<Button>(R.id.btn_get_otp).performClick()
    }

    /** Asks for an OTP for [mobile], enters the code from the stand-in's SMS log plus [shift], verifies. */
    private fun LoginLandingActivity.enterOtp(mobile: String, shift: Int = 0) {
        getOtp(mobile)
        val otp = supportFragmentManager.findFragmentById(R.id.otp_container) as OtpFragment
        waitFor { otp.otpBinding.tvRetryServerText.visibility == View.VISIBLE }
        val code = backend.log.last { it.startsWith("SMS to $mobile") }.takeLast(4).toInt()
        otp.otpBinding.otpEt.setText(String.format("%04d", (code + shift) % 10000))
        otp.otpBinding.llVerifyOtp.performClick()
    }

    @Test
    fun theCodeFromTheSmsSignsTheTutorIn() {
        val activity = landing()
        activity.enterOtp("9876500001")
        waitFor { activity.findViewById<TextView>(R.id.tv_login_status).text.toString() == "Signed in as Asha Verma" }
        assertEquals(1, PrefsHelper(context).user!!.id)
    }

    @Test
    fun aWrongCodeShowsTheServersMessageAndStays() {
        val activity = landing()
        activity.enterOtp("9876500001", shift = 1)
        waitFor { ShadowToast.getTextOfLatestToast() == "The OTP you entered is incorrect" }
        assertFalse(PrefsHelper(context).isLoggedIn())
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.otp_container) is OtpFragment)
    }

    @Test
    fun anEmptyOrMalformedNumberIsRefused() {
        val activity = landing()
        activity.getOtp("")
        assertEquals(context.getString(R.string.please_enter_mobile_or_email), ShadowToast.getTextOfLatestToast())
        activity.getOtp("12345")
        assertEquals(context.getString(R.string.please_enter_valid_mobile), ShadowToast.getTextOfLatestToast())
        assertTrue(backend.log.none { it.contains("OTP") })
    }
}
