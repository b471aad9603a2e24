/*
 * Lets the user pick phone contacts and submits them as students, faculty, or payment or enquiry
 * caretakers, then hands the outcome back to the screen that launched it. onCreate reads intent
 * extras to choose one flow, configures the view model, adds SelectContactsFragment and subscribes
 * to two LiveData streams. When the fragment reports a selection through onContactsSelected, the
 * matching view model call runs. A success on resultLiveData finishes with a student list. A
 * success on errorLiveData shows StudentErrorDialog, whose callbacks either resubmit corrected
 * contacts or open an error list screen. The selected contacts are kept in a field that the result
 * builders read later.
 */
package co.valmera.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.data.model.student.ContactErrorModel
import co.valmera.app.data.model.student.StudentErrorModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.selectcontacts.SelectContactsFragment
import co.valmera.app.ui.tutor.batchdetails.students.bau.StudentErrorListInfoActivity
import co.valmera.app.databinding.AddStudentsBinding
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.screens.batch.students.addstudent.contacts.AddStudentsFromContactsVM
import co.valmera.app.ui.tutor.batchdetails.students.errors.StudentErrorDialog
import co.valmera.app.utils.DeeplinkHelper
import co.valmera.app.utils.StringUtils

class AddStudentFromContactsActivity : BaseActivity(), SelectContactsFragment.ContactSelectionListener, StudentErrorDialog.StudentErrorDialogListener {

    companion object {
        const val PARAM_ADD_PAYMENT_CARETAKER_FROM_CONTACTS =
            "PARAM_ADD_PAYMENT_CARETAKER_FROM_CONTACTS"
        const val PARAM_ADD_ENQUIRY_CARETAKER_FROM_CONTACTS =
            "PARAM_ADD_ENQUIRY_CARETAKER_FROM_CONTACTS"
        const val PARAM_BATCH_CODE = "PARAM_BATCH_CODE"
        const val PARAM_ADD_FACULTY = "PARAM_ADD_FACULTY"
        private const val PARAM_COURSE_ID = "param_course_id"
        private const val PARAM_BATCH_ID = "PARAM_BATCH_ID"
        const val PARAM_ADDED_STUDENTS = "param_added_students"
        const val PARAM_ADDED_NAME_ID = "PARAM_ADDED_NAME_ID"
        /**
         * Request code used to launch StudentErrorListInfoActivity; onActivityResult reacts only
         * when this code comes back with RESULT_OK.
         */
        const val REQ_CODE_STUDENT_ERROR_LIST = 3250
    }

    /**
     * Cleared in onDestroy, so mBinding throws if it is read after destruction.
     */
    private var binding: AddStudentsBinding? = null
    private lateinit var viewModel: AddStudentsFromContactsVM

    private var studentErrorModel: StudentErrorModel? = null
    private var batchCode: String? = null
    /**
     * Null until onContactsSelected runs. buildStudentsFromContacts treats null as an empty list,
     * but filterExistingContacts dereferences it with !!.
     */
    private var contacts: ArrayList<ContactModel>? = null
    /**
     * The else-if chain in onCreate keeps the enquiry and payment flags exclusive of each other
     * and of the faculty flag.
     */
    private var isFacultyFlow: Boolean = false
    private var isPaymentCaretakerFlow: Boolean = false
    private var isEnquiryCaretakerFlow: Boolean = false
    private var batchId: Int = -1
    private var courseId : Int = -1

