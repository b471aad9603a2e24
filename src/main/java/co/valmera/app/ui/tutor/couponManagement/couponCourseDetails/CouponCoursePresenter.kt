package co.valmera.app.ui.tutor.couponManagement.couponCourseDetails

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.data.model.login.UserModel
import co.valmera.app.data.network.services.CouponService
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import javax.inject.Inject

/**
 * Step 3 of a coupon: the store's courses page by page (search and filters), the filters, and the
 * coupon's create, edit and course-list update.
 */
class CouponCoursePresenter<V : CouponCourseView> @Inject constructor(dataManager: DataManager) : BasePresenter<V>(dataManager) {

    private val service: CouponService get() = dataManager.getService(CouponService::class.java)
    private var loading = false
    private var more = true
    private var offset = 0

    val user: UserModel get() = dataManager.getCurrentUser() ?: UserModel()

    fun isTutorLoggedIn(): Boolean = isLoggedIn() && isTutor()

    fun isLoading(): Boolean = loading

    fun hasMore(): Boolean = more

    /**
     * A page of courses: the first one when [isRefresh], else the next. [generateSignupBatchApiCall]
     * runs once the page has arrived.
     */
    fun fetchCourses(
        isRefresh: Boolean,
        searchQuery: String?,
        filterParams: HashMap<String, String>,
        selectedFilters: HashMap<String, String>,
        generateSignupBatchApiCall: (() -> Unit)? = null
    ) {
        if (isRefresh) offset = 0
        val query = HashMap<String, String>(filterParams).apply {
            putAll(selectedFilters)
            if (!searchQuery.isNullOrBlank()) put("search", searchQuery)
            put("offset", offset.toString())
            put("limit", PAGE_SIZE.toString())
        }
        loading = true
        execute(service.getCourses(query), {
            loading = false
            more = it.courseList.hasMore
            offset += it.courseList.courses?.size ?: 0
            mvpView?.onCoursesLoaded(isRefresh, it)
            generateSignupBatchApiCall?.invoke()
        }, {
            loading = false
            handleApiError(it)
        })
    }

    fun loadFilters(tabCategoryId: Int) {
        execute(service.getFilters(tabCategoryId), { mvpView?.onFiltersLoaded(it) })
    }

    /** Sends the coupon: a new one, or the edit of the coupon of its code. */
    fun createCoupon(model: CouponCreateModel?, isEdit: Boolean) {
        model ?: return
        val body = Gson().toJsonTree(model)
        mvpView?.showLoading()
        execute(if (isEdit) service.updateCoupon(model.code, body) else service.createCoupon(body), {
            mvpView?.hideLoading()
            mvpView?.onCouponCreated(it)
        })
    }

    /** Sets the courses of the coupon [code] to those that [appliedFilters] (the screen's action log) ends with. */
    fun updateCoupon(appliedFilters: JsonArray, code: String) {
        mvpView?.showLoading()
        execute(service.updateCourses(code, JsonObject().apply { add("appliedFiltersCourses", appliedFilters) }), {
            mvpView?.hideLoading()
            mvpView?.onCouponUpdated(it)
        })
    }

    companion object {
        const val PAGE_SIZE = 10
    }
}
