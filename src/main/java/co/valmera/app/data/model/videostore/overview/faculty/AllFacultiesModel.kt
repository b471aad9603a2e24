package co.valmera.app.data.model.videostore.overview.faculty

import java.io.Serializable

/**
 * A page of a course's faculties, with the header text, the permissions note and the faculties
 * the server recommends adding.
 */
class AllFacultiesModel {
    var facultiesModel: FacultiesModel? = null
    var facultyPermissionModel: FacultyPermissionModel? = null
    var recommendedFacultiesList: ArrayList<RecommendedFacultyModel>? = null
    var hasMore: Int = 0

    class FacultiesModel {
        var text: String? = null
        var facultiesInfoList: ArrayList<FacultiesInfoModel>? = null
    }
}

/** One faculty of a course. */
class FacultiesInfoModel {
    var id: Int? = null
    var name: String? = null
    var mobile: String? = null
}

/** What faculties of a course may do: the link's text and the permissions it lists. */
class FacultyPermissionModel : Serializable {
    var text: String? = null
    var title: String? = null
    var permissions: ArrayList<String>? = null
}

/** Someone the server suggests as a faculty of the course. */
class RecommendedFacultyModel {
    var name: String = ""
    var mobile: String = ""
}

/** The server's answer to adding faculties. */
class FacultyAddedResponseModel(val message: String?)

/** A faculty's new status in a course: 0 removes it. */
class UpdateFacultyModel(val id: Int, val status: Int)
