/*
 * Loads a tab's rows through a private presenter, keyed by the profile's userId and the tab's
 * tabName, and draws each row as a title and subtitle in a LinearLayout. onViewCreated loads only
 * when the tab is visible and not yet loaded; otherwise loading waits for an outside loadData
 * call. reload clears the flag and loads again. Results reach the fragment through tabView.
 */
package co.valmera.app.ui.common.userprofile.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.studentprofile.ProfileTabItems
import co.valmera.app.data.network.services.ProfileService
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.base.MvpView

/**
 * A profile tab that lists rows of the profile's data (its batches, courses, results or
 * assignments) as the backend gives them for the tab.
 */
abstract class ProfileItemsTabFragment : BasePaymentsFragment() {

    interface TabView : MvpView {
        fun onItemsLoaded(items: ProfileTabItems)
    }

    private class TabPresenter : BasePresenter<TabView>(ValmeraApplication.instance.appComponent.dataManager()) {
        fun load(userId: Int, tabName: String) =
            execute(dataManager.getService(ProfileService::class.java).getTabItems(userId, tabName), { mvpView?.onItemsLoaded(it) })
    }

    private val presenter = TabPresenter()
    private var items: List<ProfileTabItems.Item>? = null

    /**
     * Delegates the MvpView methods to the fragment itself and adds only onItemsLoaded; a null
     * data list becomes empty, so the empty text shows.
     */
    private val tabView = object : TabView, MvpView by this {
        override fun onItemsLoaded(items: ProfileTabItems) {
            this@ProfileItemsTabFragment.items = items.data ?: emptyList()
            showItems()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_profile_tab, container, false)

    override fun onViewCreated(view: View) {
        showItems()
        if (isVisibleToUser && !isDataLoaded()) loadData()
    }

    override fun loadData() {
        presenter.attachView(tabView)
        // Missing metadata or tab sends userId -1 and an empty tab name.
        presenter.load(getMetaData()?.userId ?: -1, getTab()?.tabName ?: "")
        setDataLoaded(true)
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    /** Reloads the tab's rows. */
    fun reload() {
        setDataLoaded(false)
        loadData()
    }

    /**
     * Returns early until both the view and the loaded rows exist, so whichever comes second,
     * onViewCreated or the load result, draws the rows.
     */
    private fun showItems() {
        val list = view?.findViewById<LinearLayout>(R.id.ll_tab_items) ?: return
        val rows = items ?: return
        // Old rows are removed first so a reload does not append to them.
        list.removeAllViews()
        view?.findViewById<TextView>(R.id.tv_tab_empty)?.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        rows.forEach { item ->
            val row = layoutInflater.inflate(R.layout.item_profile_tab_row, list, false)
            row.findViewById<TextView>(R.id.tv_row_title).text = item.title
            row.findViewById<TextView>(R.id.tv_row_subtitle).text = item.subtitle
            list.addView(row)
        }
    }
}
