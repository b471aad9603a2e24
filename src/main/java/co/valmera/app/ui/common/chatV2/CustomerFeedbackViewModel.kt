/*
 * Drives the customer feedback flow over FeedbackService with RxJava and publishes each request's
 * state as a Resource in LiveData. loadCategories fetches the form into feedbackResult. The screen
 * then records the form id and each question's ticked options, and prepareSubmit freezes them into
 * a request body that submitFeedback completes with the comment. A successful submission sets
 * selectedCategory, message and deeplink before categoriesResult gets success, so observers can
 * read them at once. The loading flag is only stored for the screen; the requests themselves never
 * change it.
 */
package co.valmera.app.ui.common.chatV2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.chatV2.Category
import co.valmera.app.data.model.chatV2.CategoryResponseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.feedback.CustomerFeedbackResponseModel
import co.valmera.app.data.model.feedback.Option
import co.valmera.app.data.network.services.FeedbackService
import co.valmera.app.ui.base.Resource
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * Customer feedback: [loadCategories] brings the form (its answers are the categories) to
 * [feedbackResult]; a submission's answer, the category it was filed under with its message and
 * deep link, comes to [categoriesResult].
 */
class CustomerFeedbackViewModel @Inject constructor(private val dataManager: DataManager) : ViewModel() {

    /**
     * Typed as LiveData for observers but created as MutableLiveData; call casts it back so it can
     * post values.
     */
    val feedbackResult: LiveData<Resource<CustomerFeedbackResponseModel>> = MutableLiveData()
    val categoriesResult: LiveData<Resource<CategoryResponseModel>> = MutableLiveData()

    var selectedCategory: Category = Category()
        private set
    var message: String? = null
        private set
    var deeplink: DeeplinkModel? = null
        private set

    private var feedbackId = 0
    /**
     * Keyed by the id passed to selectAnswers; a later pick for the same key replaces the earlier
     * set instead of adding to it.
     */
    private val answers = HashMap<Int, HashSet<Option>>()
    private var comment: String? = null
    private var request: JsonObject? = null
    private var loading = false
    private val disposables = CompositeDisposable()
    /**
     * Looked up from dataManager on every use, not kept.
     */
    private val service: FeedbackService get() = dataManager.getService(FeedbackService::class.java)

    fun loadCategories() = call(service.getFeedback(), feedbackResult as MutableLiveData) {}

    fun setFeedbackId(id: Int) {
        feedbackId = id
    }

    fun selectAnswers(optionId: Int, set: HashSet<Option>) {
        // Copied so that later changes to the caller's set do not alter what is sent.
        answers[optionId] = HashSet(set)
    }

    fun hasPendingSubmission(): Boolean = loading

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    /** Starts a submission of the chosen answers. */
    fun prepareSubmit() {
        // Example: feedbackId 5 with answers {1: {option 10, option 11}} yields
        // {"feedbackId":5,"optionIds":[10,11]}; the order of ids follows the hash sets and is not
        // fixed.
        request = JsonObject().apply {
            addProperty("feedbackId", feedbackId)
            add("optionIds", JsonArray().apply { answers.values.flatten().forEach { add(it.id) } })
        }
    }

    fun setComment(comment: String?) {
        this.comment = comment
    }

    /** Sends the prepared submission with its comment; [deeplink] is where to go if the server names no place. */
    fun submitFeedback(deeplink: DeeplinkModel?) {
        // The prepared object itself gets the comment, so without an earlier prepareSubmit the
        // body holds only "comment"; a null comment is added as JSON null.
        val body = (request ?: JsonObject()).apply { addProperty("comment", comment) }
        submit(body, deeplink)
    }

    /** Sends only the chosen answers' ids ([selectedId], comma-separated). */
    fun submitWithoutComment(selectedId: String?) {
        val body = JsonObject().apply {
            addProperty("feedbackId", feedbackId)
            add("optionIds", JsonArray().apply {
                // Example: "3, 7,x,," gives [3,7], because parts that are not integers are
                // dropped; a null selectedId gives an empty array.
                selectedId?.split(',')?.mapNotNull { it.trim().toIntOrNull() }?.forEach { add(it) }
            })
        }
        submit(body, null)
    }

    private fun submit(body: JsonObject, fallback: DeeplinkModel?) =
        call(service.submitFeedback(body), categoriesResult as MutableLiveData) { response ->
            selectedCategory = response.data?.category ?: Category()
            message = response.data?.message
            // The server's deep link wins; the fallback is used only when the response has none,
            // and submitWithoutComment passes none.
            deeplink = response.data?.deeplink ?: fallback
        }

    private fun <T : Any> call(request: Observable<T>, result: MutableLiveData<Resource<T>>, onSuccess: (T) -> Unit) {
        // Set with setValue, so call must run on the main thread.
        result.value = Resource.loading()
        disposables.add(request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // onSuccess runs first so the side fields are ready when the success value
                // arrives.
                onSuccess(it)
                result.value = Resource.success(it)
            }, { result.value = Resource.error(it) }))
    }

    override fun onCleared() {
        // Disposing the pending requests stops any callback from posting to LiveData after the
        // ViewModel is gone.
        disposables.clear()
    }
}
