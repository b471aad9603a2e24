/*
 * Sends a parent's name and mobile to the profile service, either to create a parent for a student
 * or to update an existing parent, and tells the view when the save is done. Both paths build the
 * same JSON body through body and go through save. save shows the loader before the call, and its
 * success callback hides the loader and reports success.
 */
package co.valmera.app.ui.common.userprofile.editparent

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.network.services.ProfileService
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonObject
import javax.inject.Inject

/**
 * Adds a parent to a student, or renames one, on the backend.
 */
class AddEditParentPresenter<V : AddEditParentView> @Inject constructor(dataManager: DataManager) : BasePresenter<V>(dataManager) {

    private val service: ProfileService get() = dataManager.getService(ProfileService::class.java)

    /**
     * Reads the org settings cached in prefs; the result is null when none are stored.
     */
    fun getOrganizationDetails(): OrgSettingsResponse.OrgSettings? = dataManager.prefs.orgSettings?.data

    fun addParent(name: String, mobile: String, studentId: Int) = save(service.addParent(studentId, body(name, mobile, null)))

    fun updateParent(name: String, mobile: String, parentId: Int, type: Int) = save(service.updateParent(parentId, body(name, mobile, type)))

    /**
     * countryISO is read from the view at call time and is null when no view is attached. type is
     * added only for updates, so an add sends just name, mobile and countryISO.
     */
    private fun body(name: String, mobile: String, type: Int?) = JsonObject().apply {
        addProperty("name", name)
        addProperty("mobile", mobile)
        addProperty("countryISO", mvpView?.getCountryIso())
        type?.let { addProperty("type", it) }
    }

    private fun save(call: io.reactivex.Observable<*>) {
        mvpView?.showLoading()
        // The response is mapped to Unit because only completion matters here; error handling is
        // left to BasePresenter.execute.
        execute(call.map { Unit }, {
            mvpView?.hideLoading()
            mvpView?.onSaveSuccess()
        })
    }
}
