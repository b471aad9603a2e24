package co.valmera.app.data.model.videostore.recommendCourse

import java.io.Serializable

/**
 * A user to whom a course can be recommended.
 */
class RecommendUser : Serializable {
    var id: Int = -1
    var name: String? = null
    var mobile: String? = null
}
