/*
 * Receives each page of filter values, with whether that page replaces the list, and shows or
 * hides refreshing.
 */
package co.valmera.app.ui.common.videostore.genericfilters.allfilters

import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.MvpView

interface FilterView : MvpView {
    fun setFilters(replaceData: Boolean, list: ArrayList<NameId>)
    fun showRefreshing()
    fun hideRefreshing()
}
