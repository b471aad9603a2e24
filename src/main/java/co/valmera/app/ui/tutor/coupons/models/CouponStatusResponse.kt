package co.valmera.app.ui.tutor.coupons.models

/** The backend's answer to a coupon's status, limit or delete call. */
class CouponStatusResponse(val data: Data? = null) {
    class Data(val deleted: Boolean? = null, val status: Any? = null)
}
