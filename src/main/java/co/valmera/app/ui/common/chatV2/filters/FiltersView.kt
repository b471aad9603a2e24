package co.valmera.app.ui.common.chatV2.filters

import co.valmera.app.data.model.chatV2.ChatUser
import co.valmera.app.data.model.chatV2.filters.FiltersData
import co.valmera.app.ui.base.MvpView

/** A chat filter screen: users, or the batches and courses to filter by. */
interface FiltersView : MvpView {
    fun onUsersLoaded(refresh: Boolean, users: ArrayList<ChatUser>, page: Int, totalPages: Int, hasMore: Boolean)
    fun onNoData()
    fun onFiltersLoaded(clear: Boolean, data: FiltersData)
}
