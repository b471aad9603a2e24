/*
 * Callbacks through which ContentPresenter hands a store course's overview, coupons, gateways,
 * order, cart, signed payload and verification result back to the screen.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import co.valmera.app.data.model.bundlerecommendation.DataCart
import co.valmera.app.data.model.bundlerecommendation.GatewaysPayloadResponse
import co.valmera.app.data.model.bundlerecommendation.SignedPayloadData
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.ui.base.MvpView

interface ContentView : MvpView {
    fun onCouponsLoaded(couponDetailModel: CourseCouponsModel?)
    fun onSignedPayloadReceived(data: SignedPayloadData?)
    /**
     * selectedState is never null: it is an empty States when the saved state matches none of the
     * course's states.
     */
    fun onOverviewLoaded(overViewModel: GetOverviewModel.OverViewModel?, selectedState: GetOverviewModel.States)
    /**
     * Any of the three values is null when the order response lacks it.
     */
    fun onOrderCreated(orderId: String?, gatewayOrderId: String?, timeout: Int?)
    fun finishWithResult()
    fun onCartCreated(cart: DataCart?)
    fun onGatewaysLoaded(gatewaysPayloadResponse: GatewaysPayloadResponse)
    fun onPaymentMethodError(msg: String?)
    fun onEventLogged(eventName: String, toFlag: Boolean)
}
