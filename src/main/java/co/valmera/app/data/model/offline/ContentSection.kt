package co.valmera.app.data.model.offline

/**
 * A course that has downloaded files: its name and how many of them are kept offline.
 */
class ContentSection(private val courseName: String? = null, private val fileCount: Int = 0) {
    fun getCourseName(): String? = courseName

    fun getFileCount(): Int = fileCount
}
