/*
 * Fetches one user's payments for a tab category and passes the view either the data or the empty
 * state. The last response data is kept, and the faculty-access and pro-tutor checks read from it.
 * Reminder and EZ-EMI requests post to the payments service and show the server's message. Every
 * request shows a progress indicator first and hides it in its success callback.
 */
package co.valmera.app.ui.profile.payments

import co.valmera.app.data.DataManager
import co.valmera.app.data.network.services.PaymentsService
import co.valmera.app.data.model.studentprofile.payments.PaymentsResponseModel
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.AppConstants
import com.google.gson.JsonObject
import javax.inject.Inject

/**
 * The payments tab: a user's instalments, reminders and EZ-EMI requests. Faculty access and the pro
 * plan come with the payments, as the server knows them for the signed-in user.
 */
class Presenter<V : StudentPaymentsView> @Inject constructor(dataManager: DataManager) : BasePresenter<V>(dataManager) {

    /**
     * Replaced on each successful fetch, even with null, which makes both access checks false
     * until a fetch returns data.
     */
    private var access: PaymentsResponseModel.Data.ResponseData? = null

    override fun isTutor(): Boolean = dataManager.isTutor

    fun isParent(): Boolean = dataManager.getUserType() == AppConstants.UserType.PARENT.value

    fun hasFacultyAccess(): Boolean = access?.hasFacultyAccess == AppConstants.YesNo.YES.value

    fun isProTutor(): Boolean = access?.isProTutor == AppConstants.YesNo.YES.value

    fun getCurrentUserId(): Int = dataManager.getUserId()

    /** The permissions to ask for. */
    fun getPermissionRequests(vararg permissions: String): Array<String> = arrayOf(*permissions)

    fun fetchPayments(userId: Int, tabCategory: String) {
        mvpView?.showRefreshing()
        execute(dataManager.getService(PaymentsService::class.java).getPayments(userId, tabCategory), { response ->
            mvpView?.hideRefreshing()
            val data = response.data?.responseData
            access = data
            val instalments = data?.instalmentData
            // The empty view is shown only when all three lists are null or empty; a single
            // non-empty list is enough to show the payments.
            if (instalments?.dueInstalments.isNullOrEmpty() && instalments?.upcomingInstalments.isNullOrEmpty()
                && instalments?.paidInstalments.isNullOrEmpty()) {
                mvpView?.updateEmptyView()
            } else {
                mvpView?.showPayments(data)
            }
        }, {
            // A failed fetch still stops the refresh indicator before the error is handled.
            mvpView?.hideRefreshing()
            handleApiError(it)
        })
    }

    fun sendReminder(userFeeId: Int, transactionId: Int, sentBy: Int) {
        val body = JsonObject().apply {
            addProperty("userFeeId", userFeeId)
            addProperty("sentBy", sentBy)
        }
        mvpView?.showLoading()
        execute(dataManager.getService(PaymentsService::class.java).sendReminder(transactionId, body), {
            mvpView?.hideLoading()
            // A response without a message field shows an empty message.
            mvpView?.showMessage(it["message"]?.asString ?: "")
        })
    }

    fun payWithEzEmi(transactionId: Int) {
        mvpView?.showLoading()
        execute(dataManager.getService(PaymentsService::class.java).payWithEzEmi(transactionId), {
            mvpView?.hideLoading()
            mvpView?.showMessage(it["message"]?.asString ?: "")
        })
    }
}
