package co.valmera.app.ui.tutor.batch.homework.studenthw

import co.valmera.app.data.model.homework.AssignmentStudentDetail
import co.valmera.app.ui.base.MvpView

/** The review of a student's homework. */
interface StudentHwView : MvpView {
    fun showStudentHwDetails(assignmentStudentDetail: AssignmentStudentDetail?)

    /** The reminder to submit was sent. */
    fun onRequestSuccess()

    fun onStatusSaved()
}
