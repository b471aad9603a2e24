package co.valmera.app.data.model.bundlerecommendation

/**
 * The payment methods of an org: the gateway to use by default.
 */
class GatewaysPayloadResponse {
    var data: Data? = null

    class Data {
        var response: Response? = null
    }

    class Response {
        var defaultGatewayCode: Int? = null
    }
}
