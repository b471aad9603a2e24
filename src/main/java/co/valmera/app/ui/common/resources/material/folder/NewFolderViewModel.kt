/*
 * Builds JSON bodies that create or update a folder on the server, and reports each request
 * through its own LiveData as a Resource that is loading, then success or error. The screen fills
 * the public fields first and then calls a create or update method, which reads those fields at
 * call time. The three create methods differ only in the type string and the LiveData they report
 * to, while the three update methods share one path and one result. Requests run on the io
 * scheduler and their results arrive on the main thread.
 */
package co.valmera.app.ui.common.resources.material.folder

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.network.services.ResourcesService
import co.valmera.app.ui.base.Resource
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * Creates a video folder, a video subfolder or a (batch's) study-material folder, or renames one
 * and sets its tags, on the server. [tags] is the org's tag list as last fetched or picked (with
 * the chosen ones selected); [selectedTags] the folder's own tags when it is edited.
 */
class NewFolderViewModel @Inject constructor(private val dataManager: DataManager) : ViewModel() {

    var folderType: Int = -1
    var folderId: Int = -1
    var folderName: String? = null
    var selectedTags: ArrayList<NameId> = arrayListOf()
    var tags: ArrayList<NameId> = arrayListOf()
    /**
     * Left out of the create body while it is -1; batchResourceId works the same way, and
     * batchResource is left out while null.
     */
    var parentFolderId: Int = -1
    var batchResource: String? = null
    var batchResourceId: Int = -1

    private val batchFolderAdded = MutableLiveData<Resource<JsonObject>>()
    private val videoFolderAdded = MutableLiveData<Resource<JsonObject>>()
    private val subfolderAdded = MutableLiveData<Resource<JsonObject>>()
    private val folderTagsUpdated = MutableLiveData<Resource<JsonObject>>()
    private val tagsFetched = MutableLiveData<Resource<ArrayList<NameId>>>()
    private val disposables = CompositeDisposable()
    private val service: ResourcesService get() = dataManager.getService(ResourcesService::class.java)

    fun batchFolderAdded(): LiveData<Resource<JsonObject>> = batchFolderAdded
    fun videoFolderAdded(): LiveData<Resource<JsonObject>> = videoFolderAdded
    fun subfolderAdded(): LiveData<Resource<JsonObject>> = subfolderAdded
    fun folderTagsUpdated(): LiveData<Resource<JsonObject>> = folderTagsUpdated
    fun tagsFetched(): LiveData<Resource<ArrayList<NameId>>> = tagsFetched

    /**
     * The service result is wrapped in an ArrayList to match tagsFetched's type; it is only posted
     * and is not stored in tags.
     */
    fun fetchTags() = call(service.getTags().map { ArrayList(it) }, tagsFetched)

    /** The names of the tags chosen in the picker. */
    fun getTagsText(): String = tags.filter { it.isSelected() }.mapNotNull { it.name }.joinToString(", ")

    fun createVideoFolder() = create("video", videoFolderAdded)

    fun createVideoSubFolder() = create("video_subfolder", subfolderAdded)

    fun createStudyMaterialFolder() = create("study_material", batchFolderAdded)

    /** Renames the folder; [tagsChanged] also sends the tags chosen in the picker. */
    fun updateVideoFolder(tagsChanged: Boolean) = update(tagsChanged)

    fun updateVideoSubFolder(tagsChanged: Boolean) = update(tagsChanged)

    fun updateStudyMaterialFolder(tagsChanged: Boolean) = update(tagsChanged)

    /**
     * Always sends the tags selected in the picker. For example, with parentFolderId 12,
     * batchResource null and batchResourceId -1, the body holds type, name, tagIds and
     * parentFolderId 12 only.
     */
    private fun create(type: String, result: MutableLiveData<Resource<JsonObject>>) {
        val body = JsonObject().apply {
            addProperty("type", type)
            addProperty("name", folderName)
            add("tagIds", tagIds(tags.filter { it.isSelected() }))
            if (parentFolderId != -1) addProperty("parentFolderId", parentFolderId)
            batchResource?.let { addProperty("batchResource", it) }
            if (batchResourceId != -1) addProperty("batchResourceId", batchResourceId)
        }
        call(service.createFolder(body), result)
    }

    /**
     * When tagsChanged is false the folder's existing selectedTags are sent, so a rename alone
     * keeps its current tags; every update result goes to folderTagsUpdated.
     */
    private fun update(tagsChanged: Boolean) {
        val body = JsonObject().apply {
            addProperty("name", folderName)
            add("tagIds", tagIds(if (tagsChanged) tags.filter { it.isSelected() } else selectedTags))
        }
        call(service.updateFolder(folderId, body), folderTagsUpdated)
    }

    /**
     * Sends only the ids, in list order; an empty list gives an empty array.
     */
    private fun tagIds(list: List<NameId>) = JsonArray().apply { list.forEach { add(it.id) } }

    /**
     * Loading is set before subscribing, so observers always see loading before success or error.
     */
    private fun <T : Any> call(request: Observable<T>, result: MutableLiveData<Resource<T>>) {
        result.value = Resource.loading()
        disposables.add(request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result.value = Resource.success(it) }, { result.value = Resource.error(it) }))
    }

    /**
     * Disposes pending requests so that no result is posted after the ViewModel is gone.
     */
    override fun onCleared() {
        disposables.clear()
    }
}
