/*
 * Drives a store course screen: it loads the overview, the coupons and the content tree, and it
 * builds the JSON bodies for each purchase step, handing every result to the attached ContentView.
 * Loading the overview sets isSubscribed and picks the selected state before it asks for coupons,
 * so coupon results always follow an overview. The order, cart and payment calls share one base
 * body from purchase and differ only in the fields they add. Each of them shows loading first and
 * hides it in its success handler. verifySubscription ends the flow: once the backend confirms the
 * payment, it saves a default state and finishes the view.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.login.UserModel
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.model.videostore.content.CourseContentModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.network.services.StoreService
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.network.adapter.RetrofitException
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * A store course's overview, its content for a subscriber, and the purchase: order, cart, gateway,
 * and the verification of a returned payment.
 */
class ContentPresenter<V : ContentView> @Inject constructor(dataManager: DataManager) :
    BasePresenter<V>(dataManager) {

    /**
     * Looked up from dataManager on every access rather than held in a field.
     */
    private val service: StoreService get() = dataManager.getService(StoreService::class.java)

    /** True once the overview says that the user has bought the course. */
    var isSubscribed: Boolean = false
        private set

    /** The course's content tree, loaded for a subscriber. */
    val courseContent = MutableLiveData<CourseContentModel>()

    /**
     * Falls back to a blank UserModel when no user is stored, so callers never get null.
     */
    val userInfo: UserModel get() = dataManager.getCurrentUser() ?: UserModel()

    val organizationDetails: OrgSettingsResponse.OrgSettings? get() = dataManager.prefs.orgSettings?.data

    /**
     * Loads the overview (waiting for it, off the main thread, unless [async], so that
     * [isSubscribed] holds after the call), then the course's coupon.
     */
    fun loadOverview(courseId: Int, async: Boolean) {
        // The async path returns at once, and isSubscribed is updated only later, when the
        // overview arrives.
        if (async) {
            execute(service.getOverview(courseId), { onOverview(courseId, it) })
            return
        }
        try {
            // subscribeOn moves the request to an io thread, but blockingFirst still holds the
            // calling thread until the first overview comes back or an error is thrown.
            onOverview(courseId, service.getOverview(courseId).subscribeOn(Schedulers.io()).blockingFirst())
        } catch (e: Exception) {
            // A failed blocking request goes to handleApiError and onOverview is not called, so
            // isSubscribed keeps its earlier value.
            handleApiError(e)
        }
    }

    private fun onOverview(courseId: Int, model: GetOverviewModel) {
        val course = model.data?.overViewCourseModel
        // Only an isPurchased of exactly 1 counts. A value of 0, any other number or a missing
        // course gives false.
        isSubscribed = course?.metadata?.isPurchased == 1
        val saved = dataManager.selectedState
        // The state stored in dataManager is matched by name among the course's states. With no
        // match, or no states at all, the view gets an empty States instead of null.
        val state = course?.states?.firstOrNull { it.name == saved } ?: GetOverviewModel.States()
        mvpView?.onOverviewLoaded(model.data, state)
        // Coupons are requested only after an overview has been handled, whichever path loaded it.
        execute(service.getCoupons(courseId.toString(), null), { mvpView?.onCouponsLoaded(it) })
    }

    fun loadContent(courseId: Int) {
        execute(service.getContent(courseId), { courseContent.value = it })
    }

    fun requestPaymentMethod(orgId: Int?, source: String) {
        execute(service.getPaymentMethods(orgId, source), { mvpView?.onGatewaysLoaded(it) },
            { mvpView?.onPaymentMethodError((it as? RetrofitException)?.message ?: it.message) })
    }

    fun createCourseOrder(courseId: Int, redemptionId: String?, amount: Long?, couponCode: String?, couponApplied: Int,
                          deliveryAddressId: Int?, installmentId: Int?) {
        val body = purchase(courseId, redemptionId, amount, couponCode, couponApplied, deliveryAddressId)
        // installmentId is stored as JSON null when it is null.
        body.addProperty("installmentId", installmentId)
        createOrder(body)
    }

    fun initiateOrder(courseId: Int, redemptionId: String?, amount: Long, couponCode: String?, couponApplied: Int,
                      deliveryAddressId: Int?) {
        // Sends the same order request as createCourseOrder, but without an installmentId field.
        createOrder(purchase(courseId, redemptionId, amount, couponCode, couponApplied, deliveryAddressId))
    }

    private fun createOrder(body: JsonObject) {
        mvpView?.showLoading()
        execute(service.createOrder(body), {
            mvpView?.hideLoading()
            // Reads the order id, the gateway order id and the timeout from the response; a key
            // that is absent gives null.
            mvpView?.onOrderCreated(it["orderId"]?.asString, it["gatewayOrderId"]?.asString, it["timeout"]?.asInt)
        })
    }

    fun createCart(courseId: Int, redemptionId: String?, amount: Long, couponCode: String?, couponApplied: Int,
                   orderId: String?, deliveryAddressId: Int?, installmentId: Int, installmentNumbers: ArrayList<Int>?) {
        val body = purchase(courseId, redemptionId, amount, couponCode, couponApplied, deliveryAddressId)
        body.addProperty("orderId", orderId)
        body.addProperty("installmentId", installmentId)
        // A null list becomes a JSON null tree.
        body.add("installmentNumbers", Gson().toJsonTree(installmentNumbers))
        mvpView?.showLoading()
        execute(service.createCart(body), {
            mvpView?.hideLoading()
            mvpView?.onCartCreated(it)
        })
    }

    fun createGatewayCart(gatewayCode: Int?, courseId: Int, redemptionId: String?, amount: Long?, couponCode: String?,
                          couponApplied: Int, deliveryAddressId: Int?, stateName: String?, installmentId: Int?,
                          installmentNumbers: ArrayList<Int>?) {
        // Posts to the same cart endpoint as createCart, but names a gateway and a state instead
        // of an existing orderId.
        val body = purchase(courseId, redemptionId, amount, couponCode, couponApplied, deliveryAddressId)
        body.addProperty("gatewayCode", gatewayCode)
        body.addProperty("stateName", stateName)
        body.addProperty("installmentId", installmentId)
        body.add("installmentNumbers", Gson().toJsonTree(installmentNumbers))
        mvpView?.showLoading()
        execute(service.createCart(body), {
            mvpView?.hideLoading()
            mvpView?.onCartCreated(it)
        })
    }

    fun startPayment(gatewayCode: Int?, courseId: Int, redemptionId: String?, amount: Long, couponCode: String?,
                     couponApplied: Int, deliveryAddressId: Int?, stateName: String?) {
        val body = purchase(courseId, redemptionId, amount, couponCode, couponApplied, deliveryAddressId)
        body.addProperty("gatewayCode", gatewayCode)
        body.addProperty("stateName", stateName)
        mvpView?.showLoading()
        // The signed payload answers this request and goes straight to the view.
        execute(service.startPayment(body), {
            mvpView?.hideLoading()
            mvpView?.onSignedPayloadReceived(it)
        })
    }

    /**
     * Has the backend check the payment that the checkout returned; a verified one makes the user
     * a subscriber, and the state can become the user's default.
     */
    fun verifySubscription(orderId: String, paymentId: String, amount: Long, isDefaultState: Boolean,
                           stateName: String?, stateKey: String?, couponApplied: Int, redemptionId: String?,
                           couponCode: String?, installmentNumbers: ArrayList<Int>?, installmentId: Int?) {
        val body = JsonObject().apply {
            addProperty("orderId", orderId)
            addProperty("paymentId", paymentId)
            addProperty("amount", amount)
            addProperty("isDefaultState", isDefaultState)
            addProperty("stateName", stateName)
            addProperty("stateKey", stateKey)
            addProperty("isCouponApplied", couponApplied)
            addProperty("redemptionId", redemptionId)
            addProperty("couponCode", couponCode)
            addProperty("installmentId", installmentId)
            add("installmentNumbers", Gson().toJsonTree(installmentNumbers))
        }
        mvpView?.showLoading()
        execute(service.verifySubscription(body), {
            mvpView?.hideLoading()
            // The state becomes the saved default only after the backend has verified the payment,
            // and only when the caller asked for it and gave a non-empty name.
            if (isDefaultState && !stateName.isNullOrEmpty()) dataManager.setState(stateName)
            mvpView?.finishWithResult()
        })
    }

    fun logEvent(eventId: String, courseId: Int, isPurchased: Int, source: String?, screen: String?, couponCode: String?,
                 paymentId: String?, orderId: String?) {
        val body = JsonObject().apply {
            addProperty("eventId", eventId)
            addProperty("courseId", courseId)
            addProperty("isPurchased", isPurchased)
            addProperty("source", source)
            addProperty("screen", screen)
            addProperty("couponCode", couponCode)
            addProperty("paymentId", paymentId)
            addProperty("orderId", orderId)
        }
        // The empty error handler drops any failure of the log call. On success the view gets the
        // event id and whether isPurchased was 1.
        execute(service.logEvent(body), { mvpView?.onEventLogged(eventId, isPurchased == 1) }, {})
    }

    /**
     * Builds the base body for the order, cart and payment requests. For example, courseId 12 with
     * amount 49900, isCouponApplied 0 and nothing else given stores courseId 12, amount 49900 and
     * isCouponApplied 0, with JSON nulls for redemptionId, couponCode and deliveryAddressId.
     */
    private fun purchase(courseId: Int, redemptionId: String?, amount: Long?, couponCode: String?, couponApplied: Int,
                         deliveryAddressId: Int?) = JsonObject().apply {
        addProperty("courseId", courseId)
        addProperty("redemptionId", redemptionId)
        addProperty("amount", amount)
        addProperty("couponCode", couponCode)
        addProperty("isCouponApplied", couponApplied)
        addProperty("deliveryAddressId", deliveryAddressId)
    }
}
