package co.valmera.app.data.model.liveClasses

/**
 * The org's live-stream hours and their price: hours left, the smallest pack, credits owed,
 * cost per hour, GST percent and a note.
 */
data class LiveStreamResponseModel(val data: LiveStreamData? = null) {
    data class LiveStreamData(
        val durationLeft: String? = null,
        val minimumLive: Int? = null,
        val negativeCredits: Int? = null,
        val text: String? = null,
        val tax: Float? = null,
        val perLiveCost: Float? = null
    )
}
