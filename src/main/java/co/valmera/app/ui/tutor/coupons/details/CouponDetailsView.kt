/*
 * Callbacks for a coupon's details screen: the fetched details, a status toggle or delete, and an
 * update to one usage field.
 */
package co.valmera.app.ui.tutor.coupons.details

import co.valmera.app.ui.base.MvpView
import co.valmera.app.ui.tutor.coupons.models.CouponDetailsResponse
import co.valmera.app.ui.tutor.coupons.models.CouponStatusResponse

interface CouponDetailsView : MvpView {
    fun onCouponDetailsFetched(response: CouponDetailsResponse?)
    fun onStatusToggled(response: CouponStatusResponse?, isDelete: Boolean?, makeActive: Boolean)
    fun onUsageUpdated(response: CouponStatusResponse?, field: Int)
}
