package co.valmera.app.data.model.splash

import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.jwplayer.HelpVideoData

/**
 * The organisation's settings, sent with the version check.
 */
data class OrgSettingsResponse(val data: OrgSettings? = null) {
    data class OrgSettings(
        val orgId: Int = 0,
        val orgName: String? = null,
        val defaultLanguage: String = "en",
        val countryCode: String = "IN",
        val deviceCountry: String = "",
        val loginType: Int = 0,
        val toShowAlternateOption: Int = 0,
        val isRetryViaCallEnabled: Int = 0,
        val isMobileVerificationRequired: Int = 0,
        val isParentLoginAvailable: Int = 0,
        val isManualOTP: Int = 1,
        val guestLoginEnabled: Int = 0,
        val countryISO: String? = null,
        val retryOtpCount: Int = 0,
        val isInternational: Int = 0,
        val otpDescriptionForMobile: String? = null,
        val otpDescriptionForEmail: String? = null,
        val otpHeading: String? = null,
        val currencySymbol: String = "₹",
        val organizationDetails: OrganizationDetails? = null,
        val mobilePattern: String? = null,
        val mobileRegex: String? = null,
        val createNotifications: Int = 0,
        val helpChatParam: String? = null,
        val helpVideos: ArrayList<HelpVideoData?>? = null,
        /** 1: tutors may attach voice notes to homework remarks. */
        val voiceNote: Int = 0,
        /** 1: protected videos stop while a second display is attached. */
        val blockMultipleDisplay: Int = 0
    )
}

/**
 * The version check's answer: whether an update is needed, and the org settings.
 */
data class VersionResponse(
    val forceUpdate: Int = 0,
    val latestVersion: String? = null,
    val message: String? = null,
    val orgSettings: OrgSettingsResponse.OrgSettings? = null
)
