package co.valmera.app.data.model.videostore.course

/** A store course in a list: its id, name and price after discount. */
class CourseBaseModel(val id: Int = 0, val name: String? = null, val price: Float = 0f)
