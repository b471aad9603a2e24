package co.valmera.app.data.model.videostore.overview

/**
 * The coupon that applies to a course (or a bundle): its label, the price rows and the pay button.
 */
class CourseCouponsModel {
    var data: CouponsData? = null

    class CouponsData {
        var label: CouponLabel? = null
        var couponsList: ArrayList<Coupon>? = null
    }

    class CouponLabel {
        var text: String? = null
        var redeemId: String? = null
        var submitButton: SubmitButton? = null
    }

    class SubmitButton {
        var text: String? = null
        var value: Long? = null
    }

    class Coupon {
        var code: String? = null
        var priceDetails: ArrayList<PriceDetail>? = null
    }

    class PriceDetail {
        var text: String? = null
        var value: String? = null
    }
}
