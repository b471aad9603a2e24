package co.valmera.app.data.model.tests.student

/** A student's first and latest attempt of a test, with the result's label. */
class StudentTestStatsv2 {
    var resultLabel: String? = null
    var firstAttempt: StudentTestStats? = null
    var lastAttempt: StudentTestStats? = null
}
