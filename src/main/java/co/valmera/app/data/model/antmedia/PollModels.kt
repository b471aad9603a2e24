package co.valmera.app.data.model.antmedia

/** One option of a live poll. */
class OptionData(
    var index: String? = null,
    var text: String = "",
    var name: String = "",
    var percent: Float = 0f,
    var isSelected: Boolean = false
)

/** A poll the tutor created in a live session. */
class CreatedPollData(
    val pollId: String = "",
    val sessionId: String = "",
    val question: String? = null,
    val duration: Int? = null,
    val optionList: List<OptionData>? = null
)

/** A student's answer to a poll. */
class SubmitPollData(val pollId: String, val sessionId: String, val userId: String, val optionIndex: String)

/** One option's share of the votes. */
class PollResultData(val index: String?, val percent: Float)

/** A poll's result as the room broadcasts it. */
class PollResultDataHMS(val options: List<Option> = emptyList()) {
    class Option(val index: String, val percent: Double)
}

/** An error the live-session server reported. */
class ErrorResponses(val code: Int, val message: String? = null)
