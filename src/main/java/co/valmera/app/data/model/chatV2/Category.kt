package co.valmera.app.data.model.chatV2

/** A feedback category: its name and its type. */
class Category {
    var name: String? = null
    var type: Int? = null
}
