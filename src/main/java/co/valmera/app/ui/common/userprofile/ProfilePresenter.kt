package co.valmera.app.ui.common.userprofile

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.login.UserModel
import co.valmera.app.data.model.studentprofile.info.InfoItemModel
import co.valmera.app.data.network.services.ProfileService
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.base.MvpView
import co.valmera.app.ui.common.profile.EditUserProfileView
import co.valmera.app.utils.AppConstants
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import javax.inject.Inject

/**
 * A user's profile: loads it with its tabs, changes or removes the picture, saves a section of
 * the Info tab, and the tutor's student actions.
 */
class ProfilePresenter<V : MvpView> @Inject constructor(dataManager: DataManager) : BasePresenter<V>(dataManager) {

    private val service: ProfileService get() = dataManager.getService(ProfileService::class.java)

    private val profileView: ProfileView? get() = mvpView as? ProfileView

    fun getLoggedInUser(): UserModel = dataManager.getCurrentUser() ?: UserModel()

    fun hasEditPermission(): Boolean = getLoggedInUser().hasEditPermission == AppConstants.YesNo.YES.value

    fun canManageBatches(): Boolean = getLoggedInUser().canManageBatches == AppConstants.YesNo.YES.value

    /** Of [permissions], those still to be asked for. */
    fun buildPermissionRequests(vararg permissions: String): Array<String> = arrayOf(*permissions)

    fun fetchProfile(userId: Int) {
        mvpView?.showLoading()
        execute(service.getProfile(userId), {
            mvpView?.hideLoading()
            profileView?.onProfileLoaded(it.data)
        })
    }

    /** An empty [url] removes the picture. */
    fun updateProfilePicture(url: String?, userId: Int) {
        mvpView?.showLoading()
        execute(service.updatePicture(userId, JsonObject().apply { addProperty("imageUrl", url ?: "") }), {
            mvpView?.hideLoading()
            if (url.isNullOrEmpty()) profileView?.onProfileImageRemoved() else profileView?.onProfileImageUpdated(url)
        })
    }

    fun removeUser(userId: Int) {
        execute(service.removeStudent(userId), { profileView?.closeProfile() })
    }

    /** Switches the student between active and inactive; [isActive] is the current state. */
    fun updateStudentStatus(studentId: Int, isActive: Int) {
        val next = if (isActive == AppConstants.YesNo.YES.value) AppConstants.YesNo.NO.value else AppConstants.YesNo.YES.value
        execute(service.updateStudentStatus(studentId, JsonObject().apply { addProperty("isActive", next) }), {
            profileView?.setActiveStatus(next)
        })
    }

    /** Saves an Info-tab section's fields (files already uploaded, their values URLs). */
    fun saveSection(userId: Int, subSections: List<InfoItemModel>) {
        val items = JsonArray()
        subSections.forEach { item -> items.add(JsonObject().apply { addProperty("key", item.key); addProperty("value", item.value) }) }
        execute(service.saveSection(userId, JsonObject().apply { add("subSections", items) }), {
            mvpView?.hideLoading()
            (mvpView as? EditUserProfileView)?.onProfileSaved(it)
        })
    }
}
