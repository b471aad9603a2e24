/*
 * Runs the first step of creating or editing a coupon: the user picks a flat or percentage
 * discount, the amount, an optional cap, a start and end time (or unlimited validity) and a
 * minimum order value. Every edit to the watched fields goes through one shared TextWatcher, which
 * recomputes validationState and restyles the submit button; the submit click then reads that
 * state to either flag bad fields or go on. The date and time pickers write startTimeMillis,
 * startCalendar and endTimeMillis, and buildCouponModel turns these into a CouponCreateModel that
 * is sent as Gson JSON to the CreateCoupon screen. In edit mode the presenter fetches the coupon,
 * its callback fills and locks the form, and percentage coupons are checked by the presenter
 * before moving on.
 */
package co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import co.valmera.app.R
import co.valmera.app.data.model.coupon.CouponCreateModel
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponListModel
import co.valmera.app.ui.tutor.couponManagement.createCoupon.CreateCoupon

import co.valmera.app.ui.common.dialogs.pickers.DatePickerDialog
import co.valmera.app.ui.common.dialogs.timepicker.TimePickerFragment
import co.valmera.app.ui.tutor.coupons.discount.CouponCreateDiscountPresenter
import co.valmera.app.ui.tutor.coupons.discount.CouponCreateDiscountView
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.ImageLoader

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson

import kotlinx.android.synthetic.main.coupon_create0step.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import javax.inject.Inject

import kotlin.math.roundToInt

/**
 * This activity is used to -
 *  1. Select Discount Type
 *  2. Set offer/start date, end date
 *  3. Set minimum order value
 */
class CouponCreateDiscountType : BaseActivity(), CouponCreateDiscountView {
    /**
     * Only VALIDATION_INVALID sends the submit click into the error-display branch, so the initial
     * state is handled by the same branch as VALIDATION_VALID.
     */
    companion object {
        /**
         * This value specifies that the form state is neither valid nor invalid. Represents an initial state of the form.
         */
        private const val VALIDATION_NEITHER_VALID_NOR_INVALID = 0x00

        /**
         * This value specifies that the form state is invalid.
         */
        private const val VALIDATION_INVALID = 0x01

        /**
         * This value specifies that the form state is valid.
         */
        private const val VALIDATION_VALID = 0x02
    }

    /**
     * Read from the PARAM_EDIT_COUPON extra in onCreate. It changes which calendar seeds the start
     * picker, turns off the past-time check on the start time and is forwarded to CreateCoupon.
     */
    var isEditMode: Boolean = false
    /**
     * Holds the coupon loaded in edit mode. It is set only by populateEditForm and is sent on as
     * JSON when the next screen opens.
     */
    private var editCouponModel: CouponListModel? = null

    @Inject
    lateinit var presenter: CouponCreateDiscountPresenter<CouponCreateDiscountView>

    @Inject
    lateinit var datePickerDialogFragment: DatePickerDialog

    /**
     * Holds the last model built by buildCouponModel. Nothing in this class reads it back.
     */
    private var createModel: CouponCreateModel? = null
    private var dateFormat: SimpleDateFormat? = null
    /**
     * Epoch millis of the chosen start. It starts as "now" and is reset to "now" by either mode
     * switch; it is also the minimum date of the end picker and the left side of the
     * end-after-start check on submit.
     */
    private var startTimeMillis: Long = 0
    private var bottomSheetDialog: BottomSheetDialog? = null
    private var isStartDateSelected = false
    private var validationState = VALIDATION_NEITHER_VALID_NOR_INVALID
    /**
     * Epoch millis of the chosen end. The value 0 means unlimited or not chosen, and
     * buildCouponModel sends it as "-1".
     */
    private var endTimeMillis: Long = 0
    private var startDateString: String? = null
    private var endDateString: String? = null
    /**
     * Calendar of the current start. It seeds the end picker's date, the default end time and the
     * end-before-start check, and in edit mode it also seeds the start picker.
     */
    private var startCalendar: Calendar = Calendar.getInstance()
    /**
     * Kept in a field so populateEditForm can detach it, tick the checkbox without side effects
     * and then attach it again.
     */
    private var unlimitedListener: CompoundButton.OnCheckedChangeListener? = null
    private val gson = Gson()
    /**
     * Copied from the loaded coupon in edit mode. It stays true for new coupons and is always
     * written into the built model.
     */
    private var isActive = true

