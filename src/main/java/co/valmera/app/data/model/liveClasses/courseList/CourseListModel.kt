package co.valmera.app.data.model.liveClasses.courseList

/** A page of the courses a live class can be for. */
class CourseListModel(val liveCourseListModel: ArrayList<LiveCourseModel>? = null, val hasMore: Boolean = false)

/** The server's answer: one page of courses. */
class CourseListResponse(val data: CourseListModel? = null)
