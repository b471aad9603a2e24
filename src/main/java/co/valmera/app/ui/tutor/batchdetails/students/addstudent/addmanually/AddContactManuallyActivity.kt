/*
 * Collects one contact's name, mobile number and email for a batch, checks the enabled fields, and
 * submits them through the shared AddStudentsFromContactsVM. onCreate needs a batch code and an
 * add type from the intent. It then sets up the view model, the field visibility and the observers
 * in that order, because the later two use the view model. A successful result returns the
 * submitted contacts to the caller as StudentBaseModel items with RESULT_OK. An error result opens
 * StudentErrorDialog, whose callbacks update contacts, open the help deeplink or launch
 * StudentErrorListInfoActivity using the kept errorModel.
 */
package co.valmera.app.ui.tutor.batchdetails.students.addstudent.addmanually

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.contact.ContactModel
import co.valmera.app.data.model.student.ContactErrorModel
import co.valmera.app.data.model.student.StudentErrorModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.batchdetails.students.bau.StudentErrorListInfoActivity
import co.valmera.app.databinding.ActivityAddContactManuallyBinding
import co.valmera.app.ui.base.Resource
import co.valmera.app.ui.base.ResourceStatus
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.screens.batch.students.addstudent.contacts.AddStudentsFromContactsVM
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts.AddStudentFromContactsActivity
import co.valmera.app.ui.tutor.batchdetails.students.errors.StudentErrorDialog
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DeeplinkHelper

class AddContactManuallyActivity : BaseActivity(), StudentErrorDialog.StudentErrorDialogListener {

    lateinit var viewModel: AddStudentsFromContactsVM

    private var _binding: ActivityAddContactManuallyBinding? = null
    /**
     * Non-null accessor over _binding, valid only once onCreate has inflated the layout.
     */
    private val binding get() = _binding!!

    /**
     * Built from the organization's mobileRegex in configureFieldVisibility and stays null when
     * there is none; it is passed to ViewUtils.isValidMobile as it is.
     */
    var mobileValidator : Regex? = null
    private var batchCode: String? = null
    private var addType = 0
    private var emailEnabled = false
    var mobileEnabled = false
    /**
     * Holds MOBILE until configureFieldVisibility reads the organization's setting.
     */
    private var saveUserInfoType = AppConstants.SaveUserInfoType.MOBILE.value
    /**
     * Kept from the last error result so onViewErrorListClicked can forward its list, header and
     * footer.
     */
    private var errorModel : StudentErrorModel? = null
    /**
     * Rebuilt with a single entry on each valid submit, and read again on success to build the
     * returned list.
     */
    private var contacts: ArrayList<ContactModel>? = null
    private var isInternational = false

