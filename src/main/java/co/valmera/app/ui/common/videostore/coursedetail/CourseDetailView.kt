/*
 * Receives the course detail results: the loaded model (which may be null), an error message to
 * show, or the finished purchase.
 */
package co.valmera.app.ui.common.videostore.coursedetail

import co.valmera.app.data.model.videostore.course.CourseDetailModel
import co.valmera.app.ui.base.MvpView

interface CourseDetailView : MvpView {
    fun showCourseDetails(model: CourseDetailModel?)
    fun showNoConnection(message: String)
    fun onCoursePurchased()
}
