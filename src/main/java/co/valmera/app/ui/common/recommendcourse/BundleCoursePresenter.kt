/*
 * Each call sends one StoreService request and reports the result to BundleCourseView. The
 * purchase runs in order: fetch the bundle's courses, fetch coupons for the selection, then
 * updateCart. updateCart creates an order when there is no order id and returns that id, or
 * updates the existing order. verifyPayment confirms the payment with the server and only then may
 * save the user's state.
 */
package co.valmera.app.ui.common.recommendcourse

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.network.services.StoreService
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import javax.inject.Inject

/**
 * The recommended bundle of a course: its courses, the coupon and price for a selection, the
 * order's courses, and the verification of the returned payment.
 */
class BundleCoursePresenter<V : BundleCourseView> @Inject constructor(dataManager: DataManager) :
    BasePresenter<V>(dataManager) {

    private val service: StoreService get() = dataManager.getService(StoreService::class.java)

    /** The user's saved state, or an empty one. */
    fun loadSelectedState() {
        mvpView?.onStateSelected(GetOverviewModel.States().apply { name = dataManager.selectedState ?: "" })
    }

    fun fetchBundleCourses(courseId: String) {
        execute(service.getBundleCourses(courseId), { mvpView?.onBundleDataLoaded(it) })
    }

    fun fetchCoupons(courseId: String, selectedCourses: HashSet<Int>?) {
        // The selected ids are sent as one comma-separated string, for example {3, 7} gives "3,7"
        // (HashSet order is not fixed). A null set sends null.
        execute(service.getCoupons(courseId, selectedCourses?.joinToString(",")), { mvpView?.onCouponsLoaded(it) })
    }

    /**
     * Puts [courses] in the order; without an order one is made for them first.
     */
    fun updateCart(courses: HashSet<Int?>, orderId: String?, redemptionId: String?, amount: Long?, couponCode: String?,
                   isCouponApplied: Int) {
        val body = JsonObject().apply {
            // Null ids are dropped. courseId is the first non-null id in the set's order, or JSON
            // null when there are none.
            add("courseIds", JsonArray().apply { courses.filterNotNull().forEach { add(it) } })
            addProperty("courseId", courses.filterNotNull().firstOrNull())
            addProperty("redemptionId", redemptionId)
            addProperty("amount", amount)
            addProperty("couponCode", couponCode)
            addProperty("isCouponApplied", isCouponApplied)
        }
        mvpView?.showLoading()
        // With no order id a new order is created. Its "orderId" and the full answer as a JSON
        // string go to the view.
        if (orderId == null) {
            execute(service.createOrder(body), {
                mvpView?.hideLoading()
                mvpView?.onOrderCreated(it["orderId"].asString, it.toString())
            })
        } else {
            execute(service.updateCart(orderId, body), {
                mvpView?.hideLoading()
                mvpView?.onCartUpdated()
            })
        }
    }

    fun verifyPayment(orderId: String, paymentId: String, amount: Long, isDefaultState: Boolean, state: String?, isCouponApplied: Int,
                      redemptionId: String?, couponCode: String?) {
        val body = JsonObject().apply {
            addProperty("paymentId", paymentId)
            addProperty("amount", amount)
            addProperty("isDefaultState", isDefaultState)
            addProperty("stateName", state)
            addProperty("isCouponApplied", isCouponApplied)
            addProperty("redemptionId", redemptionId)
            addProperty("couponCode", couponCode)
        }
        mvpView?.showLoading()
        execute(service.verifyOrderPayment(orderId, body), {
            mvpView?.hideLoading()
            // The state is saved only after the server has accepted the payment, and only when it
            // is the default state and has a name.
            if (isDefaultState && !state.isNullOrEmpty()) dataManager.setState(state)
            mvpView?.onPaymentSuccess()
        })
    }
}
