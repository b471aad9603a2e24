/*
 * Lets a user pick weekdays with timings, a subject and a faculty for one batch, then asks the
 * presenter to create classes from them. onCreate attaches the injected presenter, reads the batch
 * extras (closing the screen if required ones are missing), asks the presenter for batch data,
 * then builds the DayAdapter and wires the listeners. Tapping a day circle toggles that day in the
 * adapter's list; subject and faculty come back from SelectActivity and are stored in the
 * presenter. Done validates the input and calls presenter.createClasses, and the presenter's
 * onTimingSaved callback returns the day list to the caller. The presenter is attached in onCreate
 * and detached in onDestroy.
 */
package co.valmera.app.ui.tutor.createclass

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.data.analytics.events.EventTracker
import co.valmera.app.data.model.days.Day
import co.valmera.app.data.model.days.DayV2
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.dialogs.timepicker.TimePickerFragment
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.StringUtils
import kotlinx.android.synthetic.main.activity_create_class.*
import javax.inject.Inject

/**
 * Implements CreateClassView so the presenter can call back into the screen, and
 * DayAdapter.Listener so day rows can open the time picker or toggle a day.
 */
class CreateClassActivity : BaseActivity(), CreateClassView, DayAdapter.Listener {

    /**
     * Filled in by initPresenter, which must run before any other method here touches the
     * presenter.
     */
    @Inject
    lateinit var presenter: ClassPresenter<CreateClassView>

