package co.valmera.app.data.model.videostore.content

/**
 * A bought course's content tree: its folders (each with its parent and contents) and the contents
 * at its root.
 */
class CourseContentModel {
    var folders: ArrayList<ContentFolder>? = null
    var contents: ArrayList<ContentBaseModel>? = null

    class ContentFolder {
        var id: Int = -1
        var parentId: Int = -1
        var name: String? = null
        var isFree: Int = 0
        var contents: ArrayList<ContentBaseModel>? = null
    }
}
