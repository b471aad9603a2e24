package co.valmera.app.data.model.common.deeplink

import java.io.Serializable

/**
 * A deep link into the app: the screen it names and its parameters.
 */
class DeeplinkModel : Serializable {
    var screen: String? = null
    var paramOne: String? = null
    var paramTwo: String? = null
}
