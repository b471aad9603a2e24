/*
 * Holds the state of a course's faculty screen and runs its requests: paged fetch, add, and
 * update. Each request goes through call, which posts loading and then either success with a
 * mapped payload or an error to that request's own LiveData. Paging state lives here, and every
 * pending request is cancelled when the ViewModel is cleared.
 */
package co.valmera.app.ui.common.videostore.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.data.model.videostore.overview.faculty.FacultyAddedResponseModel
import co.valmera.app.data.model.videostore.overview.faculty.UpdateFacultyModel
import co.valmera.app.data.network.services.StoreService
import co.valmera.app.data.network.services.StudentsService
import co.valmera.app.ui.base.Resource
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * A course's faculties: pages of the list (searched), adding faculties and removing them. A page
 * arrives on [getFacultiesLiveData] as (whether it replaces the list, the page).
 */
class StoreFacultiesViewModel @Inject constructor(private val dataManager: DataManager) : ViewModel() {

    private val faculties = MutableLiveData<Resource<*>>()
    private val facultyAdded = MutableLiveData<Resource<*>>()
    private val facultyRemoved = MutableLiveData<Resource<*>>()
    private val disposables = CompositeDisposable()
    private val service: StoreService get() = dataManager.getService(StoreService::class.java)

    /**
     * Read at each fetch. Changing it does not reset offset, so a new search takes effect from the
     * first page only with clear set to true.
     */
    private var searchQuery: String? = null
    /**
     * Set when a page fetch starts. call clears it only on error, so after a successful page it
     * stays true until setLoading(false) is called.
     */
    private var loading = false
    private var moreDataAvailable = true
    private var offset = 0

    fun getFacultiesLiveData(): LiveData<Resource<*>> = faculties
    fun getFacultyAddedLiveData(): LiveData<Resource<*>> = facultyAdded
    fun getFacultyRemovedLiveData(): LiveData<Resource<*>> = facultyRemoved

    fun setSearchQuery(query: String?) {
        searchQuery = query
    }

    fun isLoading(): Boolean = loading

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun isMoreDataAvailable(): Boolean = moreDataAvailable

    /** Loads the next page, or the first one again when [clear]. */
    fun fetchFaculties(clear: Boolean, courseId: Int) {
        if (clear) offset = 0
        loading = true
        // Example: clear with a 10-item page leaves offset at 10, so the next call starts at 10; a
        // page with hasMore 0 sets moreDataAvailable to false. The first value of the Pair tells
        // the observer to replace rather than append.
        call(service.getFaculties(courseId, searchQuery, offset, PAGE_SIZE), faculties) { page ->
            offset += page.facultiesModel?.facultiesInfoList?.size ?: 0
            moreDataAvailable = page.hasMore == 1
            Pair(clear, page)
        }
    }

    /** Adds [contacts] as faculties of the course, through the same call that adds contacts elsewhere. */
    fun addFaculties(courseId: Int, contacts: ArrayList<ContactModel>) {
        val body = JsonObject().apply {
            addProperty("target", "course_faculty")
            addProperty("courseId", courseId)
            add("contacts", Gson().toJsonTree(contacts))
        }
        call(dataManager.getService(StudentsService::class.java).addContacts(body), facultyAdded) { response ->
            response.errors?.errorList?.firstOrNull()?.let { throw RuntimeException(it.error) }
            FacultyAddedResponseModel(response.message)
        }
    }

    fun updateFaculties(courseId: Int, faculties: ArrayList<UpdateFacultyModel>) {
        val body = JsonObject().apply { add("faculties", Gson().toJsonTree(faculties)) }
        // The result goes to the removed LiveData and carries the response's message, or null.
        call(service.updateFaculties(courseId, body), facultyRemoved) { it["message"]?.asString }
    }

    private fun <T : Any> call(request: Observable<T>, result: MutableLiveData<Resource<*>>, map: (T) -> Any?) {
        // Uses setValue, so call must run on the main thread; observers see loading before any
        // result.
        result.value = Resource.loading<Any>()
        disposables.add(request.map { Resource.success(map(it)) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result.value = it }, {
                loading = false
                result.value = Resource.error<Any>(it)
            }))
    }

    override fun onCleared() {
        // Disposes pending requests so that no result is set after the ViewModel is gone.
        disposables.clear()
    }

    companion object {
        private const val PAGE_SIZE = 10
    }
}
