package co.valmera.app.ui.common.offline.content

import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.offline.ContentSection
import co.valmera.app.data.model.offline.OfflineContent
import co.valmera.app.data.network.services.OfflineService
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.ErrorLogger
import java.io.File
import javax.inject.Inject

/**
 * Loads the records of the user's offline downloads from the backend: the courses that have
 * downloaded files, and the files of one course (or of all). A record's file name is resolved in
 * the app's offline folder.
 */
class OfflinePresenter<V : OfflineDownloadsView> @Inject constructor(dataManager: DataManager) : BasePresenter<V>(dataManager) {

    private val service: OfflineService get() = dataManager.getService(OfflineService::class.java)

    fun loadDownloadedCourses() {
        mvpView?.showLoading()
        execute(service.getCourses(), { courses ->
            mvpView?.hideLoading()
            mvpView?.onSectionsLoaded(courses.mapTo(ArrayList()) {
                ContentSection(it["courseName"]?.asString, it["fileCount"]?.asInt ?: 0)
            })
        })
    }

    fun fetchContents(courseName: String?) {
        mvpView?.showLoading()
        execute(service.getContents(courseName), { contents ->
            mvpView?.hideLoading()
            contents.forEach { content ->
                content.filePath = content.filePath?.let { if (File(it).isAbsolute) it else File(ValmeraApplication.instance.offlineDirectory, it).path }
            }
            mvpView?.onContentsLoaded(ArrayList(contents))
        })
    }

    /** Deletes the record, then reads the course's files again. */
    fun deleteContent(id: String, courseName: String?) {
        execute(service.deleteContent(id), { fetchContents(courseName) })
    }

    fun onContentOpened(content: OfflineContent) {
        execute(service.markOpened(content.id), {}, { ErrorLogger.logException(it) })
    }
}
