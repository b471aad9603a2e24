package co.valmera.app.data.model.bundlerecommendation

/**
 * The courses that the backend recommends buying together with a course.
 */
class BaseBundleModel {
    var data: BundleData? = null

    class BundleData {
        var courses: ArrayList<BundleCourse>? = null
    }

    class BundleCourse {
        var id: Int = -1
        var name: String? = null
        var description: String? = null
        var thumbnail: String? = null
        var price: Long = 0
        var finalPrice: Long = 0
    }
}
