package co.valmera.app.data.model.chatV2.filters

import java.io.Serializable

/** A batch or a course that a filter can pick. */
class UserType : Serializable {
    var id: Int = 0
    var name: String? = null
}
