package co.valmera.app.data.model.login_signup_otp

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/**
 * What the org allows and how it works, sent with the org settings at launch.
 */
data class OrganizationDetails(
    val isGenericShare: Int? = null,
    val countryISO: String? = null,
    val mobileRegex: String? = null,
    val saveUserInfoType: Int? = null,
    val isInternational: Int? = null,
    /** 1: recharges go through help and support instead of an in-app payment. */
    val rechargeViaHelpAndSupport: Int? = null,
    /** 1: marketing posters may be shared on social apps. */
    val isSharingEnabled: Int? = null,
    val helpAndSupport: HelpAndSupport? = null,
    /** 1: videos may not play while the screen is cast to another display. */
    val restrictScreenCast: Int? = null,
    /** 1: a video keeps playing in picture-in-picture when the user leaves the player. */
    val isPictureInPictureEnabled: Int? = null
) {
    data class HelpAndSupport(val deeplink: DeeplinkModel? = null)
}
