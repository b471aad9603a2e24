package co.valmera.app.data.model.notices.history

import android.net.Uri

/**
 * A file attached to a notice, homework or course: on the server ([url]) and/or on the device
 * ([localPath], [pathUri] of the picker). [isUploaded] is 2 once the upload has finished.
 */
class Attachment {
    var id: Int = -1
    var name: String? = null
    var url: String? = null
    var localPath: String? = null
    @Transient
    var pathUri: Uri? = null
    var isUploaded: Int = 0
}
