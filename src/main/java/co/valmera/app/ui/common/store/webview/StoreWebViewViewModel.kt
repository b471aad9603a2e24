package co.valmera.app.ui.common.store.webview

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.offline.OfflineContent
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.network.services.OfflineService
import co.valmera.app.data.network.services.StoreService
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.ErrorLogger
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * What the store's web page and the app share: the access token, the course the page selected,
 * the user's state, and the offline downloads that the page starts (their states here, their
 * records at the backend).
 */
class StoreWebViewViewModel @Inject constructor(val dataManager: DataManager) : ViewModel() {

    private val disposables = CompositeDisposable()
    private val downloadStates = HashMap<String, Int>()
    private val accessTokenData = MutableLiveData<String?>()
    private val offlineListData = MutableLiveData<JsonArray?>()

    val accessTokenLiveData: LiveData<String?>? get() = accessTokenData
    /** File download progress for the page (the screen reports its own downloads directly). */
    val downloadJsonLiveData: LiveData<JsonObject?>? = MutableLiveData()
    val offlineListLiveData: LiveData<JsonArray?>? get() = offlineListData

    val accessToken: String? get() = dataManager.prefs.accessToken

    /** The course that the page selected last. */
    var selectedCourseId: String? = null
        private set

    fun selectCourse(courseId: String) {
        selectedCourseId = courseId
    }

    /** A content's download state: -1 none, 0 downloading, 3 downloaded. */
    fun getDownloadState(id: String): Int = downloadStates[id] ?: -1

    fun markDownloading(id: String) {
        downloadStates[id] = 0
    }

    /** Keeps a video's offline record at the backend. */
    fun saveContent(content: ContentBaseModel) {
        if (content.status == 3) downloadStates[content.id.toString()] = 3
        save(record(content, AppConstants.ContentType.VIDEO.value).apply { format = "m3u8" })
    }

    /** Keeps a downloaded file's offline record at the backend, with where it lies on the device. */
    fun saveDownloadedFile(content: ContentBaseModel, path: String) {
        downloadStates[content.id.toString()] = 3
        save(record(content, AppConstants.ContentType.DOCUMENT.value).apply { filePath = path; format = path.substringAfterLast('.') })
    }

    private fun record(content: ContentBaseModel, type: Int) = OfflineContent().apply {
        id = content.id.toString()
        courseId = content.courseId
        name = content.name
        this.type = type.toString()
        url = content.url.orEmpty()
        host = (content.host ?: 0).toString()
        status = content.status
    }

    private fun save(record: OfflineContent) {
        val service = dataManager.getService(OfflineService::class.java)
        sendOfflineList(service.saveContent(record).flatMap { service.getContents(null) })
    }

    private fun sendOfflineList(call: Observable<List<OfflineContent>>) {
        disposables.add(call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ list -> offlineListData.value = Gson().toJsonTree(list).asJsonArray }, { ErrorLogger.logException(it) }))
    }

    /** Sends the page the current access token and the offline list again. */
    fun refreshData() {
        accessTokenData.value = accessToken
        sendOfflineList(dataManager.getService(OfflineService::class.java).getContents(null))
    }

    /** Saves the user's chosen state (kept by DataManager) at the backend when it [changed]. */
    fun updateState(changed: Boolean) {
        val state = dataManager.selectedState
        if (!changed || state == null) return
        disposables.add(dataManager.getService(StoreService::class.java).saveUserState(JsonObject().apply { addProperty("state", state) })
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, { ErrorLogger.logException(it) }))
    }

    /** A file download's progress as the page reads it. */
    fun getProgressJson(id: Int, url: String?, status: Int, progress: Int): JsonObject = JsonObject().apply {
        addProperty("id", id)
        addProperty("url", url)
        addProperty("status", status)
        addProperty("progress", progress)
    }

    override fun onCleared() {
        disposables.clear()
    }
}
