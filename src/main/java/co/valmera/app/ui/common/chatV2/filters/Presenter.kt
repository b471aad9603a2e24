/*
 * Pages through the tutor's chat filters, batches or courses, using an offset that grows by each
 * page's item count. A refresh drops pending requests and starts again from 0. hasMore and
 * isLoading let the screen decide when to ask for the next page.
 */
package co.valmera.app.ui.common.chatV2.filters

import co.valmera.app.data.DataManager
import co.valmera.app.data.network.services.ChatService
import co.valmera.app.ui.base.BasePresenter
import javax.inject.Inject

/**
 * Loads the tutor's batches (type "1") or courses page by page, searched by name.
 */
class Presenter<V : FiltersView> @Inject constructor(dataManager: DataManager) : BasePresenter<V>(dataManager) {

    private var loading = false
    private var more = true
    private var offset = 0

    fun isLoading(): Boolean = loading

    fun hasMore(): Boolean = more

    /** Loads the first page again when [refresh], else the next one. */
    fun loadUsers(refresh: Boolean, type: String, query: String?) {
        if (refresh) {
            // Dropping pending requests stops an older page from arriving after the refresh and
            // moving the offset.
            compositeDisposable.clear()
            offset = 0
        }
        loading = true
        execute(dataManager.getService(ChatService::class.java).getFilters(type, query, offset, PAGE_SIZE), { data ->
            loading = false
            // Only a value of exactly 1 means there are more pages.
            more = data.hasMore == 1
            // Example: at offset 20, a page of 15 batches and no courses moves the offset to 35;
            // it counts items received, not pages.
            offset += (data.data.batchData?.batchesList?.size ?: 0) + (data.data.courseData?.coursesList?.size ?: 0)
            mvpView?.onFiltersLoaded(refresh, data)
        }, {
            loading = false
            handleApiError(it)
        })
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
