package co.valmera.app.data.model.tests.student

/**
 * One attempt of a test by the student, against the other students' attempts: marks, grade,
 * average, time, rank and the sections.
 */
class StudentTestStats {
    var scoredMarks: Double? = null
    var maxMarks: Double = 0.0
    var avgMarks: Double? = null
    var maxScoredMarks: Double? = null
    var studentObtainedGrade: String? = null
    var studentTimeTaken: String? = null
    var avgTimeTaken: String? = null
    var solutionUrl: String = ""
    val sectionsList: ArrayList<TestSectionModel>? = null
    var rank: Int = 0
    var isEvaluated: Boolean = false
    var submissionTime: String? = null
}

/** A section of a test attempt: its name and the marks scored in it. */
class TestSectionModel {
    var name: String? = null
    var scoredMarks: Double = 0.0
    var maxMarks: Double = 0.0
}
