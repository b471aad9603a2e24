package co.valmera.app.data.model.jwplayer

/**
 * What a student did with a video, for the course's subscriber records: a counted view
 * (AppConstants.VideoEventType.COUNT) or a watched stretch (VIEW) with its milliseconds.
 */
data class SubscriberData(
    val courseId: Int,
    val contentId: Int,
    val type: Int,
    val eventType: Int,
    val sourceType: Int?,
    val watchedMs: Long? = null,
    val elapsed: Long? = null,
    val unlimited: Boolean? = null
)
