package co.valmera.app.data.model.notices.history

import android.net.Uri

/**
 * A file attached to a notice, homework or course: on the server ([url], empty until uploaded)
 * and/or on the device ([localPath], [pathUri] of the picker). [isUploaded] is 1 once an upload
 * has succeeded and 2 when it failed.
 */
class Attachment {
    var id: Int = -1
    var name: String? = null
    var fileName: String? = null
    var url: String = ""
    var localPath: String = ""
    @Transient
    var pathUri: Uri? = null
    var isUploaded: Int = 0
}
