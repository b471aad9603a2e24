/*
 * Asks the backend about a coupon code and tells the view whether the code is free.
 */
package co.valmera.app.ui.tutor.couponManagement.createCoupon

import co.valmera.app.data.DataManager
import co.valmera.app.data.network.services.CouponService
import co.valmera.app.ui.base.BasePresenter
import javax.inject.Inject

/** Step 2 of a coupon: whether a code is still free. */
class CreateCouponPresenter<V : CreateCouponView> @Inject constructor(dataManager: DataManager) : BasePresenter<V>(dataManager) {

    fun getCouponCodeAvailability(code: String) {
        execute(dataManager.getService(CouponService::class.java).getCodeAvailability(code), {
            // A code counts as free when the answer holds no coupon under data. Otherwise the
            // coupon found goes to the view.
            if (it.data?.coupon == null) mvpView?.onCouponCodeAvailable(code) else mvpView?.onCouponCodeUnavailable(it)
        })
    }
}
