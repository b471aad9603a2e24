package co.valmera.app.ui.tutor.batch.homework.studenthw

import co.valmera.app.data.DataManager
import co.valmera.app.data.network.services.TutorService
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.AppConstants
import com.google.gson.JsonObject
import java.util.Locale
import javax.inject.Inject

/**
 * Loads a student's submission of a homework, saves the tutor's status and remarks on it, and
 * reminds the student to submit.
 */
class StudentHwPresenter<V : StudentHwView> @Inject constructor(dataManager: DataManager) : BasePresenter<V>(dataManager) {

    private var batchId = ""
    private val service: TutorService get() = dataManager.getService(TutorService::class.java)

    fun setBatchId(batchId: String) {
        this.batchId = batchId
    }

    fun fetchStudentHwDetails(hwId: Int, studentHwId: Int) {
        mvpView?.showLoading()
        execute(service.getStudentHomework(batchId, hwId, studentHwId), {
            mvpView?.hideLoading()
            mvpView?.showStudentHwDetails(it)
        })
    }

    fun remindToSubmit(hwId: Int, studentHwId: Int) {
        mvpView?.showLoading()
        execute(service.remindToSubmit(batchId, hwId, studentHwId), {
            mvpView?.hideLoading()
            mvpView?.onRequestSuccess()
        })
    }

    fun saveStudentHwStatus(hwId: Int, studentHwId: Int, request: JsonObject) {
        mvpView?.showLoading()
        execute(service.saveStudentHomeworkStatus(batchId, hwId, studentHwId, request), {
            mvpView?.hideLoading()
            mvpView?.onStatusSaved()
        })
    }

    /** A file's type: the extension of its path or URL (query left out), lower case. */
    fun getFileType(path: String?): String? =
        path?.substringBefore('?')?.substringAfterLast('/')?.substringAfterLast('.', "")
            ?.lowercase(Locale.ENGLISH)?.takeIf { it.isNotEmpty() }

    /** Whether the org lets tutors attach voice notes ([AppConstants.FeatureToggle] value). */
    fun getVoiceNoteSetting(): Int = dataManager.prefs.orgSettings?.data?.voiceNote ?: AppConstants.FeatureToggle.NO.value

    fun getPermissionList(vararg permissions: String): List<String> = permissions.toList()
}
