/*
 * Shows the courses a coupon covers, loaded by the base screen's default load with kind courses.
 */
package co.valmera.app.ui.tutor.couponManagement.couponSelectedCourses

import co.valmera.app.R
import co.valmera.app.ui.tutor.couponManagement.CouponLinesActivity

/** The courses a coupon covers. */
class CouponSelectedCourses : CouponLinesActivity() {
    override val titleRes = R.string.coupon_courses
    override val kind = "courses"
}
