/*
 * The shared OTP view model's verify stream drives the screen. A success removes the OTP fragment
 * and replaces the input with a signed-in line, an error shows its message, and loading is
 * ignored. The Get OTP button validates the typed text, then hosts a fresh OtpFragment whose
 * submit callback comes back here to verify. A user already signed in on start is shown as such
 * straight away.
 */
package co.valmera.app.ui.common.loginV2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.View
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.login.UserModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.login.LoginBottomSheetActivityViewModel
import co.valmera.app.utils.AppConstants
import com.truecaller.android.sdk.TrueProfile
import kotlinx.android.synthetic.main.activity_login_landing.*

/**
 * The login's landing screen, opened by the splash with the org's login flags: enter a mobile
 * number (or an email, where the org shows the alternate option), then the OTP in [OtpFragment];
 * the verified user is signed in and named here.
 */
class LoginLandingActivity : BaseActivity(), OtpFragment.OtpSubmitListener {

    private lateinit var viewModel: LoginBottomSheetActivityViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_landing)
        getActivityComponent().inject(this)
        viewModel = ViewModelProvider(this, vmFactory).get(LoginBottomSheetActivityViewModel::class.java)
        viewModel.verifyState.observe(this) { resource ->
            when (resource.status) {
                ResourceStatus.SUCCESS -> showSignedIn(resource.data?.user)
                ResourceStatus.ERROR -> showError(resource.error?.message)
                else -> {}
            }
        }
        btn_get_otp.setOnClickListener { onGetOtp() }
        // Shows a stored sign-in without any backend call.
        if (getDataManager().isLoggedIn()) showSignedIn(getDataManager().getCurrentUser())
    }

    private fun onGetOtp() {
        val input = et_phone_or_email.text.toString().trim()
        // Email is accepted only when the launcher passed YES for the alternate option; a missing
        // extra reads as 0, so email is off by default.
        val emailAllowed = intent.getIntExtra(PARAM_SHOW_ALTERNATE_OPTION, 0) == AppConstants.YesNo.YES.value
        // The org's mobile regex wins; without org settings the input must be exactly ten digits,
        // since Regex.matches needs the whole string to match.
        val mobilePattern = viewModel.prefs.orgSettings?.data?.mobilePattern ?: "^[0-9]{10}$"
        when {
            input.isEmpty() -> showToast(if (emailAllowed) R.string.please_enter_mobile_or_email else R.string.please_enter_mobile)
            emailAllowed && Patterns.EMAIL_ADDRESS.matcher(input).matches() -> showOtp(input)
            !Regex(mobilePattern).matches(input) -> showToast(R.string.please_enter_valid_mobile)
            else -> showOtp(input)
        }
    }

    private fun showOtp(phoneOrEmail: String) {
        hideKeyboard()
        // Manual OTP entry defaults to YES when the extra is missing.
        val fragment = OtpFragment.newInstance(intent.getIntExtra(PARAM_MANUAL_OTP, AppConstants.YesNo.YES.value), AppConstants.OtpEventType.LOGIN)
        // commitNow adds the fragment synchronously, so it exists before its credentials are set
        // below; any earlier OTP fragment in the container is replaced.
        supportFragmentManager.beginTransaction().replace(R.id.otp_container, fragment).commitNow()
        fragment.receivedCredentials = phoneOrEmail
    }

    override fun onOTPSubmit(phoneOrEmail: String, otp: String, otpType: Int, sessionId: Long, manualMode: Boolean, profile: TrueProfile?) {
        // Only the fields the verify call needs are passed on; manual mode and the profile are not
        // used here.
        viewModel.verifyOtp(phoneOrEmail, otp, otpType, sessionId)
    }

    private fun showSignedIn(user: UserModel?) {
        supportFragmentManager.findFragmentById(R.id.otp_container)?.let {
            supportFragmentManager.beginTransaction().remove(it).commitNow()
        }
        ll_login_input.visibility = View.GONE
        // Falls back from name to mobile to an empty string, so a null user still gives the
        // signed-in text.
        tv_login_status.text = getString(R.string.signed_in_as, user?.name ?: user?.mobile ?: "")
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

        /**
         * Every flag travels as an extra under its key above, the country code as a String and the
         * rest as Int.
         */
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
