/*
 * What the payments presenter drives: a refresh indicator around each fetch, then the payments or
 * the empty state.
 */
package co.valmera.app.ui.profile.payments

import co.valmera.app.data.model.studentprofile.payments.PaymentsResponseModel
import co.valmera.app.ui.base.MvpView

interface StudentPaymentsView : MvpView {
    fun showRefreshing()
    fun hideRefreshing()
    fun showPayments(data: PaymentsResponseModel.Data.ResponseData?)
    fun updateEmptyView()
}
