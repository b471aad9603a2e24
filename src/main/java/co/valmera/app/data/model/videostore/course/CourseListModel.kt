package co.valmera.app.data.model.videostore.course

/** One page of store courses, and whether more follow. */
class CourseListModel(val courseList: CourseList = CourseList()) {
    class CourseList(val courses: ArrayList<CourseBaseModel>? = null, val hasMore: Boolean = false)
}