    companion object
    /**
     * The adapter's day list holds the selected days; toggleDay, validation, saving and the
     * returned result all read it from here.
     */
    var adapter: DayAdapter? = null
    /**
     * -1 means the extra was absent; onCreate rejects the screen when the course id is still -1.
     */
    private var courseId: Int = -1
    private var batchOwnerId = -1
    private var batchOwnerName = ""
    private var batchOwnerUid = -1
    /**
     * Assigned only on the success path of onCreate; the early return skips the only code that
     * reads it.
     */
    private lateinit var batchCode: String
    private lateinit var batchName: String
    private var batchId: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_class)
        setSupportActionBar(findViewById(R.id.toolbar))
        // The presenter is attached before the extras are checked, so onDestroy can detach it even
        // when the screen closes at once.
        initPresenter()
        // Batch code, batch id and course id are required; because -1 is the default for missing
        // ints, an id sent explicitly as -1 is rejected too.
        if (intent == null || intent.getStringExtra("PARAM_BATCH_CODE") == null || intent.getIntExtra("PARAM_BATCH_ID", -1) == -1
                || intent.getIntExtra("PARAM_COURSE_ID", -1) == -1) {
            showToast(getString(R.string.error_in_displaying_batch))
            finish()
            // Returning here skips setupAdapter, so no adapter or click listeners are set up on a
            // screen that is closing.
            return
        } else {
            batchCode = intent.getStringExtra("PARAM_BATCH_CODE")!!
            // Batch name is optional and falls back to an empty string, which is still sent as
            // batch_name in analytics.
            batchName = intent.getStringExtra("PARAM_BATCH_NAME") ?: ""
            batchId = intent.getIntExtra("PARAM_BATCH_ID", -1)
            courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
            batchOwnerId = intent.getIntExtra("PARAM_BATCH_OWNER_ID", -1)
            batchOwnerName = intent.getStringExtra("PARAM_BATCH_OWNER_NAME")!!
            batchOwnerUid = intent.getIntExtra("PARAM_BATCH_OWNER_UID", -1)
        }
        // The batch id is given to the presenter before the fetch starts.
        presenter.setBatchId(batchId)
        presenter.fetchBatchData(batchCode, batchOwnerUid, batchOwnerName)

        setupAdapter()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up button closes without calling setResult, so the caller gets RESULT_CANCELED.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun setupAdapter() {
        adapter = DayAdapter(ArrayList(),this)
        rv_days.adapter = adapter

        // Listeners are wired only after the adapter exists, because the preselect step below
        // calls toggleDay, which writes to the adapter.
        setupClickListeners()
    }

    fun setupClickListeners() {
        sunText.setOnClickListener {
            val dayString = AppConstants.WeekDay.SUNDAY.dayString
            // Days are numbered 0 for Sunday through 6 for Saturday; these numbers must match the
            // when in toggleDay.
            toggleDay(0, dayString)
        }

        monText.setOnClickListener {
            val dayString = AppConstants.WeekDay.MONDAY.dayString
            toggleDay(1, dayString)
        }

        tueText.setOnClickListener {
            val dayString = AppConstants.WeekDay.TUESDAY.dayString
            toggleDay(2, dayString)
        }

        wedText.setOnClickListener {
            val dayString = AppConstants.WeekDay.WEDNESDAY.dayString
            toggleDay(3, dayString)
        }

        thusText.setOnClickListener {
            val dayString = AppConstants.WeekDay.THURSDAY.dayString
            toggleDay(4, dayString)
        }

        friText.setOnClickListener {
            val dayString = AppConstants.WeekDay.FRIDAY.dayString
            toggleDay(5, dayString)
        }

        satText.setOnClickListener {
            val dayString = AppConstants.WeekDay.SATURDAY.dayString
            toggleDay(6, dayString)
        }

        ll_select_subject.setOnClickListener {
            val intent = Intent(this@CreateClassActivity, SelectActivity::class.java).apply {
                putParcelableArrayListExtra("param_selectable_list", presenter.getSubjectList())
                putExtra("param_selected_item", presenter.getSelectedSubject() as Parcelable?)
                putExtra("param_add_option_type", AppConstants.ADD_OPTION_TYPE.Subject)
                putExtra("param_add_option_id", batchId)
                // Tells SelectActivity which key to use for the id passed in param_add_option_id
                // when adding a subject.
                putExtra("PARAM_ADD_SUBJECT_KEY", "batchId")
                putExtra("PARAM_COURSE_KEY", courseId)
            }
            // Subject and faculty pickers share request code 1234; onActivityResult tells them
            // apart by the param_add_option_type extra sent back.
            startActivityForResult(intent, 1234)
        }

        ll_select_faculty.setOnClickListener {
            val intent = Intent(this@CreateClassActivity, SelectActivity::class.java).apply {
                putParcelableArrayListExtra("param_selectable_list", presenter.getFacultyList())
                putExtra("param_selected_item", presenter.getSelectedFaculty() as Parcelable?)
                putExtra("param_add_option_type", AppConstants.ADD_OPTION_TYPE.Faculty)
                // The faculty picker receives the batch code string as its add-option id, while
                // the subject picker receives the numeric batch id.
                putExtra("param_add_option_id", batchCode)
            }
            startActivityForResult(intent, 1234)
        }

        b_done.setOnClickListener {
            // The event is tracked before validation, so it is also recorded for taps that fail
            // validation.
            trackEvent("batch_timetable_add_class_done")
            onDoneClicked()
        }

        // Auto-set selected day if intent has it
        if (intent.hasExtra("PARAM_DAY_SELECTED") && intent.hasExtra("PARAM_DAY_SELECTED_STR")) {
            val selectedDayNumber = intent.getIntExtra("PARAM_DAY_SELECTED", -1)
            val selectedDayString = intent.getStringExtra("PARAM_DAY_SELECTED_STR") ?: ""
            // Preselects only when both extras are present, the number is not -1 and the name is
            // not empty; PARAM_DAY_SELECTED 2 with a name highlights the Tuesday circle and adds
            // that day.
            if (selectedDayNumber != -1 && !TextUtils.isEmpty(selectedDayString)) {
                toggleDay(selectedDayNumber, selectedDayString)
            }
        }
    }

    fun initPresenter() {
        // Injection must come before onAttach, since it is what sets presenter.
        getActivityComponent().inject(this)
        presenter.onAttach(this)
    }

    fun toggleDay(dayNumber: Int, dayString: String) {
        val prevDays: ArrayList<DayV2>? = adapter?.getDayList()
        var textView: TextView? = null
        // Rebuilds the selection as a map keyed by day number so that adding or removing one day
        // is a single lookup.
        val map: HashMap<Int, DayV2> = HashMap()

        // Getting view from day code
        when (dayNumber) {
            // A number outside 0 to 6 leaves textView null, so the map is not changed, yet the
            // adapter is still refreshed with the same days.
            0 -> {
                textView = sunText
            }
            1 -> {
                textView = monText
            }
            2 -> {
                textView = tueText
            }
            3 -> {
                textView = wedText
            }
            4 -> {
                textView = thusText
            }
            5 -> {
                textView = friText
            }
            6 -> {
                textView = satText
            }
        }


        /*
        Generate map from day number to day object from previous state
         */
        prevDays?.forEach {
            // If two entries share a day number, the later one wins.
            map[it.dayNumber] = it
        }

        /*
        Changing text color based on flag indicating whether it has been selected by the user or not
        Also adding or removing day text from list accordingly
         */
        if (textView != null) {
            ErrorLogger.getDrawable(R.drawable.shape_circle_filled_white, this@CreateClassActivity)
            // A day already present is removed and its circle goes back to white; an absent day is
            // added and its circle turns blue.
            if (map.containsKey(dayNumber)) {
                map.remove(dayNumber)

                textView.setTextColor(ContextCompat.getColor(this@CreateClassActivity, R.color.color_DE000000))
                textView.setBackgroundDrawable(ErrorLogger.getDrawable(R.drawable.shape_circle_filled_white, this@CreateClassActivity))
            } else {

                // A newly selected day is built fresh with isSelected true, so timings edited
                // before deselecting it are not restored.
                map[dayNumber] = DayV2(dayString, dayNumber, true)

                textView.setTextColor(ContextCompat.getColor(this@CreateClassActivity, R.color.white))
                textView.setBackgroundDrawable(ErrorLogger.getDrawable(R.drawable.shape_circle_filled_white_blue, this@CreateClassActivity))
            }
        }

        // The adapter gets the whole rebuilt set in one call instead of one row being added or
        // removed.
        adapter?.updateDays(map.values)
    }

    /**
     * Checks run in this order: at least one day, valid timings, then subject and faculty; a
     * subject with id 5 and no faculty shows select_faculty, and neither chosen shows the combined
     * toast.
     */
    fun validateInputs(): Boolean {
        val days = adapter?.getDayList() ?: ArrayList()
        if (days.size < 1) {
            showToast(getString(R.string.select_atleast_one_day_for_class))
            return false
        } else if (!isTimingValid(days)) {
            showToast(getString(R.string.batch_time_invalid))
            return false
        } else if (presenter.getSelectedSubject() != null && presenter.getSelectedSubject()!!.id > -1) {
            if (presenter.getSelectedFaculty() != null && presenter.getSelectedFaculty()!!.id > -1) {
                return true
            }
            showMessage(R.string.select_faculty)
            return false
        } else if (presenter.getSelectedFaculty() != null && presenter.getSelectedFaculty()!!.id > -1) {
            showMessage(R.string.select_subject)
            return false
        }
        showToast(getString(R.string.please_select_subject_faculty))
        return false
    }

    /**
     * Each timing on a selected day must end strictly after it starts; days with isSelected false
     * are skipped, and an empty list fails.
     */
    fun isTimingValid(dayList: ArrayList<DayV2>): Boolean {
        if (dayList.size > 0){
            dayList.forEach {
                it.timingList.forEach { timing ->
                    if (it.isSelected){
                        // Identical strings are rejected before parsing, so a start and end of
                        // 10:00:00 fail; an end of 09:30:00 after a start of 10:00:00 fails
                        // through the before check.
                        if (timing.dayStartTime == timing.dayEndTime) return false
                        else if (StringUtils.parseTime(timing.dayEndTime).before(StringUtils.parseTime(timing.dayStartTime))) return false
                    }
                }
            }
            return true
        } else {
            return false
        }
    }

    fun onDoneClicked() {
        if (validateInputs()) {
            adapter?.getDayList()?.let { days ->
                presenter.createClasses(days, batchId)
            }
        }
    }

    /**
     * Called by the presenter once the classes are saved; analytics failures are only logged, so
     * the result is still returned.
     */
    override fun onTimingSaved() {
        try {
            val params = HashMap<String, Any?>()
            params["batch_id"] = batchId
            params["batch_name"] = batchName
            params["tutor_id"] = presenter.getDataManager().getTutorId()

            EventTracker.trackEvent("batch_details_timing_saved", params, this)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }

        val message = getString(R.string.class_created_successfully)
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

        val intent = Intent()
        // The caller receives the final day list, timings included, under PARAM_DAYS together with
        // RESULT_OK.
        intent.putExtra("PARAM_DAYS", adapter?.getDayList())
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * A null day name from a row is ignored instead of toggling.
     */
    override fun onDaySelected(dayNumber: Int, dayString: String?) {
        if (dayString != null) {
            toggleDay(dayNumber, dayString)
        }
    }

    override fun refreshSubjectText() {
        // The placeholder text and color stay until a selection exists.
        if (presenter.getSelectedSubject() != null) {
            tv_select_subject.text = presenter.getSelectedSubject()?.name
            tv_select_subject.setTextColor(resources.getColor(R.color.color_DE000000))
        }
    }

    override fun refreshFacultyText() {
        if (presenter.getSelectedFaculty() != null) {
            tv_select_faculty.text = presenter.getSelectedFaculty()?.name
            tv_select_faculty.setTextColor(resources.getColor(R.color.color_DE000000))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1234) {
            // Read before resultCode is checked, because both the OK and the canceled paths branch
            // on the option type.
            val addOptionType = data!!.getSerializableExtra("param_add_option_type") as AppConstants.ADD_OPTION_TYPE

            if (resultCode == RESULT_OK) {
                if (addOptionType == AppConstants.ADD_OPTION_TYPE.Subject) {
                    // The returned list is stored as well, since the picker may have changed it; a
                    // missing list becomes empty.
                    presenter.setSubjectList(data.getParcelableArrayListExtra("param_selectable_list") ?: arrayListOf())
                    presenter.setSelectedSubject(data.getParcelableExtra("param_selected_item"))

                    tv_select_subject.text = presenter.getSelectedSubject()?.name
                    tv_select_subject.setTextColor(resources.getColor(R.color.color_DE000000))
                } else if (addOptionType == AppConstants.ADD_OPTION_TYPE.Faculty) {
                    presenter.setFacultyList(data.getParcelableArrayListExtra("param_selectable_list") ?: arrayListOf())
                    presenter.setSelectedFaculty(data.getParcelableExtra("param_selected_item"))

                    tv_select_faculty.text = presenter.getSelectedFaculty()?.name
                    tv_select_faculty.setTextColor(resources.getColor(R.color.color_DE000000))
                }
            } else if (resultCode == RESULT_CANCELED) {
                if (addOptionType == AppConstants.ADD_OPTION_TYPE.Subject) {
                    presenter.setSubjectList(data.getParcelableArrayListExtra("param_selectable_list") ?: arrayListOf())
                } else if (addOptionType == AppConstants.ADD_OPTION_TYPE.Faculty) {
                    presenter.setFacultyList(data.getParcelableArrayListExtra("param_selectable_list") ?: arrayListOf())
                }
            }
        }
    }

    override fun showTimePicker(day: DayV2, dayIndex: Int, timingIndex: Int, isStartTime: Boolean) {

        // The picker opens on the timing's current start or end value, split into hour and minute
        // by Day.
        val timing = day.timingList[timingIndex]
        val time = if (isStartTime) timing.dayStartTime else timing.dayEndTime

        val timePicker = TimePickerFragment()
        timePicker.setTime(Day.getHour(time), Day.getMinute(time), false)

        // The chosen values are each passed through StringUtils.padToTwoDigits and joined with a
        // fixed seconds part of 00, matching the string form isTimingValid compares and parses.
        timePicker.setOnTimeSetListener { hours, minutes ->
            var selectedTime = "${StringUtils.padToTwoDigits(hours.toString())}:${StringUtils.padToTwoDigits(minutes.toString())}:00"

            if (isStartTime) {
                // The timing object inside the adapter's list is changed in place, so only the row
                // at timingIndex needs redrawing.
                timing.dayStartTime = selectedTime
            } else {
                timing.dayEndTime = selectedTime
            }
            adapter?.updateTiming(day, timingIndex)
        }

        timePicker.show(supportFragmentManager, TimePickerFragment.TAG)
    }

    override fun onDestroy() {
        // Detached before super.onDestroy so the presenter stops calling this view as it is torn
        // down.
        presenter.onDetach()
        super.onDestroy()
    }

    /**
     * Presenter callbacks that this screen does not react to.
     */
    override fun onDataLoaded() {
    }

    override fun onDataEmpty() {
    }

    /**
     * Adds tutor_id only for a tutor and batch_id only when one was read; a null event name is
     * sent as an empty string, and any exception is logged instead of thrown.
     */
    fun trackEvent(eventName: String?) {
        try {
            val params = HashMap<String, Any?>()
            if (presenter.isTutor()){
                params["tutor_id"] = presenter.getTutor().id
            }
            if (batchId != -1) {
                params["batch_id"] = batchId
            }
            params["batch_name"] = batchName
            params["screen_name"] = "create_classes_screen"

            EventTracker.trackEvent(eventName.orEmpty(), params, this)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }
}
