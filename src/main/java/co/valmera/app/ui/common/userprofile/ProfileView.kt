package co.valmera.app.ui.common.userprofile

import co.valmera.app.data.model.studentprofile.TabsResponseModel
import co.valmera.app.ui.base.MvpView

/**
 * Callbacks for a profile screen: loaded tabs, picture updated or removed, profile closed and the
 * student's new active status.
 */
interface ProfileView : MvpView {
    fun onProfileLoaded(metaData: TabsResponseModel.TabsResponse?)
    fun onProfileImageUpdated(url: String)
    fun onProfileImageRemoved()
    fun closeProfile()
    fun setActiveStatus(data: Int)
}
