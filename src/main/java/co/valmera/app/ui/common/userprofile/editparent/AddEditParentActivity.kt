/*
 * Lets the user add or edit a parent's name and mobile number for a student, checking the number
 * against the org's mobile regex. The presence of EXTRA_USER_NUMBER decides the mode. Edit mode
 * locks the normalised number and saves through updateParent with the parent id. Add mode shows
 * the contact picker and banner and saves through addParent with the student id. Contact picks
 * come back through onActivityResult and fill both fields. The presenter signals success through
 * onSaveSuccess, which returns RESULT_OK to the caller.
 */
package co.valmera.app.ui.common.userprofile.editparent

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import co.valmera.app.R
import co.valmera.app.data.analytics.AnalyticsTracker
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.utils.isValidMobile
import co.valmera.app.ui.tutor.studentDetails.addparent.AddParentFromContactsActivity
import co.valmera.app.utils.AppConstants
import kotlinx.android.synthetic.main.activity_add_edit_parent.*
import java.util.HashMap
import javax.inject.Inject

class AddEditParentActivity : BaseActivity(), AddEditParentView {

    @Inject
    lateinit var presenter: AddEditParentPresenter<AddEditParentView>

    /**
     * Null when the org details or their mobileRegex are missing; only its pattern text is passed
     * to isValidMobile.
     */
    private var mobilePattern: Regex? = null
    private var isEditMode = false
    /**
     * Missing extras leave the ids at -1, which is also the value the save calls send if an id is
     * null.
     */
    private var studentId: Int? = -1
    private var parentId: Int? = -1
    private var userName: String? = ""
    private var userNumber: String? = ""

    companion object {
        private const val REQUEST_CONTACT = 101
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_edit_parent)

        setupPresenter()

        studentId = intent.getIntExtra("EXTRA_STUDENT_ID", -1)
        parentId = intent.getIntExtra("EXTRA_PARENT_ID", -1)

        userName = intent.getStringExtra("EXTRA_USER_NAME")
        userNumber = intent.getStringExtra("EXTRA_USER_NUMBER")

        mobilePattern = presenter.getOrganizationDetails()?.mobileRegex?.toRegex()

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (etName != null) {
            etName?.setText(userName)
        }
        if (!TextUtils.isEmpty(userNumber)) {
            // Keep only digits and drop a leading 91 country code from 12-digit numbers
            userNumber = userNumber?.replace("[^0-9]".toRegex(), "")?.trim { it <= ' ' }
            // For example "+91 98765-43210" becomes "919876543210", which has 12 digits and starts
            // with 91, so it is cut to "9876543210"; a 10-digit number is kept as is.
            if (userNumber!!.length > 10 && userNumber!!.startsWith("91") && userNumber!!.length == 12) {
                userNumber = userNumber?.substring(2)
            }
            etNumber?.setText(userNumber)
            // In edit mode the number field is disabled, so only the name can change before
            // saving.
            etNumber?.setEnabled(false)
            etNumber?.setBackgroundResource(R.drawable.shape_rectangle_disabled)

            isEditMode = true
            supportActionBar?.setTitle(getString(R.string.edit_parent))
        } else {
            isEditMode = false
            supportActionBar?.setTitle(getString(R.string.add_parent))
            etNumber?.setBackgroundResource(R.drawable.shape_rectangle_gray_outline_r2)
            llAddFromContacts.visibility = View.VISIBLE
            tvBanner.visibility = View.VISIBLE
        }

        llAddFromContacts.setOnClickListener {
            onAddFromContactsClick(it)
        }
        btnSave.setOnClickListener {
            onSaveClick(it)
        }
        btnCancel.setOnClickListener {
            onCancelClick(it)
        }
    }

    fun setupPresenter() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    private fun onAddFromContactsClick(v: View?) {
        startActivityForResult(AddParentFromContactsActivity.createIntent(this, true), REQUEST_CONTACT)
    }

    private fun onSaveClick(v: View?) {
        hideKeyboard()
        // Checks run in this order and stop at the first failure: empty name, empty number, name
        // shorter than 3 characters, then the org mobile pattern.
        if (etName.text.isNullOrEmpty()) {
            showMessage(getString(R.string.name_cant_be_empty))
        } else if (TextUtils.isEmpty(etNumber.text)) {
            showMessage(getString(R.string.mobile_no_cant_be_empty))
        } else if (etName.text!!.length < 3) {
            showMessage(getString(R.string.name_should_be_at_least_3_char))
        } else if (!etNumber.text.toString().isValidMobile(mobilePattern?.pattern)) {
            showMessage(getString(R.string.invalid_mobile_info))
        } else {
            // Edit and add log different analytics event names, each with an empty property map.
            if (isEditMode) {
                val eventProperties: HashMap<String, Any> = HashMap()
                AnalyticsTracker.trackEvent("Profile_Parent Edit Save", eventProperties, this)

                presenter.updateParent(etName.text.toString(), etNumber.text.toString(), parentId
                        ?: -1, AppConstants.UserRoleType.PARENT.value)
            } else {
                val eventProperties: HashMap<String, Any> = HashMap()
                AnalyticsTracker.trackEvent("Profile_Parent Add Save", eventProperties, this)

                presenter.addParent(etName.text.toString(), etNumber.text.toString(), studentId
                        ?: -1)
            }
        }
    }

    private fun onCancelClick(v: View?) {
        onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CONTACT) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Both extras are required; a result missing either one leaves the fields
                // unchanged.
                if (data.hasExtra("name") && data.hasExtra("number")) {
                    val name = data.getStringExtra("name")
                    // Contact numbers get the same digit-only and leading-91 handling as the
                    // incoming number, e.g. "919876543210" fills "9876543210".
                    val mobile = data.getStringExtra("number")?.replace("[^0-9]".toRegex(), "")?.trim { it <= ' ' }
                    if (name != null && mobile != null) {
                        if (mobile.length > 10 && mobile.startsWith("91") && mobile.length == 12) {
                            fillContactDetails(name, mobile.substring(2))
                        } else {
                            fillContactDetails(name, mobile)
                        }
                    }
                }
            }
        }
    }

    override fun fillContactDetails(name: String, mobile: String) {
        etName.setText(name)
        etNumber.setText(mobile)
    }

    /**
     * Returns an empty string when the org details or their countryISO are missing.
     */
    override fun getCountryIso(): String {
        return presenter.getOrganizationDetails()?.countryISO ?: ""
    }

    override fun onSaveSuccess() {
        // RESULT_OK tells the calling screen that the parent was saved.
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

}
