/*
 * Runs a coupon form screen that either creates a new coupon or edits an existing one, then passes
 * the filled-in coupon to CouponCourseDetails as Gson JSON. Text watchers and two checkboxes keep
 * the limit fields and the submit button's look in step, and they record the outcome in
 * validationState. The submit handler reads that state to either move on or show errors for each
 * field. In create mode, coupon codes longer than four characters go through a PublishSubject to
 * the presenter for an availability check, and the presenter answers through the CreateCouponView
 * callbacks. In edit mode the form is filled from a CouponListModel and the type and code fields
 * are locked. In the model, a limit of -1 means unlimited, both when the form is filled and when
 * the model is built.
 */
package co.valmera.app.ui.tutor.couponManagement.createCoupon

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListModel
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import kotlinx.android.synthetic.main.coupon_creation.*
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class CreateCoupon : BaseActivity(), CreateCouponView {

    /**
     * Intent extra keys. The bundle, edit flag and type keys are written into the intent that
     * starts CouponCourseDetails. The bundle, edit flag and coupon code keys are read from this
     * activity's own intent in onCreate.
     */
    companion object {
        const val PARAM_COUPON_BUNDLE = "PARAM_COUPON_BUNDLE"
        const val PARAM_COUPON_CODE = "PARAM_COUPON_CODE"
        const val PARAM_COUPON_TYPE = "PARAM_COUPON_TYPE"
        const val PARAM_EDIT_COUPON = "PARAM_EDIT_COUPON"
    }

    /**
     * Coupon parsed from the incoming intent in onCreate. buildCouponModel mutates this object in
     * place rather than making a new one.
     */
    private var couponModel: CouponCreateModel? = null
    /**
     * Filled only in edit mode, from the PARAM_COUPON_CODE extra, and used once to populate the
     * form.
     */
    private var editCouponModel: CouponListModel? = null
    private var isEditMode = false

    /**
     * Kept as fields so populateEditForm can detach a checkbox listener and attach it again while
     * it sets the checkbox in code.
     */
    private var unlimitedListener: CompoundButton.OnCheckedChangeListener? = null
    private var perStudentListener: CompoundButton.OnCheckedChangeListener? = null

    /**
     * Holds the same object as couponModel after openCourseDetails, because buildCouponModel
     * returns couponModel itself.
     */
    private var createModel: CouponCreateModel? = null

    @Inject
    lateinit var presenter: CreateCouponPresenter<CreateCouponView>

    private var bottomSheetDialog: BottomSheetDialog? = null
    private var bottomSheetView: View? = null

    /**
     * Keys that getBottomSheetContent compares to choose which of its two text sets to return.
     */
    private var couponTypeKey = "COUPON_TYPE_INFO"
    private var couponMinimumKey = "COUPON_MINIMUM_INFO"

    // 2 when all fields hold valid values, 1 otherwise
    private var validationState = 0
    /**
     * Created only in create mode by setupCouponCodeWatcher. The watcher pushes through a safe
     * call, so nothing is sent before the subject exists.
     */
    private var couponCodeSubject: PublishSubject<String>? = null
    private var disposable: Disposable? = null
    private val jsonParser = Gson()

    /**
     * Shared by all four form fields. Every text change re-runs updateSubmitButtonState, so
     * validationState always follows the latest text.
     */
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable) {

            updateSubmitButtonState()

        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

            // Finds which field changed by comparing the hash of the new text with each field's
            // current text hash. When two fields hold text with equal hashes, the first listed
            // branch runs. couponCode has no branch here, so for that field only afterTextChanged
            // has an effect.
            when (charSequence.hashCode()) {
                couponName.text.hashCode() -> {
                    // The name error appears while typing below three characters. Its text is
                    // reset to the required-field message once the name is long enough, so
                    // onSubmitClicked starts from that text again.
                    if (charSequence.length < 3) {
                        couponNameError.visibility = View.VISIBLE
                        couponNameError.text = getString(R.string.offer_name_atleast_3_char)
                    } else {
                        couponNameError.visibility = View.GONE
                        couponNameError.text = getString(R.string.field_required)
                    }
                }
                editCodeMaximum.text.hashCode() -> {
                    editCodeMaximumError.visibility = View.GONE
                }
                editStudentMaximum.text.hashCode() -> {
                    editStudentMaximumError.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Clears every error, builds the model from the form, and starts CouponCourseDetails with the
     * JSON model, the edit flag and a type string made from the public/private and all/specific
     * choices.
     */
    private fun openCourseDetails() {
        clearErrors()
        val intent = Intent(this@CreateCoupon, CouponCourseDetails::class.java)

        createModel = buildCouponModel()
        intent.putExtra(PARAM_COUPON_BUNDLE, jsonParser.toJson(createModel))
        intent.putExtra(PARAM_EDIT_COUPON, isEditMode)

        // Each pair is checked on its own, so a start happens for each pair whose two buttons are
        // checked. When no pair matches, no activity starts.
        if (publicCoupon.isChecked && assignAll.isChecked) {
            intent.putExtra(PARAM_COUPON_TYPE, "PUBLIC_STUDENT_ALL_COURSES")
            startActivity(intent)
        }
        if (privateCoupon.isChecked && assignAll.isChecked) {
            intent.putExtra(PARAM_COUPON_TYPE, "PRIVATE_STUDENT_ALL_COURSES")
            startActivity(intent)
        }
        if (publicCoupon.isChecked && assignSpecific.isChecked) {
            intent.putExtra(PARAM_COUPON_TYPE, "PUBLIC_STUDENT_SPECIFIC_COURSES")
            startActivity(intent)
        }
        if (privateCoupon.isChecked && assignSpecific.isChecked) {
            intent.putExtra(PARAM_COUPON_TYPE, "PRIVATE_STUDENT_SPECIFIC_COURSES")
            startActivity(intent)
        }
    }

    private fun setInfoClickListeners() {

        ivCouponType.setOnClickListener {
            onCouponTypeInfoClicked()
        }

        ivCourseSelectionInfo.setOnClickListener {
            onCourseSelectionInfoClicked()
        }
    }

    /**
     * Expects at least three entries: title, heading and subheading. getBottomSheetContent always
     * returns exactly three. The lookup starts from the parent that BottomSheetDialog gives the
     * view in setupBottomSheet. If setupBottomSheet has not run, bottomSheetView is null and
     * nothing is set.
     */
    private fun setBottomSheetTexts(texts: Array<String>) {
        bottomSheetView?.let {
            val parent = bottomSheetView?.parent as View
            val title = parent.findViewById<TextView>(co.valmera.eca.R.id.tvTitle)
            val heading = parent.findViewById<TextView>(co.valmera.eca.R.id.tvHeading)
            val subHeading = parent.findViewById<TextView>(R.id.tvSubHeading)

            title.text = texts[0]
            heading.text = texts[1]
            subHeading.text = texts[2]
        }
    }

    private fun setupBottomSheet() {
        // One dialog and one inflated view are reused for both info buttons. Only their texts
        // change before each show.
        bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetView =
            layoutInflater.inflate(R.layout.bottom_sheet_coupon_type, null)
        bottomSheetDialog?.setContentView(bottomSheetView!!)
        bottomSheetView?.findViewById<Button>(R.id.tvDone)
            ?.setOnClickListener {
                onBottomSheetDoneClicked()
            }
    }

    private fun injectDependencies() {
        // Injection must come before onAttach, because presenter is lateinit and reading it
        // earlier throws. onDestroy detaches it again.
        getActivityComponent().inject(this)
        presenter.onAttach(this)
    }

    private fun setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.create_coupon_code)
    }

    /**
     * Create mode only. Trimmed codes of five or more characters are pushed to the subject and the
     * length error is hidden. Shorter codes show the five-character error and hide the green tick,
     * without calling the presenter.
     */
    private fun setupCouponCodeWatcher() {
        couponCode.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(sequence: CharSequence?, p1: Int, p2: Int, p3: Int) {
                if (sequence.toString().trim().length > 4) {

                    couponCodeSubject?.onNext(sequence.toString().trim())
                    couponCodeError.text = getString(R.string.field_required)
                    couponCodeError.visibility = View.GONE
                } else {
                    couponCodeError.text = getString(R.string.coupon_code_atleast_5_char)
                    couponCodeError.visibility = View.VISIBLE
                    greenTick.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(sequence: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun afterTextChanged(editable: Editable?) {}
        })

        couponCodeSubject = PublishSubject.create()
        // Subscribes on the io scheduler and delivers results on the main thread, because the
        // handlers touch views. An error ends the subscription under RxJava rules, so no later
        // codes are checked after that.
        disposable = couponCodeSubject
            ?.debounce(0, TimeUnit.MILLISECONDS)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())?.subscribe(
                { couponCode ->
                    onCouponCodeTyped(couponCode)
                },
                { error ->
                    onCouponCodeError(error)
                })
    }

    private fun onCouponCodeTyped(couponCode: String) {
        if (couponCode.isNotBlank())
            presenter.getCouponCodeAvailability(couponCode)
        else {
            greenTick.visibility = View.GONE
            couponCodeError.text = getString(R.string.field_required)
            couponCodeError.visibility = View.GONE
        }
    }

    private fun onCouponCodeError(e: Throwable) {
        e.printStackTrace()
    }

    /**
     * Availability callback from CreateCouponView. It shows the tick, hides the code error and
     * enables the submit button.
     */
    override fun onCouponCodeAvailable(couponCode: String?) {
        greenTick.visibility = View.VISIBLE
        couponCodeError.text = getString(R.string.field_required)
        couponCodeError.visibility = View.GONE
        button.isEnabled = true
    }

    /**
     * Unavailable callback. It hides the tick, shows the not-available message and disables the
     * button. Any later text change runs updateSubmitButtonState, and that enables the button
     * again.
     */
    override fun onCouponCodeUnavailable(couponModel: CouponBaseModel) {
        greenTick.visibility = View.GONE
        couponCodeError.text = getString(R.string.coupon_code_not_available)
        couponCodeError.visibility = View.VISIBLE
        button.isEnabled = false
    }

    /**
     * Sets validationState to 2 when the name has at least three characters, the code at least
     * five, and both limit fields pass. Otherwise it sets 1. The button stays enabled either way,
     * and only its background shows the state. onSubmitClicked branches on this value.
     */
    private fun updateSubmitButtonState() {

        // Each limit field passes if it holds the unlimited string or a non-zero number. The
        // unlimited check runs before toIntOrNull(), so that text is never parsed. For example,
        // "Unlimited" and "5" pass, while "0", "" and a number beyond the Int range fail.
        if (couponName.text.toString().trim().length >= 3 &&
            couponCode.text.toString().trim().length >= 5 &&
            (!editStudentMaximum.text.toString().trim().equals("", true) &&
                    (editStudentMaximum.text.toString().trim().isBlank() ||
                            editStudentMaximum.text.toString().trim().equals(getString(R.string.unlimited), true) ||
                            (editStudentMaximum.text.toString().trim().toIntOrNull() ?: 0) != 0)) &&
            !editCodeMaximum.text.toString().trim().equals("", true) &&
            (editCodeMaximum.text.toString().trim().isBlank() ||
                    editCodeMaximum.text.toString().trim().equals(getString(R.string.unlimited), true) ||
                    (editCodeMaximum.text.toString().trim().toIntOrNull() ?: 0) != 0)
        ) {
            validationState = 2
            button.isEnabled = true
            button.background =
                ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)
        } else {
            validationState = 1
            button.isEnabled = true
            button.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
        }
    }

    /**
     * Runs whenever the usage checkbox changes. It always makes the student field editable again
     * and unchecks the per-student box first. If that box was checked, this fires
     * onPerStudentChecked, which resets the student limit to "1".
     */
    private fun onUnlimitedChecked(buttonView: CompoundButton?, isChecked: Boolean) {
        editStudentMaximum.isFocusable = true
        editStudentMaximum.isFocusableInTouchMode = true
        editStudentMaximum.isClickable = true
        chk_per_student.isChecked = false

        // Clear focus before setting text
        couponName.clearFocus()
        couponCode.clearFocus()
        editCodeMaximum.clearFocus()
        editStudentMaximum.clearFocus()

        if (isChecked) {
            // setText fires textWatcher, so updateSubmitButtonState re-runs with "Unlimited" in
            // the code limit field, which passes validation.
            editCodeMaximum.setText(getString(R.string.unlimited))
            Toast.makeText(this, getString(R.string.usage_set_to_unlimited), Toast.LENGTH_SHORT)
                .show()
            rl_usage_per_student_checkbox.visibility = View.VISIBLE

            chk_per_student.isChecked = false

            editCodeMaximum.isFocusable = false
            editCodeMaximum.isFocusableInTouchMode = false
            editCodeMaximum.isClickable = false
        } else {
            // When the box is unchecked, the limits return to 1000 uses in total and 1 per
            // student, and the per-student option is hidden because it is only offered with
            // unlimited usage.
            editCodeMaximum.setText("1000") // Set to default of 1000
            editCodeMaximum.setSelection(editCodeMaximum.text.toString().length)

            // Reset student limit clear error
            rl_usage_per_student_checkbox.visibility = View.GONE // Hide per student checkbox
            editStudentMaximumError.visibility = View.GONE
            editStudentMaximum.setText("1")
            editStudentMaximum.setSelection(1) // Reset student limit to 1

            editCodeMaximum.isFocusable = true
            editCodeMaximum.isFocusableInTouchMode = true
            editCodeMaximum.isClickable = true

        }
    }

    private fun onUnlimitedTextClicked(view: View?) {
        chk_coupon_unlimited.isChecked = !chk_coupon_unlimited.isChecked
    }

    /**
     * Mirrors onUnlimitedChecked for the per-student limit. Checked means the field holds the
     * unlimited string and cannot be edited. Unchecked restores "1" and puts the cursor after it.
     */
    private fun onPerStudentChecked(buttonView: CompoundButton?, isChecked: Boolean) {

        // Clear focus before setting text
        couponName.clearFocus()
        couponCode.clearFocus()
        editCodeMaximum.clearFocus()
        editStudentMaximum.clearFocus()

        if (isChecked) {
            editStudentMaximum.setText(getString(R.string.unlimited))
            editStudentMaximum.isFocusable = false
            editStudentMaximum.isFocusableInTouchMode = false
            editStudentMaximum.isClickable = false
        } else {
            editStudentMaximum.setText("1") // Reset student limit to 1
            editStudentMaximum.setSelection(1)
            editStudentMaximum.isFocusable = true
            editStudentMaximum.isFocusableInTouchMode = true
            editStudentMaximum.isClickable = true
        }
    }

    private fun onPerStudentTextClicked(view: View?) {
        chk_per_student.isChecked = !chk_per_student.isChecked
    }

    private fun clearErrors() {
        couponNameError.visibility = View.GONE
        couponCodeError.visibility = View.GONE
        editCodeMaximumError.visibility = View.GONE
        editStudentMaximumError.visibility = View.GONE
    }

    /**
     * Upper-cases the code before anything else. setText fires the text watchers, so
     * validationState is recomputed for the final text before it is read below. In create mode,
     * the new code is also sent for another availability check.
     */
    private fun onSubmitClicked(view: View?) {

        couponCode.setText(couponCode.text.toString().toUpperCase(Locale.ROOT))
        couponCode.setSelection(couponCode.text.toString().length)

        if (validationState == 2) {
            // The total-versus-per-student comparison runs only when usage is not unlimited and
            // neither field is blank. For example, a total of 1000 with 1 per student passes,
            // while 3 with 5 per student shows the error.
            if (chk_coupon_unlimited.isChecked || editCodeMaximum.text.isBlank()
                || editStudentMaximum.text.isBlank() || editCodeMaximum.text.toString().toInt() >= editStudentMaximum.text.toString().toInt()
            ) {
                openCourseDetails()
            } else showError(getString(R.string.number_of_times_code_not_greater_than_usage))

        } else {

            // When the form is invalid, each field's error is worked out on its own, so several
            // errors can show at once, and the toast is always shown as well.
            if (couponName.text.toString().trim().equals("")) {
                couponNameError.visibility = View.VISIBLE
                couponNameError.text = getString(R.string.field_required)
            } else if (couponName.text.toString().trim().length < 3) {
                couponNameError.visibility = View.VISIBLE
                couponNameError.text = getString(R.string.offer_name_atleast_3_char)
            } else couponNameError.visibility = View.GONE


            if (couponCode.text.toString().trim().equals("")) {
                couponCodeError.visibility = View.VISIBLE
                couponCodeError.text = getString(R.string.field_required)
            } else if (couponCode.text.toString().trim().length < 5) {
                couponCodeError.visibility = View.VISIBLE
                couponCodeError.text = getString(R.string.coupon_code_atleast_5_char)
            } else couponCodeError.visibility = View.GONE

            if (editStudentMaximum.text.toString().trim().equals("")) {
                editStudentMaximumError.visibility = View.VISIBLE
                editStudentMaximumError.text = getString(R.string.field_required)
            } else if (editStudentMaximum.text.toString().trim().isNotBlank() && editStudentMaximum.text.toString().trim().toIntOrNull() == 0) {
                editStudentMaximumError.visibility = View.VISIBLE
                editStudentMaximumError.text = getString(R.string.usqage_should_not_0)
            } else editStudentMaximumError.visibility = View.GONE

            // The code limit gets the zero-use error only when it is not the unlimited text and
            // parses to 0. Text that does not parse gets no error here.
            if (editCodeMaximum.text.toString().trim().equals("")) {
                editCodeMaximumError.visibility = View.VISIBLE
                editCodeMaximumError.text = getString(R.string.field_required)
            } else if (!editCodeMaximum.text.toString().trim().equals(getString(R.string.unlimited), true)) { // just check if it equals "Unlimited" or not

                if (editCodeMaximum.text.toString().trim().isNotBlank() && editCodeMaximum.text.toString().trim()
                        .toIntOrNull() == 0
                ) {
                    editCodeMaximumError.visibility = View.VISIBLE
                    editCodeMaximumError.text =
                        getString(R.string.number_of_times_code_can_be_used_cant_0)
                } else editCodeMaximumError.visibility = View.GONE
            }
            showToast(getString(R.string.enter_all_compulsory_fields))
        }
    }

    private fun onCourseSelectionInfoClicked() {
        setBottomSheetTexts(getBottomSheetContent(couponMinimumKey))
        bottomSheetDialog?.show()
    }

    private fun onCouponTypeInfoClicked() {
        setBottomSheetTexts(getBottomSheetContent(couponTypeKey))
        bottomSheetDialog?.show()
    }

    private fun onBottomSheetDoneClicked() {
        bottomSheetDialog?.dismiss()
    }

    /**
     * Returns title, subtitle and third text for the given key. An unknown key gives three empty
     * strings.
     */
    private fun getBottomSheetContent(key: String): Array<String> {
        var title = ""
        var subTitle = ""
        var issue = ""

        if (key == couponTypeKey) {
            title = getString(R.string.coupon_code)
            subTitle = getString(R.string.public_coupon_available_for_all_students)
            issue = getString(R.string.private_coupon_available_to_specific)
        } else if (key == couponMinimumKey) {
            title = getString(R.string.coupon_selection_type)
            subTitle = getString(R.string.when_all_courses_selected_available_to_all)
            issue = getString(R.string.any_course_created_in_future)
        }

        return arrayOf(title, subTitle, issue)

    }

    /**
     * setContentView must come first, because the synthetic view properties used in every later
     * step read from this layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coupon_creation)
        injectDependencies()
        setupToolbar()
        setupBottomSheet()
        setInfoClickListeners()

        // Gson returns null when the bundle extra is missing. buildCouponModel later casts this
        // field to a non-null type.
        couponModel = jsonParser.fromJson(
            intent.getStringExtra(PARAM_COUPON_BUNDLE),
            CouponCreateModel::class.java
        )

        isEditMode = intent.getBooleanExtra(PARAM_EDIT_COUPON, false)

        // populateEditForm runs before the text watchers and checkbox listeners below are
        // attached, so filling the fields does not trigger those handlers. This is why
        // populateEditForm calls updateSubmitButtonState itself.
        if(isEditMode) {
            supportActionBar?.title = getString(R.string.edit_coupon_code)
            editCouponModel = jsonParser.fromJson(intent.getStringExtra(PARAM_COUPON_CODE), CouponListModel::class.java)
            populateEditForm(editCouponModel)
        }

        // Edit mode skips the availability watcher, because the code field is locked there.
        if(!isEditMode) setupCouponCodeWatcher()

        couponName.addTextChangedListener(textWatcher)
        couponCode.addTextChangedListener(textWatcher)
        editStudentMaximum.addTextChangedListener(textWatcher)
        editCodeMaximum.addTextChangedListener(textWatcher)

        unlimitedListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            onUnlimitedChecked(buttonView, isChecked)
        }
        chk_coupon_unlimited.setOnCheckedChangeListener(unlimitedListener)

        tv_chk_coupon_unlimited.setOnClickListener {
            onUnlimitedTextClicked(it)
        }

        perStudentListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            onPerStudentChecked(buttonView, isChecked)
        }
        chk_per_student.setOnCheckedChangeListener(perStudentListener)

        tv_chk_per_student.setOnClickListener {
            onPerStudentTextClicked(it)
        }

        button.setOnClickListener {
            onSubmitClicked(it)
        }
    }

    /**
     * Disposes the coupon-code subscription so no availability result reaches views after
     * destruction, then detaches the presenter.
     */
    override fun onDestroy() {
        if (disposable?.isDisposed == false) {
            disposable?.dispose()
        }
        presenter.onDetach()
        super.onDestroy()
    }

    /**
     * The toolbar's up arrow arrives as android.R.id.home and is handled like the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Copies the form into couponModel and returns that same object. An unlimited checkbox stores
     * -1 for its limit. Otherwise the field text is parsed, for example "1000" becomes 1000. The
     * final cast throws when couponModel is null.
     */
    private fun buildCouponModel(): CouponCreateModel  {
        couponModel?.name = couponName.text.toString()
        couponModel?.code = couponCode.text.toString()
        if (publicCoupon.isChecked) {
            couponModel?.couponType = "PUBLIC"
            couponModel?.applicableToAllStudents = true
        } else {
            couponModel?.couponType = "PRIVATE"
            couponModel?.applicableToAllStudents = false
        }

        couponModel?.isApplicableToAllCourses = !assignSpecific.isChecked

        if(chk_coupon_unlimited.isChecked) couponModel?.totalLimit = -1
        else couponModel?.totalLimit = editCodeMaximum.text.toString().toInt()

        if(chk_per_student.isChecked) couponModel?.userLimit = -1
        else couponModel?.userLimit = editStudentMaximum.text.toString().toInt()

        couponModel?.isVisible = toggle.isChecked

        return couponModel as CouponCreateModel
    }

    /**
     * Fills the form from an existing coupon and locks the type and code. The code is treated as
     * already valid, so the green tick is shown without a presenter check.
     */
    private fun populateEditForm(codeModel: CouponListModel?) {
        codeModel?.let { data ->
            // Coupon type
            when (data.couponType) {
                "PRIVATE" -> privateCoupon.isChecked = true
                "PUBLIC" -> publicCoupon.isChecked = true
            }

            publicCoupon.disableView()
            privateCoupon.disableView()


            // Coupon name
            couponName.setText(data.name.toString())
            couponName.setSelection(couponName.text.toString().length)

            // Coupon code
            couponCode.setText(data.code.toString())
            couponCode.setSelection(couponCode.text.toString().length)
            greenTick.visibility = View.VISIBLE
            couponCode.disableView()

            // Apply to
            if (data.isApplicableToAllCourses ?: false) assignAll.isChecked = true else assignSpecific.isChecked =
                true

            // Usage limit = total limit
            val totalLimit = data.totalLimit ?: 0
            // At the time onCreate calls this method, unlimitedListener and perStudentListener are
            // still null, so the re-attach below leaves no listener. onCreate installs the real
            // listeners afterwards.
            if (totalLimit == -1) {
                // Set without triggering listener
                chk_coupon_unlimited.setOnCheckedChangeListener(null)
                chk_coupon_unlimited.isChecked = true
                editCodeMaximum.setText(getString(R.string.unlimited))

                // Explicitly disable the fields
                editCodeMaximum.isFocusable = false
                editCodeMaximum.isFocusableInTouchMode = false
                editCodeMaximum.isClickable = false
                rl_usage_per_student_checkbox.visibility = View.VISIBLE
                // Re-attach listener
                chk_coupon_unlimited.setOnCheckedChangeListener(unlimitedListener)
            } else {
                editCodeMaximum.setText(totalLimit.toString())
                editCodeMaximum.setSelection(editCodeMaximum.text.toString().length)

                // A finite total limit hides the per-student option, which matches the unchecked
                // state of onUnlimitedChecked.
                rl_usage_per_student_checkbox.visibility = View.GONE
            }


            // Student limit = user limit
            val userLimit = data.userLimit ?: 0
            if (userLimit == -1) {

                // Set without triggering listener
                chk_per_student.setOnCheckedChangeListener(null)
                chk_per_student.isChecked = true
                editStudentMaximum.setText(getString(R.string.unlimited))
                editStudentMaximum.isFocusable = false
                editStudentMaximum.isFocusableInTouchMode = false
                editStudentMaximum.isClickable = false

                // Re-attach listener
                chk_per_student.setOnCheckedChangeListener(perStudentListener)
            } else {
                editStudentMaximum.setText(userLimit.toString())
                editStudentMaximum.setSelection(editStudentMaximum.text.toString().length)
            }

            // Visibility
            toggle.isChecked = data.isVisible ?: false
            updateSubmitButtonState()
        }
    }

    /**
     * Turns the view fully off: no enabling, focus or clicks. Used for the locked type buttons and
     * the coupon code in edit mode.
     */
    private fun View.disableView() {
        this.isEnabled = false
        this.isFocusable = false
        this.isFocusableInTouchMode = false
        this.isClickable = false
    }
}
