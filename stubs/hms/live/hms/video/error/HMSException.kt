// Stand-in for the 100ms live-video SDK (see live/hms/video/sdk/HMSSDK.kt): its error.
package live.hms.video.error

class HMSException(
    val code: Int,
    val name: String,
    val action: String,
    override val message: String,
    val description: String,
    val isTerminal: Boolean = false
) : Exception(message) {
    fun toAnalyticsProperties(): HashMap<String, Any> = hashMapOf(
        "error_code" to code, "error_name" to name, "error_action" to action,
        "error_message" to message, "error_description" to description, "is_terminal" to isTerminal
    )
}
