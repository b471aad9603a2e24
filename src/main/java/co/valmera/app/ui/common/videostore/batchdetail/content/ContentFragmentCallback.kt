package co.valmera.app.ui.common.videostore.batchdetail.content

import co.valmera.app.data.model.videostore.content.ContentBaseModel

/**
 * What a [ContentFragment] asks of its host: open a content or a folder, buy the course, and the
 * course's purchase and instalment state.
 */
interface ContentFragmentCallback {
    fun onContentSelected(folderId: Int, contentModel: ContentBaseModel?, amount: Long, title: String)
    fun onFolderContentSelected(folderId: Int, amount: Long, courseId: Int, title: String)
    fun onPaymentRequested(skuId: String?, isSubscription: Boolean)
    fun onSubscriptionPaid(contentAmount: Long)
    fun getAmount(): Long
    fun isPurchasedViaInstallment(): Boolean
    fun isCoursePurchased(): Boolean
    fun closeActivity()
    fun isInstallmentAlert(): Boolean
    fun onInstallmentAlertRequested()
    fun resetSubscriptionTime()
}
