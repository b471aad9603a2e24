package co.valmera.app.data.model.chatV2

import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/**
 * The server's answer to a feedback: the category it was filed under, the thank-you message and
 * where the app goes next.
 */
class CategoryResponseModel {
    var data: CategoryResponse? = null

    class CategoryResponse {
        var category: Category? = null
        var message: String? = null
        var deeplink: DeeplinkModel? = null
    }
}
