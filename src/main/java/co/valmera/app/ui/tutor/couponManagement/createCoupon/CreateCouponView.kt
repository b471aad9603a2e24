/*
 * Answers to a code check: free, with the code asked about, or taken, with the coupon that holds
 * it.
 */
package co.valmera.app.ui.tutor.couponManagement.createCoupon

import co.valmera.app.ui.base.MvpView
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel

interface CreateCouponView : MvpView {
    fun onCouponCodeAvailable(couponCode: String?)
    fun onCouponCodeUnavailable(couponModel: CouponBaseModel)
}
