package co.valmera.app.data.model.student

/**
 * Categories for StudentErrorModel.type; each string equals its constant name.
 */
enum class TYPE(var type : String) {
    TUTOR("TUTOR"),
    PARENT("PARENT"),
    FACULTY("FACULTY"),
    REVIEWLIST("REVIEWLIST"),
    STUDENT("STUDENT")
}
