/*
 * The Courses tab keeps ProfileItemsTabFragment's list behaviour unchanged; its factory only packs
 * the profile meta data and tab into its arguments through BasePaymentsFragment.withArguments.
 */
package co.valmera.app.ui.common.userprofile.courses

import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.ui.common.userprofile.base.BasePaymentsFragment
import co.valmera.app.ui.common.userprofile.base.ProfileItemsTabFragment

/** The profile's Courses tab. */
class CoursesTabFragment : ProfileItemsTabFragment() {
    companion object {
        fun newInstance(data: MetaData?, tab: Tab): CoursesTabFragment = BasePaymentsFragment.withArguments(CoursesTabFragment(), data, tab)
    }
}
