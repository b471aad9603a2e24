/*
 * The screen side of the feedback flow: showing and hiding loading, receiving the loaded
 * categories, and a thank-you with a message and deep link.
 */
package co.valmera.app.ui.common.chatV2.categories

import co.valmera.app.data.model.chatV2.CategoryResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel

/** The customer-feedback screen. */
interface FeedbackView {
    fun showThankYou(message: String?, deeplink: DeeplinkModel?)
    fun showLoading()
    fun hideLoading()
    fun onCategoriesLoaded(response: CategoryResponseModel.CategoryResponse?)
}
