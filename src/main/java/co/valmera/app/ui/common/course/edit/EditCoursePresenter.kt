/*
 * Loads a store course for editing and sends its update through StoreService, reporting each
 * result to the view. fetchCourseOverview zips the tax slabs with the overview so that both arrive
 * in one callback, slabs passed on first. Categories come separately through fetchInitialData.
 * updateCourse posts the edited body and passes on the server's message or the error text.
 */
package co.valmera.app.ui.common.course.edit

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.data.network.services.StoreService
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.network.adapter.RetrofitException
import com.google.gson.JsonObject
import io.reactivex.Observable
import javax.inject.Inject

/**
 * Loads a store course for editing (overview, GST slabs, categories) and sends its update.
 */
class EditCoursePresenter<V : EditCourseView> @Inject constructor(dataManager: DataManager) : BasePresenter<V>(dataManager) {

    private val service: StoreService get() = dataManager.getService(StoreService::class.java)

    /**
     * The slabs come with the overview, so that the overview finds the slab list filled.
     */
    fun fetchCourseOverview(courseId: Int, isAsync: Boolean) {
        if (!isAsync) mvpView?.showLoading()
        // zip waits for both requests; if either fails, the success callback does not run for
        // either.
        execute(Observable.zip(service.getTaxSlabs(), service.getCourseOverview(courseId)) { taxes, overview -> taxes to overview }, {
            mvpView?.hideLoading()
            mvpView?.onTaxValuesFetched(it.first.data ?: arrayListOf())
            mvpView?.onOverviewFetched(it.second.data)
        })
    }

    fun fetchInitialData() {
        execute(service.getCategories(), { mvpView?.onCategoriesFetched(it.data) })
    }

    fun getOrgDetails(): OrgSettingsResponse.OrgSettings? = dataManager.prefs.orgSettings?.data

    fun updateCourse(body: JsonObject, courseId: Int?, courseType: Any?) {
        mvpView?.showLoading()
        // A null course id is sent as -1.
        execute(service.updateCourse(courseId ?: -1, body), {
            mvpView?.hideLoading()
            // The message is read from the "message" field of the JSON response; if it is absent,
            // null is passed.
            mvpView?.onCourseUpdated(it["message"]?.asString)
        }, {
            mvpView?.hideLoading()
            mvpView?.onCourseUpdateError((it as? RetrofitException)?.message ?: it.message)
        })
    }
}
