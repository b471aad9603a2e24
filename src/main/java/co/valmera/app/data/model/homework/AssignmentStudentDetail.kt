package co.valmera.app.data.model.homework

import co.valmera.app.data.model.notices.history.Attachment

/**
 * One student's submission of a homework as the tutor reviews it: who, when (epoch millis as
 * text), the answers, the status with its colour and label, and the tutor's remarks.
 */
data class AssignmentStudentDetail(
    val imageUrl: String? = null,
    val studentName: String? = null,
    val answers: ArrayList<Attachment>? = null,
    val submittedOn: String? = null,
    val submissionDate: String? = null,
    val tutorRemarks: String? = null,
    val status: String? = null,
    val statusColor: String = "#757575",
    val statusValueToShow: String? = null,
    val showOnPendingState: Int? = null,
    val remarksAttachments: ArrayList<Attachment>? = null
)
