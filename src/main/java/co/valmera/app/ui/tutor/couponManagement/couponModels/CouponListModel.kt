package co.valmera.app.ui.tutor.couponManagement.couponModels

/**
 * A stored coupon's terms. Times are epoch milliseconds; -1 means no end, no limit or no maximum
 * discount.
 */
class CouponListModel(
    val code: String? = null,
    val name: String? = null,
    val discountType: String? = null,
    val couponType: String? = null,
    val amount: String? = null,
    val maxAmount: String? = null,
    val startDateTime: String? = null,
    val endDateTime: String? = null,
    val minimumCartValueAllowed: String? = null,
    val active: Boolean? = null,
    val isApplicableToAllCourses: Boolean? = null,
    val isVisible: Boolean? = null,
    val totalLimit: Int? = null,
    val userLimit: Int? = null
)
