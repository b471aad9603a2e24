/*
 * Shows the orders that used a coupon, loaded by the base screen with kind usage.
 */
package co.valmera.app.ui.tutor.couponManagement.couponUsageDetails

import co.valmera.app.R
import co.valmera.app.ui.tutor.couponManagement.CouponLinesActivity

/** The orders that used a coupon. */
class CouponUsageDetails : CouponLinesActivity() {
    override val titleRes = R.string.coupon_usage
    override val kind = "usage"
}
