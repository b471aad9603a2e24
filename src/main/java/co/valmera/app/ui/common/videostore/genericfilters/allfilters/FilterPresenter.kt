package co.valmera.app.ui.common.videostore.genericfilters.allfilters

import co.valmera.app.data.DataManager
import co.valmera.app.data.network.services.StoreService
import co.valmera.app.ui.base.BasePresenter
import javax.inject.Inject

/**
 * The values of one filter type, a page at a time, searched by name.
 */
class FilterPresenter<V : FilterView> @Inject constructor(dataManager: DataManager) : BasePresenter<V>(dataManager) {

    private var loading = false
    private var hasMore = true
    private var offset = 0
    private var lastQuery: String? = null

    fun isLoading(): Boolean = loading

    fun hasMoreItems(): Boolean = hasMore

    /** The first page when [reset] or for another [query], else the next page of the same query. */
    fun fetchFilters(reset: Boolean, query: String?, typeId: Int) {
        val firstPage = reset || query.orEmpty() != lastQuery
        lastQuery = query.orEmpty()
        if (firstPage) offset = 0
        loading = true
        if (reset) mvpView?.showRefreshing()
        execute(dataManager.getService(StoreService::class.java).getFilters(typeId, query?.takeIf { it.isNotEmpty() }, offset, PAGE_SIZE), {
            loading = false
            mvpView?.hideRefreshing()
            val list = it.data?.list ?: ArrayList()
            offset += list.size
            hasMore = it.data?.hasMore == 1
            mvpView?.setFilters(firstPage, list)
        }, {
            loading = false
            mvpView?.hideRefreshing()
            handleApiError(it)
        })
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
