package co.valmera.app.ui.tutor.couponManagement.couponModels

/**
 * The backend's answer about one coupon: `data.coupon`, null where no coupon has that code.
 */
class CouponBaseModel(val data: Data? = null) {
    class Data(val coupon: CouponListModel? = null)
}
