/*
 * Reads org details, the user and the settings from the data manager, and runs the SMS and
 * live-stream calls through execute. Each call shows loading first and tells the view on success.
 * shouldOpenHelpAndSupport is true only when the org's recharge flag is 1 and a help-and-support
 * deeplink exists. Both recharges send the same JSON body of payment id, amount and units, built
 * by rechargeBody.
 */
package co.valmera.app.ui.tutor.smsrecharge

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.login.UserModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.network.services.TutorService
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonObject
import javax.inject.Inject

/**
 * SMS credits and live-stream hours: who may recharge, the current credits and price, and the
 * recharge of a payment made through the checkout.
 */
class SmsRechargePresenter<V : SmsRechargeView> @Inject constructor(dataManager: DataManager) : BasePresenter<V>(dataManager) {

    /**
     * A getter, so each read asks the data manager again.
     */
    val organizationDetails: OrganizationDetails? get() = dataManager.getOrganizationDetails()

    private val service: TutorService get() = dataManager.getService(TutorService::class.java)

    /** The org sells credits through help and support, not in the app. */
    fun shouldOpenHelpAndSupport(): Boolean =
        organizationDetails?.rechargeViaHelpAndSupport == 1 && organizationDetails?.helpAndSupport?.deeplink != null

    /** Only a tutor may buy the org's credits. */
    fun canRecharge(): Boolean = dataManager.isTutor

    fun getUserData(): UserModel = dataManager.getCurrentUser() ?: UserModel()

    /**
     * Without stored settings, a default OrgSettings is returned instead of null.
     */
    fun getSettings(): OrgSettingsResponse.OrgSettings = dataManager.prefs.orgSettings?.data ?: OrgSettingsResponse.OrgSettings()

    fun fetchSmsDetails() {
        mvpView?.showLoading()
        execute(service.getSmsDetails(), {
            mvpView?.hideLoading()
            // Only the data part of the response goes to the view.
            mvpView?.showSmsDetails(it.data)
        })
    }

    fun fetchLiveStreamDetails() {
        mvpView?.showLoading()
        execute(service.getLiveStreamDetails(), {
            mvpView?.hideLoading()
            // Unlike the SMS details, the whole response is passed on.
            mvpView?.showLiveStreamDetails(it)
        })
    }

    fun rechargeSms(paymentId: String, amount: Long, units: Long) {
        mvpView?.showLoading()
        execute(service.rechargeSms(rechargeBody(paymentId, amount, units)), {
            mvpView?.hideLoading()
            mvpView?.onSmsRechargeSuccess()
        })
    }

    fun rechargeLive(paymentId: String, amount: Long, units: Long) {
        mvpView?.showLoading()
        execute(service.rechargeLive(rechargeBody(paymentId, amount, units)), {
            mvpView?.hideLoading()
            mvpView?.onLiveRechargeSuccess()
        })
    }

    /**
     * For id p1, amount 500 and units 100, the body holds paymentId p1 with amount 500 and units
     * 100 as JSON numbers.
     */
    private fun rechargeBody(paymentId: String, amount: Long, units: Long) = JsonObject().apply {
        addProperty("paymentId", paymentId)
        addProperty("amount", amount)
        addProperty("units", units)
    }
}