    private fun setupToolbar() {

        val toolbar: Toolbar = findViewById(co.valmera.eca.R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_close_cross)
        setSupportActionBar(toolbar)

        supportActionBar?.apply {

            // An addType of 5 shows the parent title, and any other value shows the student title.
            when(addType){
                5 ->  setTitle(R.string.add_parent)
                else-> setTitle(R.string.add_student)
            }
            setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _binding = ActivityAddContactManuallyBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Both extras are required. Without them the screen shows an error and finishes before
        // viewModel is ever assigned.
        if (intent != null
                && intent.getStringExtra("PARAM_BATCH_CODE") != null
                && intent.hasExtra("param_add_type")
        ) {
            batchCode = intent.getStringExtra("PARAM_BATCH_CODE")
            addType = intent.getIntExtra("param_add_type", 4)

            // setupViewModel must run first, since the next two calls dereference the lateinit
            // viewModel.
            setupViewModel()
            configureFieldVisibility()
            observeViewModel()
        } else {
            showError(getString(R.string.error))
            finish()
        }
    }

    private fun observeViewModel() {
        viewModel.resultLiveData.observe(this) {
            handleAddResult(it)
        }
        viewModel.errorLiveData.observe(this) {
            handleErrorResult(it)
        }
    }

    /**
     * Only SUCCESS is handled. If the data is null, the method returns after hiding the loader,
     * with no dialog and errorModel unchanged.
     */
    private fun handleErrorResult(result: Resource<*>) {
        when (result.status) {
            ResourceStatus.SUCCESS -> {
                hideLoading()
                val model = result.data as StudentErrorModel? ?: return
                errorModel = model
                val dialog = StudentErrorDialog.newInstance(model, batchCode)
                dialog.setListener(this)
                dialog.show(supportFragmentManager, StudentErrorDialog::class.java.name)
            }
            else -> {}
        }
    }

    override fun onContactErrorsSubmitted(errorList: ArrayList<ContactErrorModel>) {
        viewModel.updateContacts(errorList)
    }

    override fun onHelpAndSupportClicked() {
        viewModel.getOrganizationDetails()?.let {
            // The organization's help deeplink only gates the call. The link actually opened is
            // the session's deeplinkUrl, together with the logged-in user's type.
            if (it.helpAndSupport?.deeplink != null) {
                DeeplinkHelper.openDeeplink(this,
                    viewModel.userSession.deeplinkUrl,
                    viewModel.loggedInUser.type)
            }
        }
    }

    override fun onViewErrorListClicked() {
        val intent = Intent(this, StudentErrorListInfoActivity::class.java)
        // If errorModel is null, each of these extras is put as null.
        intent.putParcelableArrayListExtra("extra_param_error_list", errorModel?.errorList)
        intent.putExtra("extra_param_header", errorModel?.header)
        intent.putExtra("extra_param_footer", errorModel?.footer)
        intent.putExtra("extra_param_batch_code", batchCode)
        startActivityForResult(intent, AddStudentFromContactsActivity.REQ_CODE_STUDENT_ERROR_LIST)
    }

    private fun handleAddResult(result: Resource<*>) {
        when (result.status) {
            ResourceStatus.SUCCESS -> {
                hideLoading()
                val intent = Intent()
                // Each contact from the last submit is wrapped as a StudentBaseModel, so the
                // caller gets back exactly what was sent.
                intent.putParcelableArrayListExtra("param_added_students", getStudentBaseList())
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            ResourceStatus.ERROR -> {
                hideLoading()
            }
            ResourceStatus.LOADING -> {
                showLoading()
            }
            else -> {}
        }
    }

    /**
     * Checks run in order and stop at the first failure: empty name, then an empty enabled mobile
     * or email, then name length, then the mobile and email formats. For example, a name of "Al"
     * passes the empty check but fails the length check, since 2 < 3.
     */
    private fun submitContact() {
        hideKeyboard()
        if (binding.llEnterDetails.etName.text.isEmpty()) {
            showToast(getString(R.string.name_cannot_empty))
        } else if (mobileEnabled && binding.llEnterDetails.etMobile.text.isEmpty()) {
            showToast(getString(R.string.mandatory_number))
        } else if (emailEnabled && binding.llEnterDetails.etEmail.text.isEmpty()) {
            showMessage(R.string.mandatory_email)
        } else if (binding.llEnterDetails.etName.text.length < 3) {
            showMessage(R.string.name_should_be_at_least_3_char)
        } else if (mobileEnabled && (!ViewUtils.isValidMobile(binding.llEnterDetails.etMobile.text.toString(), mobileValidator))) {
            showToast(getString(R.string.enter_valid_mobile_numer))
        } else if (emailEnabled && (!ViewUtils.isValidEmail(binding.llEnterDetails.etEmail.text.toString()))) {
            showToast(getString(R.string.enter_valid_email_id))
        } else {
            // All three fields are copied whichever containers are visible.
            contacts = ArrayList()
            val model = ContactModel()
            model.name = binding.llEnterDetails.etName.text.toString()
            model.mobile = binding.llEnterDetails.etMobile.text.toString()
            model.email = binding.llEnterDetails.etEmail.text.toString()
            contacts?.add(model)

            // Add type 4 sends the one-element list through addContacts. Otherwise the single
            // model goes through addContact with param_student_id. If that id is missing or 0,
            // nothing is submitted and no message is shown.
            if (addType == 4) {
                contacts?.let { viewModel.addContacts(it) }
            } else if(intent.getIntExtra("param_student_id", 0) != 0) {
                viewModel.addContact(model, intent.getIntExtra("param_student_id", 0))
            }
        }
    }

    private fun setupViewModel() {
        getActivityComponent().inject(this)
        viewModel = ViewModelProvider(this, vmFactory).get(AddStudentsFromContactsVM::class.java)
        // An empty string is passed when there are no organization details or they have no
        // countryISO.
        val countryIso = viewModel.getOrganizationDetails()?.countryISO ?: ""
        viewModel.setCountryIso(countryIso)
        viewModel.setBatchCode(batchCode)
    }

    /**
     * Returns an empty list when no submit has set contacts.
     */
    private fun getStudentBaseList(): ArrayList<StudentBaseModel> {
        val studentBaseModels = ArrayList<StudentBaseModel>()
        contacts?.let {
            for (contactModel in it) {
                studentBaseModels.add(StudentBaseModel(contactModel))
            }
        }
        return studentBaseModels
    }

    /**
     * The single menu option is relabelled Done and triggers submitContact.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        val item = menu?.findItem(R.id.option_1)
        item?.setTitle(R.string.done)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The close icon finishes without setting a result.
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.option_1 -> {
                submitContact()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun configureFieldVisibility() {
        saveUserInfoType = viewModel.getOrganizationDetails()?.saveUserInfoType ?: AppConstants.SaveUserInfoType.MOBILE.value
        mobileValidator = viewModel.getOrganizationDetails()?.mobileRegex?.let { regex -> Regex(regex) }
        isInternational = ViewUtils.isInternational(viewModel.getOrganizationDetails()?.isInternational)

        setupToolbar()
        //Setup visibility of forms
        when (saveUserInfoType) {
            // EMAIL shows email only, and BOTH shows both fields. Any other value, including
            // MOBILE or an unknown one, shows mobile only. The two enabled flags set here also
            // decide which checks submitContact applies.
            AppConstants.SaveUserInfoType.EMAIL.value -> {
                emailEnabled = true
                mobileEnabled = false
                binding.llEnterDetails.emailContainer.visibility = View.VISIBLE
                binding.llEnterDetails.mobileContainer.visibility = View.GONE

            }
            AppConstants.SaveUserInfoType.BOTH.value -> {
                emailEnabled = true
                mobileEnabled = true
                binding.llEnterDetails.mobileContainer.visibility = View.VISIBLE
                binding.llEnterDetails.emailContainer.visibility = View.VISIBLE
            }
            else -> {
                emailEnabled = false
                mobileEnabled = true
                binding.llEnterDetails.mobileContainer.visibility = View.VISIBLE
                binding.llEnterDetails.emailContainer.visibility = View.GONE
            }
        }
    }
}
