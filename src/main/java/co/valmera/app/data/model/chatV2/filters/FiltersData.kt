package co.valmera.app.data.model.chatV2.filters

/**
 * A page of the tutor's batches (or courses) for a filter, and whether more follow.
 */
class FiltersData {
    val data: Data = Data()
    var hasMore: Int = 0

    class Data {
        val batchData: BatchData? = null
        val courseData: CourseData? = null
    }

    class BatchData {
        val batchesList: ArrayList<UserType>? = null
    }

    class CourseData {
        val coursesList: ArrayList<UserType>? = null
    }
}