    private val mBinding
        get() = binding!!


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AddStudentsBinding.inflate(layoutInflater)
        setContentView(mBinding.root)
        getActivityComponent().inject(this)
        viewModel = ViewModelProvider(this, vmFactory)[AddStudentsFromContactsVM::class.java]
        // Only the presence of an extra is checked, not its value. Enquiry caretaker wins over
        // payment caretaker, which wins over the course flow; everything else falls to the batch
        // flow.
        if (intent.hasExtra(PARAM_ADD_ENQUIRY_CARETAKER_FROM_CONTACTS)) {
            isEnquiryCaretakerFlow = true
        } else if (intent.hasExtra(PARAM_ADD_PAYMENT_CARETAKER_FROM_CONTACTS)) {
            isPaymentCaretakerFlow = true
        } else if (intent.hasExtra(PARAM_COURSE_ID)){
            courseId = intent.getIntExtra(PARAM_COURSE_ID,-1)
            if(intent.hasExtra(PARAM_ADD_FACULTY)){
                isFacultyFlow = true
            }
        }
        else {
            // Only the batch flow requires a batch code. Without one, the activity returns before
            // any setup, so no fragment or observers are created.
            if (intent.getStringExtra(PARAM_BATCH_CODE) == null) {
                showToast(R.string.error)
                finish()
                return
            }
            this.batchCode = intent.getStringExtra(PARAM_BATCH_CODE)
            this.batchId = intent.getIntExtra(PARAM_BATCH_ID,-1)

            if (intent.hasExtra(PARAM_ADD_FACULTY)) {
                isFacultyFlow = true
            }
        }
        // Must run after batchCode is read, because setupViewModel passes it on. The fragment is
        // added before the observers are attached.
        setupViewModel()
        setupFragment()
        setupObservers()


    }

    private fun handleAddStudentsResource(it: Resource<*>) {
        when (it.status) {
            ResourceStatus.LOADING -> {
                showLoading()
            }
            // On error only the spinner is hidden; the screen stays open so the user can retry.
            ResourceStatus.ERROR -> {
                hideLoading()
            }
            ResourceStatus.SUCCESS -> {
                hideLoading()
                // Null data falls through to the branch in finishWithAddedStudents that converts
                // every selected contact.
                finishWithAddedStudents(it.data as ArrayList<StudentBaseModel>?)
            }
        }
    }

    private fun handleStudentErrorResource(it: Resource<*>) {
        when (it.status) {
            ResourceStatus.SUCCESS -> {
                hideLoading()
                (it.data as StudentErrorModel?)?.let { studentErrorModel = it
                    val dialog =  StudentErrorDialog.newInstance(it, batchCode)
                    dialog.let { d ->
                        d.setListener(this)
                        d.show(supportFragmentManager, StudentErrorDialog::class.java.name)
                    }
                }
            }
            ResourceStatus.LOADING -> {
            }
            ResourceStatus.ERROR -> {
            }
        }
    }

    private fun finishWithAddedStudents(students: ArrayList<StudentBaseModel>?) {
        val intent = Intent()
        // A non-empty list goes through filterExistingContacts, so the extra carries only selected
        // contacts whose numbers matched no returned student. For example, with A, B and C
        // selected and a returned student matching B, the extra holds A and C. An empty or null
        // list puts every selected contact in the extra.
        if (students != null && students.size > 0) {
            intent.putParcelableArrayListExtra(PARAM_ADDED_STUDENTS, filterExistingContacts(students))
        } else {
            intent.putParcelableArrayListExtra(PARAM_ADDED_STUDENTS, buildStudentsFromContacts())
        }
        intent.putParcelableArrayListExtra(PARAM_ADDED_NAME_ID, viewModel.getAddedNameIds())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onViewErrorListClicked() {
        val intent = Intent(this, StudentErrorListInfoActivity::class.java)
        // If no error model was stored, these extras are null.
        intent.putParcelableArrayListExtra("extra_param_error_list", studentErrorModel?.errorList)
        intent.putExtra("extra_param_header", studentErrorModel?.header)
        intent.putExtra("extra_param_footer", studentErrorModel?.footer)
        intent.putExtra("extra_param_batch_code", batchCode)
        startActivityForResult(intent, REQ_CODE_STUDENT_ERROR_LIST)
    }

    /**
     * Corrections go back to the view model, and its outcome arrives again through the two
     * observers.
     */
    override fun onContactErrorsSubmitted(contactErrors: ArrayList<ContactErrorModel>) {
        viewModel.updateContacts(contactErrors)
    }

    override fun onHelpAndSupportClicked() {
        // Runs only when the organization has a help-and-support deeplink. The link actually
        // opened comes from userSession.deeplinkUrl.
        viewModel.getOrganizationDetails()?.helpAndSupport?.deeplink?.let {
            DeeplinkHelper.openDeeplink(this, viewModel.userSession.deeplinkUrl, viewModel.loggedInUser.type)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result data passed back is this activity's own launching intent.
        if (requestCode == REQ_CODE_STUDENT_ERROR_LIST && resultCode == RESULT_OK) {
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Each contact is wrapped one-to-one. A null contacts field yields an empty list.
     */
    private fun buildStudentsFromContacts(): ArrayList<StudentBaseModel> {
        val students = ArrayList<StudentBaseModel>()
        contacts?.forEach {
            students.add(StudentBaseModel(it))
        }
        return students
    }

    /**
     * Nested loop, so the cost grows with contacts times returned students.
     */
    private fun filterExistingContacts(students: ArrayList<StudentBaseModel>): ArrayList<StudentBaseModel> {
        val filteredContacts = ArrayList<ContactModel>()
        for (contact in contacts!!) {
            for (student in students) {
                // Compare the contact's number, without spaces and hyphens, against each returned student
                val mobile = contact.mobile.replace(" ".toRegex(), "").replace("-".toRegex(), "").trim { it <= ' ' }
                // A number shorter than 10 characters after stripping (for example "98 765-4321"
                // becomes "987654321", which is 9) ends the student loop for that contact. That
                // contact is never matched and stays in the result.
                if (mobile.length < 10) break
                // The number is formatted with the device's country code and compared as an exact
                // string with the student's mobile.
                val formattedMobile = StringUtils.formatNumber(mobile, StringUtils.getCountryCode(this))
                if(formattedMobile == student.mobile) {
                    // A contact that matches several students is added several times here.
                    // removeAll still removes it.
                    filteredContacts.add(contact)
                }
            }
        }
        // Mutates the shared field in place, so the list built next, and any later build, sees
        // only the unmatched contacts.
        contacts?.removeAll(filteredContacts)
        return buildStudentsFromContacts()
    }

    /**
     * Finishes directly rather than popping the fragment's back stack entry.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }


    override fun onContactsSelected(contacts: ArrayList<ContactModel>) {
        // Stored before dispatch so the result handlers can rebuild or filter this selection.
        this.contacts = contacts

        if (isPaymentCaretakerFlow) {
            viewModel.addPaymentCaretakers(contacts)
        } else if (isEnquiryCaretakerFlow) {
            viewModel.addEnquiryCaretakers(contacts)
        } else
        if (isFacultyFlow) {
            // The course id is read again from the intent rather than from the courseId field.
            // Without it, faculty are added through the batch-based call.
            if(intent.hasExtra(PARAM_COURSE_ID)){
                viewModel.addFacultyToCourse(
                    contacts,
                    intent.getIntExtra(PARAM_COURSE_ID,-1),
                    1
                )
            }
            else {
                viewModel.addFaculty(contacts, 1)
            }
        }
        else {
            viewModel.addStudents(contacts,1)

        }

    }

    private fun setupViewModel() {
        // Falls back to an empty ISO when organization details or countryISO are missing.
        viewModel.setCountryIso(viewModel.getOrganizationDetails()?.countryISO ?: "")
        // Null in the caretaker and course flows, which never read a batch code.
        viewModel.setBatchCode(this.batchCode)
    }

    private fun setupObservers() {
        // Both observers are bound to this activity's lifecycle, so updates stop once it is
        // destroyed.
        viewModel.resultLiveData.observe(this, Observer {
            handleAddStudentsResource(it)
        })

        viewModel.errorLiveData.observe(this, Observer {
            handleStudentErrorResource(it)
        })
    }

    private fun setupToolbar() {
        mBinding.toolbar.setNavigationIcon(R.drawable.ic_close_cross)
        mBinding.toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
        setSupportActionBar(mBinding.toolbar)
        // Both caretaker flows share one title. Otherwise the faculty flag picks between the
        // faculty and student titles.
        if (isEnquiryCaretakerFlow || isPaymentCaretakerFlow) {
            supportActionBar?.setTitle(R.string.add_caretaker)
        } else {
            if (isFacultyFlow) {
                supportActionBar?.setTitle(R.string.add_faculty)
            } else {
                supportActionBar?.setTitle(R.string.add_student)
            }
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupFragment() {
        // The toolbar is configured before the fragment is attached.
        setupToolbar()
        val transaction = supportFragmentManager.beginTransaction()
        // The fragment is placed in frame_layout and recorded on the back stack under its TAG.
        transaction.add(R.id.frame_layout, SelectContactsFragment.newInstance(false), SelectContactsFragment.TAG)
            .addToBackStack(SelectContactsFragment.TAG)
        transaction.commit()
    }
}