    /**
     * When this screen is the only activity in its task, back opens LoginLandingActivity instead
     * of leaving the app empty.
     */
    override fun onBackPressed() {
        if (isTaskRoot) {
            Intent(this, LoginLandingActivity::class.java).apply {
                startActivity(this)
                finish()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The order matters here. Injection must come before any presenter call, and textWatcher is a
     * property initialized at construction, so it already exists when the listeners are attached.
     * The first updateSubmitButtonState runs after the start field has been filled with "now" but
     * while the end field is still empty, so the form starts out invalid.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.coupon_create0step)

        injectDependencies()
        setupToolbar()

        // In edit mode the form is filled later and asynchronously, by onCouponDetailsFetched once
        // the presenter answers.
        isEditMode = intent.getBooleanExtra("PARAM_EDIT_COUPON", false)

        if (isEditMode) {
            supportActionBar?.title = getString(R.string.edit_coupon_code)
            presenter.fetchCouponDetails(intent.getStringExtra("PARAM_COUPON_CODE") ?: "")
        }

        setupBottomSheet()

        initDateFormat()

        setupDateClickListeners()

        startDateTime.addTextChangedListener(textWatcher)
        endDateTime.addTextChangedListener(textWatcher)
        minOrderValue.addTextChangedListener(textWatcher)
        discountAmount.addTextChangedListener(textWatcher)
        maximumDiscountUpto.addTextChangedListener(textWatcher)

        updateSubmitButtonState()

        //by default percent_layout should be hidden
        percent_layout.visibility = View.GONE
        // The flat filter (9 digits) is the default, matching the hidden percent layout.
        setDiscountAmountFilter(true)

        flatDiscount.setOnClickListener { setFlatDiscountMode() }

        percentageDisc.setOnClickListener { setPercentageMode()  }

        ivMinimumOrderInfo.setOnClickListener { bottomSheetDialog?.show() }

        discountLL.setOnClickListener {
            discountAmount.requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(discountAmount, InputMethodManager.SHOW_IMPLICIT)
        }

        // Ticking sets the end to the unlimited label and endTimeMillis to 0, then locks the end
        // picker icon. Unticking clears the end text, which makes the form invalid again through
        // the watcher.
        unlimitedListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                ivEndDateTimePicker.isEnabled = false
                endDateTime.setText(getString(R.string.unlimited))
                Toast.makeText(this, getString(R.string.validity_set_lifetime), Toast.LENGTH_SHORT).show()
                setEndTimeMillis(0)
            } else {
                ivEndDateTimePicker.isEnabled = true
                endDateTime.setText("")
            }
            findViewById<TextView>(R.id.endDateTimeError).visibility = View.GONE
        }
        checkbox1.setOnCheckedChangeListener(unlimitedListener)

        tv_checkbox.setOnClickListener { checkbox1.isChecked = !checkbox1.isChecked }

        // An invalid state only shows per-field errors and a toast. Any other state goes on to the
        // end-after-start check. Flat coupons open the next screen directly, while percentage
        // coupons wait for onCouponValidated.
        button.setOnClickListener {
            var isValid = true
            if (getValidationState() == VALIDATION_INVALID) {
                // An empty amount gets the "required" message and a zero amount gets "greater than
                // 0". For example, "0" parses to 0 and shows the second message.
                if (discountAmount.text.toString().trim() == "") {
                    findViewById<TextView>(R.id.discountAmountError).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.discountAmountError).text = getString(R.string.field_required)
                } else if (discountAmount.text.toString().trim().isNotEmpty() && discountAmount.text.toString().toInt() == 0) {
                    findViewById<TextView>(R.id.discountAmountError).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.discountAmountError).text = getString(R.string.discount_should_greater_than_0)
                } else {
                    findViewById<TextView>(R.id.discountAmountError).visibility = View.GONE
                }

