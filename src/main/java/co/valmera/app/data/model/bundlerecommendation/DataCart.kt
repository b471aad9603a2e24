package co.valmera.app.data.model.bundlerecommendation

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/**
 * A cart made for an order: the gateway that takes the payment and what the gateway needs.
 */
class DataCart {
    var orderId: String? = null
    var gatewayOrderId: String? = null
    var gatewayKey: String? = null
    var gatewayNotes: String? = null
    var prefillData: String? = null
    var gatewayConfig: String? = null
    var gatewayTimeout: Int? = null
    var gatewayCode: Int? = null
    var deepLink: DeeplinkModel? = null
}
