package co.valmera.app.data.model.jwplayer

/**
 * A help video that the org settings offer for one place of the app ([type]).
 */
data class HelpVideoData(
    val type: Int? = null,
    val buttonText: String? = null,
    val videoUrl: String? = null,
    val title: String? = null
)