                if (maximumDiscountUpto.text.toString().trim() != "" && maximumDiscountUpto.text.toString().toInt() == 0) {
                    findViewById<TextView>(R.id.maximumDiscountUptoError).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.maximumDiscountUptoError).text = getString(R.string.max_discount_should_greater_than_0)
                } else {
                    findViewById<TextView>(R.id.maximumDiscountUptoError).visibility = View.GONE
                }

                if (startDateTime.text.toString().trim() == "")
                    findViewById<TextView>(R.id.startDateTimeError).visibility = View.VISIBLE
                else
                    findViewById<TextView>(R.id.startDateTimeError).visibility = View.GONE

                if (endDateTime.text.toString().trim() == "")
                    findViewById<TextView>(R.id.endDateTimeError).visibility = View.VISIBLE
                else
                    findViewById<TextView>(R.id.endDateTimeError).visibility = View.GONE

                if (minOrderValue.text.toString().trim() != "" && minOrderValue.text.toString().toInt() == 0) {
                    findViewById<TextView>(R.id.minOrderValueError).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.minOrderValueError).text = getString(R.string.minimum_order_should_be_greater_0)
                } else {
                    findViewById<TextView>(R.id.minOrderValueError).visibility = View.GONE
                }

                toast(getString(R.string.enter_all_compulsory_fields))
            } else {
                // This is skipped when the end is unlimited. An end equal to the start is rejected
                // too: a start at 10:00 with an end at 10:00 gives end <= start and shows the
                // dialog.
                if (!endDateTime.text.toString().equals(getString(R.string.unlimited), true) && getEndTimeMillis() <= getStartTimeMillis()) {
                    showDialogMessage(getString(R.string.end_time_should_be_after_start_time))
                    isValid = false
                }

                if (isValid) {
                    findViewById<TextView>(R.id.discountAmountError).visibility = View.GONE
                    findViewById<TextView>(R.id.maximumDiscountUptoError).visibility = View.GONE
                    findViewById<TextView>(R.id.startDateTimeError).visibility = View.GONE
                    findViewById<TextView>(R.id.endDateTimeError).visibility = View.GONE
                    findViewById<TextView>(R.id.minOrderValueError).visibility = View.GONE

                    if (flatDiscount.isChecked) {
                        openCreateCouponScreen()
                    } else {
                        presenter.validatePercentDiscount(discountAmount.text.toString().toInt())
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * This is the presenter's answer to validatePercentDiscount. A null result is treated as a
     * failed request rather than as an invalid percentage.
     */
    override fun onCouponValidated(valid: Boolean?) {
        valid?.let {
            if (it) {
                openCreateCouponScreen()
            } else {
                showDialogMessage(getString(R.string.invalid_percent_amount))
            }
        } ?: showToast(R.string.something_went_wrong)
    }

    /**
     * A null anywhere along model.data.coupon shows the generic error toast and leaves the form in
     * its create-mode defaults.
     */
    override fun onCouponDetailsFetched(model: CouponBaseModel?) {
        model?.data?.coupon?.let {
            populateEditForm(it)
        } ?: showToast(R.string.something_went_wrong)
    }

    /**
     * Shared by all five watched fields. afterTextChanged keeps validationState current, and
     * onTextChanged finds which field fired by comparing hash codes of that field's text with s.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            //Submit button handling
            updateSubmitButtonState()
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            //not required
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {


            // For the discount field, a non-empty value hides the hint and shows either the
            // currency symbol (flat) or the percent symbol (percentage). An empty value restores
            // the hint for the current type and hides both symbols.
            if (findViewById<EditText>(R.id.discountAmount).text.hashCode() == s.hashCode()) {

                if (!s.isNullOrBlank() && findViewById<RadioButton>(R.id.flatDiscount).isChecked) {
                    findViewById<EditText>(R.id.discountAmount).hint = ""
                    findViewById<TextView>(R.id.discountAmountSymbol).text = presenter.dataManager.currencySymbol
                    findViewById<TextView>(R.id.discountAmountSymbol).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.percentageiscountAmountSymbol).visibility = View.GONE
                    findViewById<TextView>(R.id.discountAmountError).visibility = View.GONE

                } else if (!s.isNullOrBlank() && findViewById<RadioButton>(R.id.percentageDisc).isChecked) {
                    findViewById<EditText>(R.id.discountAmount).hint = ""
                    findViewById<TextView>(R.id.percentageiscountAmountSymbol).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.discountAmountSymbol).visibility = View.GONE
                    findViewById<TextView>(R.id.discountAmountError).visibility = View.GONE

                } else {

                    if (findViewById<RadioButton>(R.id.flatDiscount).isChecked) {
                        findViewById<EditText>(R.id.discountAmount).hint = getString(R.string.enter_discount_amount)
                    } else {
                        findViewById<EditText>(R.id.discountAmount).hint = getString(R.string.enter_percent_discount_amount)
                    }
                    findViewById<TextView>(R.id.percentageiscountAmountSymbol).visibility = View.GONE
                    findViewById<TextView>(R.id.discountAmountSymbol).visibility = View.GONE
                    findViewById<TextView>(R.id.discountAmountError).visibility = View.GONE
                }

            } else if (findViewById<EditText>(R.id.maximumDiscountUpto).text.hashCode() == s.hashCode()) {
                if (!s.isNullOrBlank()) {
                    findViewById<TextView>(R.id.maximumDiscountUptoSymbol).text = presenter.dataManager.currencySymbol
                    findViewById<TextView>(R.id.maximumDiscountUptoSymbol).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.maximumDiscountUptoError).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.maximumDiscountUptoSymbol).visibility = View.GONE
                    findViewById<TextView>(R.id.maximumDiscountUptoError).visibility = View.GONE
                }

            } else if (findViewById<EditText>(R.id.minOrderValue).text.hashCode() == s.hashCode()) {

                if (!s.isNullOrBlank()) {
                    findViewById<TextView>(R.id.minOrderValueSymbol).text = presenter.dataManager.currencySymbol
                    findViewById<TextView>(R.id.minOrderValueSymbol).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.minOrderValueError).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.minOrderValueSymbol).visibility = View.GONE
                    findViewById<TextView>(R.id.minOrderValueError).visibility = View.GONE
                }


            }


        }
    }

    /**
     * Checks the rules in order and returns at the first failure, greying the button. Flat needs
     * an amount, a start and an end, with the amount not 0 and any minimum order not 0. Percentage
     * also needs any cap to be not 0. When no failure is found the state becomes valid. The
     * button's enabled flag is only ever set to true here, so the click handler is what reads
     * validationState.
     */
    private fun updateSubmitButtonState() {
        //First Case
        if (flatDiscount.isChecked) {
            if (discountAmount.text.toString().trim() == "" ||
                    startDateTime.text.toString().trim() == "" ||
                    endDateTime.text.toString().trim() == "" ||
                    discountAmount.text.toString().trim().isNotEmpty() && discountAmount.text.toString().trim().toInt() == 0) {
                validationState = VALIDATION_INVALID
                button.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
                return
            }

            //if minimum order value is entered, it must not be 0
            if (minOrderValue.text.toString().trim() != "" && minOrderValue.text.toString().trim().toInt() == 0) {
                validationState = VALIDATION_INVALID
                button.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
                return
            }
        }

        //Second Case
        if (percentageDisc.isChecked) {
            if (discountAmount.text.toString().trim() == "" ||
                    discountAmount.text.toString().trim().isNotEmpty() && discountAmount.text.toString().trim().toInt() == 0 ||
                    maximumDiscountUpto.text.toString().trim() != "" && maximumDiscountUpto.text.toString().trim().toInt() == 0 ||
                    startDateTime.text.toString().trim() == "" ||
                    endDateTime.text.toString().trim() == "") {
                validationState = VALIDATION_INVALID
                button.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
                return
            }
        }

        //Third Case
        if (minOrderValue.text.toString().trim() != "" && minOrderValue.text.toString().trim().toInt() == 0) {
            validationState = VALIDATION_INVALID
            button.background = ContextCompat.getDrawable(this, R.drawable.bg_rounded_grey)
            return
        }

        //Form is filled properly.
        validationState = VALIDATION_VALID
        button.isEnabled = true
        button.background = ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)
    }

    private fun injectDependencies() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    private fun setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.create_coupon_code)
    }

    /**
     * Uses the injected dialog instance, so the same fragment is reused on each open. The earliest
     * selectable date is "now" for a new coupon and the current start for an edited one.
     */
    private fun showStartDatePicker() {
        getDatePickerDialog().setDialogTitle(getString(R.string.start_date))

        val calendar: Calendar = if (isEditMode) {
            startCalendar
        } else {
            Calendar.getInstance()
        }

        val startDate = Calendar.getInstance()

        // The picked date is written onto a fresh Calendar, so its hour and minute are still the
        // current time when the time picker opens with them as the default.
        getDatePickerDialog().apply {
            setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE))
            setMinDate(calendar.timeInMillis)
            setOnDateSetListener { year, month, day ->
                startDate.set(Calendar.YEAR, year)
                startDate.set(Calendar.MONTH, month)
                startDate.set(Calendar.DATE, day)
                startDateString = dateFormat?.format(startDate.time)
                showTimePicker(true, startDate)
            }
            show(supportFragmentManager, DatePickerDialog.TAG)
        }
    }

    /**
     * A new dialog is created on every open. It opens on the start's date, with startTimeMillis as
     * the earliest selectable day.
     */
    private fun showEndDatePicker() {
        val endDate = Calendar.getInstance()

        DatePickerDialog().apply {
            setDialogTitle(this@CouponCreateDiscountType.getString(R.string.end_date))
            setDate(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DATE))
            setMinDate(startTimeMillis)
            setOnDateSetListener { year, month, date ->

                endDate.set(Calendar.YEAR, year)
                endDate.set(Calendar.MONTH, month)
                endDate.set(Calendar.DATE, date)

                endDateString = dateFormat?.format(endDate.time)
                showTimePicker(false, endDate)
            }
        }.show(supportFragmentManager, DatePickerDialog.TAG)
    }

    /**
     * Finishes a date pick by asking for the time. A rejected time reopens this same picker with
     * the same calendar, so the user is asked again until a valid time is chosen.
     */
    private fun showTimePicker(isStart : Boolean, calendar: Calendar){
        val timePicker = TimePickerFragment()

        if (isStart) {
            timePicker.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false)
            timePicker.setOnTimeSetListener { h, m ->
                if (!isEditMode) {
                    if (presenter.isBeforeCurrentTime(calendar, h, m)) {
                        toast(getString(R.string.start_date_shoule_be_after_current_time))
                        showTimePicker(isStart, calendar)
                        return@setOnTimeSetListener
                    }
                }
                calendar[Calendar.HOUR_OF_DAY] = h
                calendar[Calendar.MINUTE] = m
                startDateTime.setText(DateUtils2.formatDateTime(calendar.time.time))
                // startCalendar now refers to this same Calendar object, so later end picks
                // compare against it.
                startCalendar = calendar
                findViewById<TextView>(R.id.startDateTimeError).visibility = View.GONE
                setStartTimeMillis(calendar.timeInMillis)
            }
        } else {
            // The default end time is one minute after the start. For example, a start at 10:59
            // opens the end picker at 11:00.
            val defaultEnd = Calendar.getInstance()
            defaultEnd.timeInMillis = startCalendar.timeInMillis + 60 * 1000
            timePicker.setTime(defaultEnd.get(Calendar.HOUR_OF_DAY), defaultEnd.get(Calendar.MINUTE), false)
            timePicker.setOnTimeSetListener { h, m ->
                if (presenter.isEndBeforeStart(calendar, startCalendar, h, m)) {
                    toast(getString(R.string.end_time_should_after_start))
                    showTimePicker(isStart, calendar)
                    return@setOnTimeSetListener
                }

                calendar[Calendar.HOUR_OF_DAY] = h
                calendar[Calendar.MINUTE] = m
                endDateTime.setText(DateUtils2.formatDateTime(calendar.time.time))
                setEndTimeMillis(calendar.timeInMillis)
                findViewById<TextView>(R.id.endDateTimeError).visibility = View.GONE
            }
        }
        timePicker.show(supportFragmentManager, TimePickerFragment.TAG)
    }

    /**
     * Builds the minimum-order info sheet once. The info icon shows it and its apply button only
     * closes it.
     */
    private fun setupBottomSheet() {
        bottomSheetDialog = BottomSheetDialog(this)
        val dialogView = layoutInflater.inflate(R.layout.coupon_bottom_create0, null)
        dialogView.findViewById<Button>(R.id.tv_apply).setOnClickListener {
            bottomSheetDialog?.dismiss()
        }
        bottomSheetDialog?.setContentView(dialogView)
    }

    /**
     * Starts the form with "now" as both the shown start text and startTimeMillis. Both end
     * triggers do nothing while unlimited is ticked.
     */
    private fun setupDateClickListeners() {
        startDateTime.setText(DateUtils2.formatDateTime(Calendar.getInstance().time.time))
        startTimeMillis = System.currentTimeMillis()

        endDateTime.setOnClickListener {
            if (!checkbox1.isChecked)
                showEndDatePicker()
        }

        ivEndDateTimePicker.setOnClickListener {
            if (!checkbox1.isChecked)
                showEndDatePicker()
        }

        startDateTime.setOnClickListener {
            setStartDateSelected(true)
            showStartDatePicker()
        }

        ivStartDateTimePicker.setOnClickListener {
            setStartDateSelected(true)
            showStartDatePicker()
        }
    }

    /**
     * Uses the same pattern constant as DateUtils2 in the device locale, for the date strings kept
     * by the pickers.
     */
    private fun initDateFormat(){
        dateFormat = SimpleDateFormat(DateUtils2.DATE_TIME_FORMAT, Locale.getDefault())
    }

    /**
     * Switching type resets the form: discount, maximum and end are cleared, unlimited is
     * unticked, minimum order goes back to 1, and the start goes back to now.
     */
    private fun setFlatDiscountMode() {
        setDiscountAmountFilter(true)
        findViewById<TextView>(R.id.typeOfDiscount).text = getString(R.string.flat_discount_amount)
        findViewById<LinearLayout>(R.id.percent_layout).visibility = View.GONE
        discountAmount.text.clear()
        discountAmount.hint = getString(R.string.enter_discount_amount)
        findViewById<TextView>(R.id.discountAmountError).visibility = View.GONE
        maximumDiscountUpto.text.clear()
        findViewById<TextView>(R.id.maximumDiscountUptoError).visibility = View.GONE
        endDateTime.text.clear()
        checkbox1.isChecked = false
        findViewById<TextView>(R.id.endDateTimeError).visibility = View.GONE
        minOrderValue.setText("1")
        minOrderValue.setSelection(1)
        minOrderValue.clearFocus()
        findViewById<TextView>(R.id.minOrderValueError).visibility = View.GONE
        startDateTime.setText(DateUtils2.formatDateTime(Calendar.getInstance().time.time))
        startTimeMillis = System.currentTimeMillis()
        startCalendar = Calendar.getInstance()
    }

    /**
     * Mirror of setFlatDiscountMode: it shows the cap row and limits the amount to two digits, so
     * the highest percentage that can be typed is 99. Each clear and set here also fires the text
     * watcher. Unticking the checkbox triggers unlimitedListener only if it was ticked before.
     */
    private fun setPercentageMode() {
        setDiscountAmountFilter(false)
        findViewById<LinearLayout>(R.id.percent_layout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.typeOfDiscount).text = getString(R.string.discount_percent)
        discountAmount.text.clear()
        discountAmount.hint = getString(R.string.enter_discount_percent)
        findViewById<TextView>(R.id.discountAmountError).visibility = View.GONE
        maximumDiscountUpto.text.clear()
        findViewById<TextView>(R.id.maximumDiscountUptoError).visibility = View.GONE
        endDateTime.text.clear()
        checkbox1.isChecked = false
        findViewById<TextView>(R.id.endDateTimeError).visibility = View.GONE
        minOrderValue.setText("1")
        minOrderValue.setSelection(1)
        minOrderValue.clearFocus()
        findViewById<TextView>(R.id.minOrderValueError).visibility = View.GONE
        startDateTime.setText(DateUtils2.formatDateTime(Calendar.getInstance().time.time))
        startTimeMillis = System.currentTimeMillis()
        startCalendar = Calendar.getInstance()
    }

    /**
     * This function sets the maximum input length for discount amount. If discount type is flat,
     * then the maximum permitted input length is 9. Otherwise, it is only 2.
     */
    private fun setDiscountAmountFilter(isFlat: Boolean) {
        if (isFlat) {
            findViewById<EditText>(R.id.discountAmount).filters = arrayOf(InputFilter.LengthFilter(9))
        } else {
            findViewById<EditText>(R.id.discountAmount).filters = arrayOf(InputFilter.LengthFilter(2))
        }
    }

    /**
     * Fields are filled only when the amount, start and end texts are non-empty; otherwise the
     * model carries just the active flag. A blank minimum order becomes 1, a blank cap becomes -1,
     * and an unlimited end (endTimeMillis 0) becomes "-1". For example, amount "15" becomes 15.0f.
     */
    private fun buildCouponModel(): CouponCreateModel {

        val model = CouponCreateModel()
        createModel = model

        if (flatDiscount.isChecked) {
            if (discountAmount.text.toString().trim() != "" &&
                    startDateTime.text.toString().trim() != "" &&
                    endDateTime.text.toString().trim() != "") {
                model.setDiscountType("FLAT")
                model.setCreditMode("DISCOUNT")
                model.setAmount(discountAmount.text.toString().toFloat())
                model.setStartDateTime(startTimeMillis.toString())
                if (endTimeMillis > 0) model.setEndDateTime(endTimeMillis.toString()) else model.setEndDateTime("-1")
                if (!minOrderValue.text.toString().isBlank()) {
                    model.setMinimumCartValueAllowed(minOrderValue.text.toString().toFloat())
                } else {
                    model.setMinimumCartValueAllowed(1f)
                }
            }
        }

        if (percentageDisc.isChecked) {
            if (discountAmount.text.toString().trim() != "" &&
                    startDateTime.text.toString().trim() != "" &&
                    endDateTime.text.toString().trim() != "") {
                model.setDiscountType("PERCENTAGE")
                model.setCreditMode("DISCOUNT")
                model.setAmount(discountAmount.text.toString().toFloat())

                if (maximumDiscountUpto.text.toString().trim() != "")
                    model.setMaxAmount(maximumDiscountUpto.text.toString().toFloat())
                else
                    model.setMaxAmount(-1f)

                model.setStartDateTime(startTimeMillis.toString())
                if (endTimeMillis > 0) model.setEndDateTime(endTimeMillis.toString()) else model.setEndDateTime("-1")

                if (minOrderValue.text.toString().trim() != "") {
                    model.setMinimumCartValueAllowed(minOrderValue.text.toString().toFloat())
                } else {
                    model.setMinimumCartValueAllowed(1f)
                }
            }
        }

        model.setActive(isActive)

        return model
    }

    /**
     * In edit mode PARAM_COUPON_CODE carries the JSON of the loaded coupon. On the way into this
     * screen, the extra under the same key was read as a plain code string.
     */
    private fun openCreateCouponScreen() {
        Intent(this, CreateCoupon::class.java).apply {
            this.putExtra("PARAM_COUPON_BUNDLE", gson.toJson(buildCouponModel()))
            this.putExtra("PARAM_EDIT_COUPON", isEditMode)
            if (isEditMode) {
                this.putExtra("PARAM_COUPON_CODE", gson.toJson(editCouponModel))
            }
            startActivity(this)
        }
    }

    /**
     * Clearing all four flags stops taps, focus and keyboard input, so a locked field cannot be
     * edited by any route.
     */
    private fun disableView(view: View) {
        view.isEnabled = false
        view.isFocusable = false
        view.isFocusableInTouchMode = false
        view.isClickable = false
    }

    /**
     * The mode switch runs first because it clears the amount, cap and end and resets the start to
     * now; the loaded values are written afterwards so they survive. Both type buttons are locked,
     * so the type cannot change while editing.
     */
    private fun populateEditForm(model: CouponListModel) {
        editCouponModel = model
        when (model.discountType) {
            "PERCENTAGE" -> {
                findViewById<RadioButton>(R.id.percentageDisc).isChecked = true
                setPercentageMode()
            }
            "FLAT" -> {
                findViewById<RadioButton>(R.id.flatDiscount).isChecked = true
                setFlatDiscountMode()
            }
        }

        disableView(findViewById<RadioButton>(R.id.percentageDisc))
        disableView(findViewById<RadioButton>(R.id.flatDiscount))

        isActive = model.active ?: true

        // The amount is rounded for display. For example, 12.6 shows as 13 and 12.4 as 12. The
        // amount field is then locked and its symbol greyed.
        model.amount?.toFloat()?.let {
            discountAmount.setText(it.roundToInt().toString())
            disableView(discountAmount)
            if (flatDiscount.isChecked) {
                ImageLoader.applyColors(discountAmountSymbol, "#9e9e9e", "#9e9e9e")
            } else {
                ImageLoader.applyColors(percentageiscountAmountSymbol, "#9e9e9e", "#9e9e9e")
            }
        }

        // A missing start becomes 0, which the Calendar reads as the epoch.
        val fromDate = model.startDateTime?.toLong() ?: 0
        val fromCalendar = Calendar.getInstance().apply {
            this.timeInMillis = fromDate
        }

        startDateTime.setText(DateUtils2.formatDateTime(fromCalendar.time.time))

        val untilDate = model.endDateTime?.toLong() ?: 0

        Log.d("endTime", "check : $untilDate")

        // An end of -1 is the stored form of unlimited. The listener is detached so ticking the
        // box does not toast or call setEndTimeMillis, and the text and millis are set directly
        // instead.
        if (untilDate == -1L) {
            checkbox1.apply {
                setOnCheckedChangeListener(null)
                isChecked = true
                setOnCheckedChangeListener(unlimitedListener)
            }
            endDateTime.setText(getString(R.string.unlimited))
            endTimeMillis = 0
        } else {
            val toCalendar = Calendar.getInstance().apply {
                this.timeInMillis = untilDate
            }

            endDateTime.setText(DateUtils2.formatDateTime(toCalendar.time.time))
            endTimeMillis = toCalendar.timeInMillis
        }


        model.minimumCartValueAllowed?.toFloat()?.let {
            minOrderValue.setText(it.roundToInt().toString())
            minOrderValue.setSelection(minOrderValue.text.toString().length)
        }

        // A cap of -1 means no cap and leaves the field empty. Any other value is rounded like the
        // amount.
        model.maxAmount?.toFloat()?.let {
            if (it.roundToInt() == -1) {
                maximumDiscountUpto.setText("")
            } else {
                maximumDiscountUpto.setText(it.roundToInt().toString())
                maximumDiscountUpto.setSelection(maximumDiscountUpto.text.toString().length)
            }
        }

        // Set last because the mode switch above reset both to now. These lines restore the loaded
        // start for the pickers and the submit check.
        startTimeMillis = fromCalendar.timeInMillis
        startCalendar = fromCalendar


    }

    private fun setStartDateSelected(value: Boolean){
        isStartDateSelected = value
    }

    private fun setStartTimeMillis(value: Long){
        startTimeMillis = value
    }

    /**
     * Called with 0 by the unlimited checkbox and with the picked end millis by the end time
     * picker.
     */
    private fun setEndTimeMillis(value: Long){
        endTimeMillis = value
    }

    private fun getDatePickerDialog(): DatePickerDialog{
        return datePickerDialogFragment
    }

    private fun getValidationState(): Int{
        return validationState
    }

    private fun getStartTimeMillis(): Long{
        return startTimeMillis
    }

    private fun getEndTimeMillis(): Long{
        return endTimeMillis
    }
}
