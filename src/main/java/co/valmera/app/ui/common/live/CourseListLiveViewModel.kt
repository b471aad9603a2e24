/*
 * Pages through the courses a live class can cover via LiveClassesService and publishes each page
 * in coursesLiveData as a Resource of a pair: whether the list starts afresh, and the page. A
 * refresh drops pending requests and asks for page 1; any other call asks for the page after the
 * last one received. The page number moves only on success, so a failed load is asked for again as
 * the same page.
 */
package co.valmera.app.ui.common.live

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.liveClasses.courseList.CourseListModel
import co.valmera.app.data.network.services.LiveClassesService
import co.valmera.app.ui.base.Resource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * The courses a multi-course live class can be for, page by page, searched; the picked ones come
 * first. Each result carries whether it starts the list afresh.
 */
class CourseListLiveViewModel @Inject constructor(private val dataManager: DataManager) : ViewModel() {

    private val disposables = CompositeDisposable()
    /**
     * The Boolean in the pair tells the list to clear itself before adding this page.
     */
    private val _coursesLiveData = MutableLiveData<Resource<Pair<Boolean, CourseListModel>>>()
    val coursesLiveData: LiveData<Resource<Pair<Boolean, CourseListModel>>> get() = _coursesLiveData

    private var searchQuery: String? = null
    private var page = 0
    private var hasMore = true
    private var loading = false

    fun setSearchQuery(query: String?) {
        searchQuery = query
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun isLoading(): Boolean = loading

    fun hasNextPage(): Boolean = hasMore

    fun loadCourses(selectedCourseIds: ArrayList<Int>, isRefresh: Boolean, listType: Int = 1) {
        if (isRefresh) disposables.clear()
        // Pages are 1-based: after page 3 has loaded, a call without refresh asks for page 4.
        val nextPage = if (isRefresh) 1 else page + 1
        loading = true
        _coursesLiveData.value = Resource.loading()
        disposables.add(dataManager.getService(LiveClassesService::class.java)
            .getCourses(nextPage, searchQuery, selectedCourseIds.joinToString(","), listType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // When the response has no data, an empty CourseListModel is used, and its default
                // hasMore is taken.
                val list = it.data ?: CourseListModel()
                page = nextPage
                hasMore = list.hasMore
                // Page 1 counts as fresh even without isRefresh, as on the first load when page
                // was still 0.
                _coursesLiveData.value = Resource.success(Pair(isRefresh || nextPage == 1, list))
            }, {
                loading = false
                _coursesLiveData.value = Resource.error(it)
            }))
    }

    override fun onCleared() {
        disposables.clear()
    }
}
