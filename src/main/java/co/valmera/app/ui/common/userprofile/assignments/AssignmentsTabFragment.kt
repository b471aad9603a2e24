/*
 * Declares the Assignments tab as a ProfileItemsTabFragment, so its rows are fetched by the tab's
 * name; newInstance stores the profile data and the tab in its arguments.
 */
package co.valmera.app.ui.common.userprofile.assignments

import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.ui.common.userprofile.base.BasePaymentsFragment
import co.valmera.app.ui.common.userprofile.base.ProfileItemsTabFragment

/** The profile's Assignments tab. */
class AssignmentsTabFragment : ProfileItemsTabFragment() {
    companion object {
        fun newInstance(data: MetaData?, tab: Tab): AssignmentsTabFragment = BasePaymentsFragment.withArguments(AssignmentsTabFragment(), data, tab)
    }
}
