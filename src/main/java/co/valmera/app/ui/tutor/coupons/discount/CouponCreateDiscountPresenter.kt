package co.valmera.app.ui.tutor.coupons.discount

import co.valmera.app.data.DataManager
import co.valmera.app.data.network.services.CouponService
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonObject
import java.util.Calendar
import javax.inject.Inject

/**
 * Step 1 of a coupon: the backend's check of a percentage, the coupon to edit, and the checks of
 * the picked start and end times.
 */
class CouponCreateDiscountPresenter<V : CouponCreateDiscountView> @Inject constructor(dataManager: DataManager) : BasePresenter<V>(dataManager) {

    private val service: CouponService get() = dataManager.getService(CouponService::class.java)

    fun fetchCouponDetails(code: String) {
        mvpView?.showLoading()
        execute(service.getCoupon(code), {
            mvpView?.hideLoading()
            mvpView?.onCouponDetailsFetched(it)
        })
    }

    /** Asks the backend whether [percent] is an allowed discount. */
    fun validatePercentDiscount(percent: Int) {
        mvpView?.showLoading()
        execute(service.validatePercent(JsonObject().apply { addProperty("percent", percent) }), {
            mvpView?.hideLoading()
            mvpView?.onCouponValidated(it.getAsJsonObject("data")?.get("isValid")?.asBoolean)
        })
    }

    /** Whether [day] at [hour]:[minute] lies before now. */
    fun isBeforeCurrentTime(day: Calendar, hour: Int, minute: Int): Boolean =
        at(day, hour, minute).timeInMillis < System.currentTimeMillis()

    /** Whether [end] at [hour]:[minute] is not after [start]. */
    fun isEndBeforeStart(end: Calendar, start: Calendar, hour: Int, minute: Int): Boolean =
        at(end, hour, minute).timeInMillis <= start.timeInMillis

    private fun at(day: Calendar, hour: Int, minute: Int): Calendar = (day.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
}
