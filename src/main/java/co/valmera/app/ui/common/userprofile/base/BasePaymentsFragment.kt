package co.valmera.app.ui.common.userprofile.base

import android.os.Bundle
import android.view.View
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.ui.base.BaseFragment

/**
 * The base of a profile tab: the profile's [MetaData] and the [Tab] in its arguments, and a
 * [loadData] that the profile screen runs when the tab is first shown.
 */
abstract class BasePaymentsFragment : BaseFragment() {

    /** Whether the pager shows this tab now. */
    @Suppress("DEPRECATION")
    val isVisibleToUser: Boolean get() = userVisibleHint

    fun getMetaData(): MetaData? = arguments?.getParcelable(DATA_KEY)

    fun getTab(): Tab? = arguments?.getParcelable(TAB_KEY)

    /** Called once the tab's view exists. */
    open fun onViewCreated(view: View) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewCreated(view)
    }

    companion object {
        private const val DATA_KEY = "profile_meta_data"
        private const val TAB_KEY = "profile_tab"

        fun dataKey(): String = DATA_KEY

        fun tabKey(): String = TAB_KEY

        /** [fragment] with [data] and [tab] as its arguments. */
        fun <T : BasePaymentsFragment> withArguments(fragment: T, data: MetaData?, tab: Tab): T = fragment.apply {
            arguments = Bundle().apply {
                putParcelable(DATA_KEY, data)
                putParcelable(TAB_KEY, tab)
            }
        }
    }
}
