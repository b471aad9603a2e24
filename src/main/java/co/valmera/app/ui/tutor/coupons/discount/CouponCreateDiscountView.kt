/*
 * Callbacks for the discount step: the backend's verdict on a percentage, and a fetched coupon.
 */
package co.valmera.app.ui.tutor.coupons.discount

import co.valmera.app.ui.base.MvpView
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel

interface CouponCreateDiscountView : MvpView {
    fun onCouponValidated(valid: Boolean?)
    fun onCouponDetailsFetched(model: CouponBaseModel?)
}
