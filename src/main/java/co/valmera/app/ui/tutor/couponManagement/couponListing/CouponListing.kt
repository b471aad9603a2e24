/*
 * Shows the org's coupons one line each and opens the details of the one tapped.
 */
package co.valmera.app.ui.tutor.couponManagement.couponListing

import android.content.Intent
import co.valmera.app.R
import co.valmera.app.ui.tutor.couponManagement.CouponLinesActivity
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails

/** The org's coupons; a tap opens one, editable when the signed-in tutor made it. */
class CouponListing : CouponLinesActivity() {
    override val titleRes = R.string.coupons

    override fun load() {
        call(service.getCoupons()) { answer ->
            val coupons = answer.items()
            showLines(coupons.map {
                // Each line reads code · name · status, for example SAVE10 · Summer · active.
                it["code"].asString + " · " + it["name"].asString + " · " +
                    getString(if (it["active"].asBoolean) R.string.active_small else R.string.inactive_small)
            })
            // Positions match coupons because the lines are built from it in the same order. The
            // listener is set again on each load.
            list.setOnItemClickListener { _, _, position, _ ->
                startActivity(Intent(this, CouponDetails::class.java)
                    .putExtra(CouponDetails.PARAM_COUPON_CODE, coupons[position]["code"].asString)
                    .putExtra(CouponDetails.PARAM_IS_EDITABLE, coupons[position]["editable"].asBoolean))
            }
        }
    }
}
