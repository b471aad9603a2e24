/*
 * Drives LoginLandingActivity under Robolectric through OTP sign-in against the backend that
 * BackendTest provides, and checks results through toasts, PrefsHelper and the backend's log.
 * Every test builds the activity from the same intent. getOtp types a number and clicks Get OTP.
 * otpCounting and enterOtp then find the OtpFragment in otp_container and wait until its retry
 * text is visible, which marks the countdown as started. enterOtp reads the code back from the
 * backend log, and idle moves the paused main looper's clock so countdown ticks run without real
 * waiting.
 */
package co.valmera.app.ui.common.loginV2

import android.content.Context
import android.content.Intent
import android.os.Looper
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginLandingActivityTest : BackendTest() {

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * A getter, so every access builds a new Intent; both extras are set to 1.
     */
    private val intent get() = Intent(context, LoginLandingActivity::class.java)
        .putExtra(LoginLandingActivity.PARAM_SHOW_ALTERNATE_OPTION, 1).putExtra(LoginLandingActivity.PARAM_MANUAL_OTP, 1)

    private fun landing(): LoginLandingActivity = Robolectric.buildActivity(LoginLandingActivity::class.java, intent).setup().get()

    /** Asks for an OTP for [mobile] and waits for the resend countdown. */
    private fun LoginLandingActivity.otpCounting(mobile: String): OtpFragment {
        getOtp(mobile)
        val otp = supportFragmentManager.findFragmentById(R.id.otp_container) as OtpFragment
        waitFor { otp.otpBinding.tvRetryServerText.visibility == View.VISIBLE }
        return otp
    }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Keeps only the digits of the retry text and parses them, so digits 0045 in the text read as
     * 45; a text with no digits makes toInt throw.
     */
    private fun OtpFragment.shownCount(): Int = otpBinding.tvRetryServerText.text.toString().filter { it.isDigit() }.toInt()

    private fun LoginLandingActivity.getOtp(phoneOrEmail: String) {
        findViewById<EditText>(R.id.et_phone_or_email).setText(phoneOrEmail)
        findViewById<Button>(R.id.btn_get_otp).performClick()
    }

    /** Asks for an OTP for [mobile], enters the code from the stand-in's SMS log plus [shift], verifies. */
    private fun LoginLandingActivity.enterOtp(mobile: String, shift: Int = 0) {
        getOtp(mobile)
        val otp = supportFragmentManager.findFragmentById(R.id.otp_container) as OtpFragment
        waitFor { otp.otpBinding.tvRetryServerText.visibility == View.VISIBLE }
        // Takes the newest log line for this number and parses its last four characters, so that
        // line must end in the four-digit code.
        val code = backend.log.last { it.startsWith("SMS to $mobile") }.takeLast(4).toInt()
        // The modulo keeps a shifted code to four digits: code 9999 with shift 1 gives 10000 %
        // 10000 = 0, which is typed as 0000.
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
        // The OtpFragment still sitting in otp_container shows that the screen did not move on.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.otp_container) is OtpFragment)
    }

    @Test
    fun aFailedResendBringsResendBack() {
        val otp = landing().otpCounting("9876500001")
        idle(46)
        // Changes the backend's org state after the first OTP was sent, so only the resend meets
        // retryOtpCount 0.
        backend.state.getAsJsonObject("org").addProperty("retryOtpCount", 0)
        otp.otpBinding.resend.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == context.getString(R.string.otp_generate_error) }
        assertEquals(View.VISIBLE, otp.otpBinding.resend.visibility)
    }

    @Test
    fun leavingDuringTheCountdownAndComingBackKeepsOneCountdown() {
        val controller = Robolectric.buildActivity(LoginLandingActivity::class.java, intent).setup()
        val otp = controller.get().otpCounting("9876500001")
        // Takes the activity through stop and back to resume while the countdown runs; the same
        // fragment instance is read afterwards.
        controller.pause().stop()
        controller.restart().start().resume()
        idle(1)
        val shown = otp.shownCount()
        idle(5)
        // After one settling second, five more seconds must lower the shown number by exactly
        // five; a second countdown writing the same text would break this.
        assertEquals(shown - 5, otp.shownCount())
    }

    @Test
    fun anEmptyOrMalformedNumberIsRefused() {
        val activity = landing()
        activity.getOtp("")
        assertEquals(context.getString(R.string.please_enter_mobile_or_email), ShadowToast.getTextOfLatestToast())
        activity.getOtp("12345")
        assertEquals(context.getString(R.string.please_enter_valid_mobile), ShadowToast.getTextOfLatestToast())
        // Both refusals happen before any request is made: no backend log line mentions OTP.
        assertTrue(backend.log.none { it.contains("OTP") })
    }
}
