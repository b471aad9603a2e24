package co.valmera.app.ui.tutor.coupons.models

/**
 * A coupon as its details screen shows it: texts and colours computed by the backend, and a table
 * of six rows (usage till date, students, courses, minimum order, overall usage, usage per student).
 */
class CouponDetailsResponse(val data: Data? = null) {
    class Data(
        val amount: String? = null,
        val discountValue: Float = 0f,
        val created_by: String? = null,
        val couponCreatedBy: String? = null,
        val couponName: String? = null,
        val startTime: String? = null,
        val endTime: String? = null,
        val usageExhaustedInfo: UsageExhaustedInfo? = null,
        val studentType: StudentType? = null,
        val couponStatus: CouponStatus? = null,
        val fieldCouponCode: FieldCouponCode? = null,
        val couponDetailsTable: List<TableRow>? = null
    )

    class UsageExhaustedInfo(val subtitle: String? = null, val bgColor: String? = null)
    class StudentType(val typeName: String? = null, val typeColor: String? = null, val type: String? = null)
    class CouponStatus(val text: String? = null, val color: String? = null, val type: String? = null)
    class FieldCouponCode(val title: String? = null, val text: String? = null)
    class TableRow(val title: String? = null, val value: String? = null)
}
