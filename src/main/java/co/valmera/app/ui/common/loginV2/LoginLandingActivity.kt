package co.valmera.app.ui.common.loginV2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/**
 * The login's landing screen, opened by the splash with the org's login flags.
 */
class LoginLandingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_landing)
        findViewById<TextView>(R.id.tv_login_flags).text = FLAGS.joinToString("\n") { key ->
            "$key: " + if (key == PARAM_COUNTRY_CODE) intent.getStringExtra(key) else intent.getIntExtra(key, 0)
        }
    }

    companion object {
        const val PARAM_LOGIN_TYPE = "param_login_type"
        const val PARAM_SHOW_ALTERNATE_OPTION = "param_show_alternate_option"
        const val PARAM_RETRY_VIA_CALL = "param_retry_via_call"
        const val PARAM_MOBILE_VERIFICATION = "param_mobile_verification"
        const val PARAM_PARENT_LOGIN = "param_parent_login"
        const val PARAM_COUNTRY_CODE = "param_country_code"
        const val PARAM_MANUAL_OTP = "param_manual_otp"
        const val PARAM_GUEST_LOGIN = "param_guest_login"
        private val FLAGS = listOf(PARAM_LOGIN_TYPE, PARAM_SHOW_ALTERNATE_OPTION, PARAM_RETRY_VIA_CALL, PARAM_MOBILE_VERIFICATION,
            PARAM_PARENT_LOGIN, PARAM_COUNTRY_CODE, PARAM_MANUAL_OTP, PARAM_GUEST_LOGIN)

        fun start(context: Context, loginType: Int, toShowAlternateOption: Int, isRetryViaCallEnabled: Int,
                  isMobileVerificationRequired: Int, isParentLoginAvailable: Int, countryCode: String,
                  isManualOTP: Int, guestLoginEnabled: Int) {
            context.startActivity(Intent(context, LoginLandingActivity::class.java)
                .putExtra(PARAM_LOGIN_TYPE, loginType)
                .putExtra(PARAM_SHOW_ALTERNATE_OPTION, toShowAlternateOption)
                .putExtra(PARAM_RETRY_VIA_CALL, isRetryViaCallEnabled)
                .putExtra(PARAM_MOBILE_VERIFICATION, isMobileVerificationRequired)
                .putExtra(PARAM_PARENT_LOGIN, isParentLoginAvailable)
                .putExtra(PARAM_COUNTRY_CODE, countryCode)
                .putExtra(PARAM_MANUAL_OTP, isManualOTP)
                .putExtra(PARAM_GUEST_LOGIN, guestLoginEnabled))
        }
    }
}
