/*
 * Callbacks that the course-picking coupon step gets from its presenter once each request's answer
 * is in.
 */
package co.valmera.app.ui.tutor.couponManagement.couponCourseDetails

import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.ui.base.MvpView
import co.valmera.app.ui.common.videostore.genericfilters.GenericFiltersModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel

interface CouponCourseView : MvpView {
    fun onCouponCreated(model: CouponBaseModel?)
    fun onCouponUpdated(model: CouponBaseModel?)
    fun onFiltersLoaded(genericFiltersModel: GenericFiltersModel)
    /**
     * isRefresh is the flag the request was made with, true for a first page.
     */
    fun onCoursesLoaded(isRefresh: Boolean, response: CourseListModel)
}
