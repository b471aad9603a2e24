package co.valmera.app.data.model.liveClasses

/** The server's answer to ending a live class. */
class EndLiveClassResponseModel(val data: EndLiveClassData? = null)

/** The share prompt shown after a class ends (posted on the app bus). */
class EndLiveClassData(val shareabilityDialog: ShareabilityDialog? = null)

class ShareabilityDialog(val title: String? = null, val message: String? = null, val shareText: String? = null)
