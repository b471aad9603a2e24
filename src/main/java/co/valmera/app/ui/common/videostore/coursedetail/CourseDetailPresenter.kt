/*
 * Drives the course detail screen. fetchCourseDetail shows loading, asks the store service for the
 * course, and passes the course or an error message to the view. verifyPayment posts a payment's
 * id and amount for a course and then tells the view the course was bought. Every view call is
 * null-safe, so results that arrive after the view detaches are dropped.
 */
package co.valmera.app.ui.common.videostore.coursedetail

import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.data.network.services.StoreService
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.network.adapter.RetrofitException
import com.google.gson.JsonObject
import javax.inject.Inject

/**
 * Loads a store course and verifies its payment with the backend.
 */
class CourseDetailPresenter<V : CourseDetailView> @Inject constructor(dataManager: DataManager) :
    BasePresenter<V>(dataManager) {

    private val service: StoreService get() = dataManager.getService(StoreService::class.java)

    override fun isTutor(): Boolean = dataManager.isTutor

    fun isStudent(): Boolean = dataManager.isStudent

    fun getUserRole(): Int = dataManager.getUserType()

    fun fetchCourseDetail(courseId: Int) {
        mvpView?.showLoading()
        execute(service.getCourseDetail(courseId), {
            mvpView?.hideLoading()
            mvpView?.showCourseDetails(it)
        }, {
            mvpView?.hideLoading()
            // Uses the RetrofitException's message when it has one; any other error, or one with
            // no message, shows the generic retry text.
            mvpView?.showNoConnection((it as? RetrofitException)?.message
                ?: ValmeraApplication.context.getString(R.string.error_loading_try_again))
        })
    }

    fun verifyPayment(courseId: Int, paymentId: String, amount: Long) {
        mvpView?.showLoading()
        // Sends a body such as {"paymentId":"p_1","amount":49900}, with the amount as a JSON
        // number.
        val body = JsonObject().apply {
            addProperty("paymentId", paymentId)
            addProperty("amount", amount)
        }
        execute(service.verifyCoursePayment(courseId, body), {
            mvpView?.hideLoading()
            mvpView?.onCoursePurchased()
        })
    }
}
