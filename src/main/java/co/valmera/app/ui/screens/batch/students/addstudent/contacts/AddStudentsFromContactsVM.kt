/*
 * Sends chosen phone contacts to the students service and reports the outcome through two LiveData
 * streams. Each public add method names a target and a type and goes through one private body
 * builder, which also carries the batch code and country ISO set beforehand. All requests then
 * share a single call path, including the resubmission of corrected refusals, which uses a
 * different endpoint. The name-ids the server reports as added accumulate for the ViewModel's
 * life, and pending requests are dropped when it is cleared.
 */
package co.valmera.app.ui.screens.batch.students.addstudent.contacts

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.data.model.login.UserModel
import co.valmera.app.data.model.login_signup_otp.OrganizationDetails
import co.valmera.app.data.model.student.ContactErrorModel
import co.valmera.app.data.model.student.StudentErrorModel
import co.valmera.app.data.network.services.StudentsService
import co.valmera.app.ui.base.Resource
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/** The server's answer to an add: who was added, and the contacts it refused with why. */
data class AddContactsResponse(
    val students: ArrayList<StudentBaseModel>? = null,
    val addedNameIds: ArrayList<NameId>? = null,
    val errors: StudentErrorModel? = null,
    val message: String? = null
)

/**
 * Adds contacts to a batch (students, faculty), a course (faculty), the caretakers, or a student
 * (a parent). Added people arrive on [resultLiveData]; refused contacts on [errorLiveData].
 */
class AddStudentsFromContactsVM @Inject constructor(private val dataManager: DataManager) : ViewModel() {

    /** Where help and support leads: the org's deeplink. */
    inner class UserSession {
        /**
         * Read through to the organization details on every access, so it reflects whatever the
         * data manager holds at that moment.
         */
        val deeplinkUrl: DeeplinkModel? get() = getOrganizationDetails()?.helpAndSupport?.deeplink
    }

    val resultLiveData: LiveData<Resource<*>> = MutableLiveData()
    val errorLiveData: LiveData<Resource<*>> = MutableLiveData()
    val userSession = UserSession()
    /**
     * Falls back to an empty UserModel when no user is stored, so callers never get null.
     */
    val loggedInUser: UserModel get() = dataManager.getCurrentUser() ?: UserModel()

    private var countryIso = ""
    /**
     * Set before adding: an unset batch code is sent as JSON null, and an unset country ISO as an
     * empty string.
     */
    private var batchCode: String? = null
    /**
     * Never cleared here: every successful response adds to it, so after two adds it holds the ids
     * from both.
     */
    private val addedNameIds = ArrayList<NameId>()
    private val disposables = CompositeDisposable()
    private val service: StudentsService get() = dataManager.getService(StudentsService::class.java)

    fun getOrganizationDetails(): OrganizationDetails? = dataManager.getOrganizationDetails()

    fun setCountryIso(countryIso: String) {
        this.countryIso = countryIso
    }

    fun setBatchCode(batchCode: String?) {
        this.batchCode = batchCode
    }

    fun getAddedNameIds(): ArrayList<NameId> = addedNameIds

    fun addStudents(contacts: ArrayList<ContactModel>, type: Int) = add("students", contacts, type)

    fun addFaculty(contacts: ArrayList<ContactModel>, type: Int) = add("faculty", contacts, type)

    fun addFacultyToCourse(contacts: ArrayList<ContactModel>, courseId: Int, type: Int) =
        add("course_faculty", contacts, type) { addProperty("courseId", courseId) }

    fun addPaymentCaretakers(contacts: ArrayList<ContactModel>) = add("payment_caretakers", contacts, 1)

    fun addEnquiryCaretakers(contacts: ArrayList<ContactModel>) = add("enquiry_caretakers", contacts, 1)

    fun addContacts(contacts: ArrayList<ContactModel>) = add("students", contacts, 4)

    /** Adds [contact] as the parent of the student [studentId]. */
    fun addContact(contact: ContactModel, studentId: Int) =
        add("parent", arrayListOf(contact), 5) { addProperty("studentId", studentId) }

    /** Resubmits the refused contacts as corrected in the error list. */
    fun updateContacts(contacts: ArrayList<ContactErrorModel>) {
        val body = JsonObject().apply {
            addProperty("batchCode", batchCode)
            addProperty("countryIso", countryIso)
            add("contacts", Gson().toJsonTree(contacts))
        }
        call(service.updateContacts(body))
    }

    /**
     * The extra block runs after the common fields, so a caller can add keys such as courseId or
     * studentId, or overwrite a common one.
     */
    private fun add(target: String, contacts: ArrayList<ContactModel>, type: Int, extra: JsonObject.() -> Unit = {}) {
        val body = JsonObject().apply {
            addProperty("target", target)
            addProperty("batchCode", batchCode)
            addProperty("countryIso", countryIso)
            addProperty("type", type)
            add("contacts", Gson().toJsonTree(contacts))
            extra()
        }
        call(service.addContacts(body))
    }

    private fun call(request: io.reactivex.Observable<AddContactsResponse>) {
        // The public fields are typed read-only; the casts reach the MutableLiveData instances
        // they were created as.
        val result = resultLiveData as MutableLiveData
        val errors = errorLiveData as MutableLiveData
        // Set directly rather than posted, so this must be called on the main thread; the observer
        // sees loading before any outcome.
        result.value = Resource.loading<Any>()
        disposables.add(request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                response.addedNameIds?.let { addedNameIds.addAll(it) }
                // Refusals take precedence over added students. The result stream gets an error
                // with no throwable, and the refusals go to the error stream as a success, so
                // observers must read both streams.
                if (response.errors != null && response.errors.errorList.isNotEmpty()) {
                    result.value = Resource.error<Any>(null)
                    errors.value = Resource.success<Any>(response.errors)
                } else {
                    // A response with no refusals and no student list yields success with an empty
                    // list.
                    result.value = Resource.success(response.students ?: ArrayList<StudentBaseModel>())
                }
            }, {
                // A failed request reports the same throwable on both streams.
                result.value = Resource.error<Any>(it)
                errors.value = Resource.error<Any>(it)
            }))
    }

    override fun onCleared() {
        // Clearing disposes pending requests, so no callback touches LiveData after the ViewModel
        // is gone.
        disposables.clear()
    }
}
