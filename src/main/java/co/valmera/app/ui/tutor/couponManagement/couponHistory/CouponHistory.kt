package co.valmera.app.ui.tutor.couponManagement.couponHistory

import co.valmera.app.R
import co.valmera.app.ui.tutor.couponManagement.CouponLinesActivity

/** What was done to a coupon, and by whom. */
class CouponHistory : CouponLinesActivity() {
    override val titleRes = R.string.coupon_history
    override val kind = "history"
}
