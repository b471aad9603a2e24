package co.valmera.app.ui.common.videostore.teststats

import co.valmera.app.data.DataManager
import co.valmera.app.data.network.services.StoreService
import co.valmera.app.ui.base.BasePresenter
import javax.inject.Inject

/**
 * Loads the signed-in student's stats of a course's test.
 */
class MvpPresenter<V : StoreTestStatsView> @Inject constructor(dataManager: DataManager) : BasePresenter<V>(dataManager) {

    fun fetchTestStats(courseId: Int, batchTestId: String, contentId: Int) {
        mvpView?.showLoading()
        execute(dataManager.getService(StoreService::class.java).getTestStats(courseId, batchTestId, contentId), {
            mvpView?.hideLoading()
            mvpView?.showTestStats(it)
        })
    }

    /** Analytics are sent for a signed-in user only. */
    fun isTrackingEnabled(): Boolean = isLoggedIn()
}
