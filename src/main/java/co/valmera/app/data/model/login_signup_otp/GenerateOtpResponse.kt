package co.valmera.app.data.model.login_signup_otp

import co.valmera.app.data.model.login.UserModel

/**
 * The answer to an OTP generate or resend: the OTP session, and the org's manual-OTP flag
 * (-1 when the server leaves it unset).
 */
data class GenerateOtpResponse(
    val sessionId: Long = 0,
    val isManualOtp: Int = -1
)

/**
 * The answer to a verified OTP: the signed-in user's token and the user.
 */
data class VerifyOtpResponse(
    val token: String? = null,
    val user: UserModel? = null
)
