package co.valmera.app.data.model.bundlerecommendation

/**
 * A started payment: the gateway that takes it and its signed payload.
 */
class SignedPayloadData {
    var gatewayId: Int = 0
    var payload: Payload? = null

    class Payload {
        var redirect_url: String? = null
    }
}
