/*
 * The Performance tab keeps ProfileItemsTabFragment's behaviour as is; its factory only stores the
 * profile meta data and tab as arguments through BasePaymentsFragment.withArguments.
 */
package co.valmera.app.ui.common.userprofile.performance

import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.ui.common.userprofile.base.BasePaymentsFragment
import co.valmera.app.ui.common.userprofile.base.ProfileItemsTabFragment

/** The profile's Performance tab. */
class PerformanceTabFragment : ProfileItemsTabFragment() {
    companion object {
        fun newInstance(data: MetaData?, tab: Tab): PerformanceTabFragment = BasePaymentsFragment.withArguments(PerformanceTabFragment(), data, tab)
    }
}
