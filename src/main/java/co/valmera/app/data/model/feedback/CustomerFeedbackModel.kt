package co.valmera.app.data.model.feedback

import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import java.io.Serializable

/**
 * The customer-feedback form: its question, the answers to pick from and where a submission
 * leads when the server names no place.
 */
class CustomerFeedbackModel : Serializable {
    var id: Int = 0
    var title: String? = null
    var subTitle: String? = null
    var options: ArrayList<Option>? = null
    var deeplink: DeeplinkModel? = null
}

/** One answer of the feedback form. */
class Option : Serializable {
    var id: Int = 0
    var text: String? = null
}

class CustomerFeedbackResponseModel {
    var customerFeedbackModel: CustomerFeedbackModel? = null
}
