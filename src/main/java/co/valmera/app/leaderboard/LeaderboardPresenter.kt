/*
 * Keeps the paging state of a leaderboard screen. Both fetch methods set the mode and hand a page
 * request to load. Load resets the offset when asked and runs the request through execute. On
 * success it moves the offset by the number of rows received, updates hasMore and the share text,
 * and passes the rows and batch options to the view.
 */
package co.valmera.app.leaderboard

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.leaderboard.LeaderboardResponse
import co.valmera.app.data.network.services.LeaderboardService
import co.valmera.app.ui.base.BasePresenter
import io.reactivex.Observable
import javax.inject.Inject

/**
 * Pages through a test's leaderboard (of a batch test, or of the institute filtered by batches) or
 * a course content's leaderboard.
 */
class LeaderboardPresenter<V : LeaderboardView> @Inject constructor(dataManager: DataManager) : BasePresenter<V>(dataManager) {

    private var loading = false
    private var offset = 0
    private var hasMore = true
    private var shareText: String? = null
    /**
     * Set by the last fetch; hasMoreBatches and hasMoreCourses split hasMore according to it.
     */
    private var isCourse = false

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun isLoading(): Boolean = loading

    /** The text that a share of this leaderboard carries; null until a page with rows arrived. */
    fun getNextPageKey(): String? = shareText

    fun hasMoreData(): Boolean = hasMore

    fun hasMoreBatches(): Boolean = hasMore && !isCourse

    fun hasMoreCourses(): Boolean = hasMore && isCourse

    fun fetchCourseLeaderboard(reset: Boolean, courseId: Int, contentId: Int) {
        isCourse = true
        load(reset) { offset -> service().getCourseLeaderboard(courseId, contentId, offset, PAGE_SIZE) }
    }

    fun fetchBatchLeaderboard(reset: Boolean, testId: Int, batchTestId: Int, batchIds: HashSet<Int?>, limit: Int) {
        isCourse = false
        // A positive limit replaces the page size of 20.
        val size = if (limit > 0) limit else PAGE_SIZE
        // Null batch ids are dropped and the rest joined with commas, so {3, null, 7} becomes
        // "3,7" in the set's iteration order.
        load(reset) { offset -> service().getTestLeaderboard(testId, batchTestId, batchIds.filterNotNull().joinToString(","), offset, size) }
    }

    private fun service() = dataManager.getService(LeaderboardService::class.java)

    private fun load(reset: Boolean, call: (Int) -> Observable<LeaderboardResponse>) {
        if (reset) {
            offset = 0
            hasMore = true
        }
        loading = true
        mvpView?.showRefreshing()
        mvpView?.onLoadStateChanged(true)
        execute(call(offset), { response ->
            val rows = response.leaderboard ?: ArrayList()
            offset += rows.size
            hasMore = response.hasMore
            // The share text changes only on a page with rows, on a reset or on an empty start;
            // with no rows loaded it becomes null.
            if (rows.isNotEmpty() || reset || offset == 0) shareText = if (offset > 0) response.shareText else null
            mvpView?.hideRefreshing()
            // Flags a fresh list when this was the first page: offset 0 plus 20 rows gives 20 ==
            // 20, while the next page gives 40 against 20.
            mvpView?.onLeaderboardLoaded(reset || offset == rows.size, rows)
            mvpView?.onBatchesLoaded(response.batches ?: ArrayList())
            mvpView?.onLoadStateChanged(false)
        }, {
            loading = false
            mvpView?.hideRefreshing()
            mvpView?.onLoadStateChanged(false)
            handleApiError(it)
        })
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
