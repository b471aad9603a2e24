package co.valmera.app.ui.tutor.couponManagement.couponStudentDetails

import co.valmera.app.R
import co.valmera.app.ui.tutor.couponManagement.CouponLinesActivity

/** The students a private coupon is for. */
class CouponStudentDetails : CouponLinesActivity() {
    override val titleRes = R.string.coupon_students
    override val kind = "students"
}
