/*
 * The bundle purchase screen as BundleCoursePresenter answers it: the bundle's courses, coupons,
 * the saved state, the created order with its id and raw JSON, the updated cart, and the confirmed
 * payment.
 */
package co.valmera.app.ui.common.recommendcourse

import co.valmera.app.data.model.bundlerecommendation.BaseBundleModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.base.MvpView

interface BundleCourseView : MvpView {
    fun onBundleDataLoaded(bundleDataModel: BaseBundleModel)
    fun onCouponsLoaded(model: CourseCouponsModel?)
    fun onCartUpdated()
    fun onStateSelected(state: GetOverviewModel.States)
    fun onOrderCreated(orderId: String, response: String)
    fun onPaymentSuccess()
}
