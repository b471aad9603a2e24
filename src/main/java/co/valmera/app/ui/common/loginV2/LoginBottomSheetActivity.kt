package co.valmera.app.ui.common.loginV2

import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.AppConstants

/**
 * Asks for an OTP sent to [PARAM_PHONE_OR_EMAIL] on behalf of a caller that holds
 * [PARAM_ACTIVITY_TOKEN]: [OtpFragment] returns the entered OTP and its session as the result.
 */
class LoginBottomSheetActivity : BaseActivity() {

    var activityToken: String? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_bottom_sheet)
        getActivityComponent().inject(this)
        activityToken = intent.getStringExtra(PARAM_ACTIVITY_TOKEN)
        val fragment = OtpFragment.newInstance(AppConstants.YesNo.YES.value, AppConstants.OtpEventType.LOGIN)
        supportFragmentManager.beginTransaction().replace(R.id.otp_container, fragment).commitNow()
        // The fragment takes credentials only once it is visible, i.e. after the window is attached.
        window.decorView.post { fragment.receivedCredentials = intent.getStringExtra(PARAM_PHONE_OR_EMAIL) }
    }

    companion object {
        const val PARAM_PHONE_OR_EMAIL = "param_phone_or_email"
        const val PARAM_ACTIVITY_TOKEN = "param_activity_token"
    }
}
