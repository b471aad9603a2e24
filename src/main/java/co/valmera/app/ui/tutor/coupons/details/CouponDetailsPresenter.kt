/*
 * Sends one coupon's requests and passes each answer to the view. Every method does nothing when
 * the code is null. Status and delete answers share onStatusToggled and are told apart by its two
 * flags. The three limits share one request builder and onUsageUpdated and are told apart by the
 * field number.
 */
package co.valmera.app.ui.tutor.coupons.details

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.network.services.CouponService
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.tutor.coupons.models.CouponStatusResponse
import com.google.gson.JsonObject
import io.reactivex.Observable
import javax.inject.Inject

/**
 * One coupon's details and its actions: activate or deactivate, delete, and its limits (0 minimum
 * order, 1 overall usage, 2 usage per student; -1 is no limit).
 */
class CouponDetailsPresenter<V : CouponDetailsView> @Inject constructor(dataManager: DataManager) : BasePresenter<V>(dataManager) {

    private val service: CouponService get() = dataManager.getService(CouponService::class.java)

    fun getOrganizationDetails(): OrganizationDetails? = dataManager.getOrganizationDetails()

    fun fetchCouponDetails(code: String?) {
        code ?: return
        execute(service.getDetails(code), { mvpView?.onCouponDetailsFetched(it) })
    }

    fun makeCouponActiveInactive(code: String?, makeActive: Boolean) {
        code ?: return
        execute(service.setActive(code, JsonObject().apply { addProperty("active", makeActive) }), {
            // false means this was not a delete, and makeActive echoes the new state.
            mvpView?.onStatusToggled(it, false, makeActive)
        })
    }

    fun deleteCoupon(code: String?) {
        code ?: return
        // A delete is reported as deleted and inactive.
        execute(service.deleteCoupon(code), { mvpView?.onStatusToggled(it, true, false) })
    }

    fun updateMinimumOrderValue(code: String?, value: Float) = updateLimit(code, "minimumCartValueAllowed", value, 0)

    fun updateCouponUsageLimit(code: String?, limit: Int) = updateLimit(code, "totalLimit", limit, 1)

    fun updateUsagePerStudent(code: String?, limit: Int) = updateLimit(code, "userLimit", limit, 2)

    /**
     * Sends only the one key: updateCouponUsageLimit(code, 50) sends {"totalLimit":50} and reports
     * field 1 to the view.
     */
    private fun updateLimit(code: String?, key: String, value: Number, field: Int) {
        code ?: return
        val call: Observable<CouponStatusResponse> = service.updateLimits(code, JsonObject().apply { addProperty(key, value) })
        execute(call, { mvpView?.onUsageUpdated(it, field) })
    }
}
