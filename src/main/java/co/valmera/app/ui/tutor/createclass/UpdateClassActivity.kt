/*
 * Lets the user edit one existing class slot (subject, faculty, start and end time) and saves it
 * through an injected presenter, which holds the selections and the lists to choose from. onCreate
 * attaches the presenter, reads the batch and Timing extras from the intent, asks the presenter to
 * fetch batch data, then seeds the presenter and the labels from the Timing. The subject and
 * faculty rows open SelectActivity under one request code, and onActivityResult writes the
 * returned list and choice back into the presenter. The Done button validates the presenter's
 * state and calls updateClass; onUpdateSuccess logs an event, returns RESULT_OK and closes the
 * screen.
 */
package co.valmera.app.ui.tutor.createclass

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.MenuItem
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.data.model.days.Day
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity
import co.valmera.app.data.analytics.events.EventTracker
import co.valmera.app.ui.common.dialogs.timepicker.TimePickerFragment
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.StringUtils
import javax.inject.Inject

/**
 * Acts as the CreateClassView for the presenter. The presenter, not this activity, holds the
 * current subject, faculty and times, so every read of them goes through presenter getters.
 */
class UpdateClassActivity : BaseActivity(), CreateClassView {

    companion object

    /**
     * Injected in initPresenter, so it must not be touched before that call in onCreate.
     */
    @Inject
    lateinit var presenter: ClassPresenter<CreateClassView>

    private var daysAdapter: DaysAdapter?=null
    private lateinit var batchCode: String
    private val days = ArrayList<Day>()
    /**
     * -1 marks an id that was not passed. The onCreate guard rejects a missing batch or course id,
     * but the owner ids may stay -1.
     */
    private var courseId = -1
    private var batchId = -1
    private var batchOwnerId = -1
    private var batchOwnerUid = -1
    private var batchOwnerName= ""
    private lateinit var timing: Timing

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_class)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Runs before the intent check so the presenter is injected and attached even on the early
        // finish path, because onDestroy calls presenter.onDetach unconditionally.
        initPresenter()

        // Requires batch code, Timing, batch id and course id. Any one missing (an int defaulting
        // to -1) shows an error toast and closes the screen before the lateinit fields are read.
        if (intent == null || intent.getStringExtra("PARAM_BATCH_CODE") == null ||
            intent.getParcelableExtra<Parcelable>("PARAM_TIMING") == null || intent.getIntExtra("PARAM_BATCH_ID",-1)==-1 || intent.getIntExtra("PARAM_COURSE_ID",-1)==-1) {
            showToast(R.string.error_while_updating_batch)
           finish()
           return
        }

        intent?.run {
            batchCode = getStringExtra("PARAM_BATCH_CODE")!!
            batchId = getIntExtra("PARAM_BATCH_ID", -1)
            courseId = getIntExtra("PARAM_COURSE_ID", -1)
            timing = getParcelableExtra<Timing>("PARAM_TIMING")!!
            // Owner id, uid and name are not covered by the guard above, so the ints fall back to
            // -1 when absent.
            batchOwnerId = getIntExtra("PARAM_BATCH_OWNER_ID", -1)
            batchOwnerUid = getIntExtra("PARAM_BATCH_OWNER_UID", -1)
            batchOwnerName = getStringExtra("PARAM_BATCH_OWNER_NAME")!!
        }

        // The batch id is handed to the presenter before fetchBatchData, so the fetch runs with it
        // already set.
        presenter.setBatchId(batchId)
        presenter.fetchBatchData(batchCode,batchOwnerUid,batchOwnerName)

        setClickListeners()
        // Runs last so the presenter's selections and times come from the Timing that was just
        // read.
        populateViews()
    }


    override fun onDestroy() {
        presenter.onDetach()
        super.onDestroy()
    }

    private fun validateInputs(): Boolean {

        // Time range is checked first, so an invalid range is reported even when subject or
        // faculty is also missing.
        if(!isValidTimeRange(daysAdapter?.getDays())){
            showMessage(getString(R.string.batch_time_invalid))
            return false
        }

        if(presenter.getSelectedSubject()?.id?: -1 <=-1){
            showToast(R.string.select_subject)
            return false
        }

        if(presenter.getSelectedFaculty()?.id?: -1 <=-1){
            showToast(R.string.select_faculty)
            return false
        }
        return true
    }

    /**
     * Reads start and end from the presenter, not from the passed schedule. Equal times fail;
     * otherwise the range passes unless the parsed end is before the parsed start. For example,
     * start 10:00:00 with end 09:30:00 is rejected, and start 09:00:00 with end 10:00:00 passes.
     */
    private fun isValidTimeRange(schedule: ArrayList<Day>?): Boolean {

        return if (presenter.getStartTime() == presenter.getEndTime())
            false
        else
            !StringUtils.parseTime(presenter.getEndTime())!!
                .before(StringUtils.parseTime(presenter.getStartTime()))
    }

    /**
     * Sends the batch id and code when a batch id is set, otherwise only the course id. A tutor id
     * from the data manager is added for tutor users.
     */
    private fun getAnalyticsParams(): HashMap<String,Any>{
        val analyticsParams = HashMap<String,Any>()
        if(batchId!=-1) {
            analyticsParams["BatchId"] = batchId
            analyticsParams["BatchCode"] = batchCode
        }else{
            analyticsParams["CourseId"] = courseId
        }

        if(presenter.isTutor()){
            analyticsParams["tutorId"] = presenter.getDataManager().getTutorId()
        }
        return analyticsParams
    }

    override fun onUpdateSuccess() {
        // The event is logged only after the presenter reports a successful update, not when Done
        // is pressed.
        EventTracker.trackEvent("Timetable_edit class save click", getAnalyticsParams(), this@UpdateClassActivity)
        showToast(R.string.class_uploaded_successfully)
        // RESULT_OK with an empty intent tells the caller to refresh. No data is passed back.
        setResult(RESULT_OK,Intent())
        finish()
    }

    override fun showProgress() {}

    override fun hideProgress() {}

    override fun onError() {}

    override fun onRetry() {}


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initPresenter(){
        getActivityComponent().inject(this)
        presenter.onAttach(this)
    }

    /**
     * Copies the Timing's subject and faculty into presenter selections. A null name falls back to
     * the temp_in_caps string, while the id is kept as given. The labels are then filled from the
     * presenter, so they show exactly what validation will check.
     */
    private fun populateViews(){
        presenter.setSelectedSubject(NameId().apply {
            name = timing.subjectName?:getString(R.string.temp_in_caps)
            id = timing.subjectId
        })
        presenter.setSelectedFaculty(NameId().apply {
            name = timing.facultyName?:getString(R.string.temp_in_caps)
            id = timing.facultyId
        })
        presenter.setStartTime(timing.start)
        presenter.setEndTime(timing.end)

        findViewById<TextView>(R.id.tv_select_subject).text = presenter.getSelectedSubject()?.name
        findViewById<TextView>(R.id.tv_select_subject).setTextColor(resources.getColor(R.color.color_DE000000))

        findViewById<TextView>(R.id.tv_select_faculty).text = presenter.getSelectedFaculty()?.name
        findViewById<TextView>(R.id.tv_select_faculty).setTextColor(resources.getColor(R.color.color_DE000000))

        // The time labels keep their layout text when the Timing has an empty or null start or
        // end. The presenter still receives that value above.
        if(!TextUtils.isEmpty(timing.start)){
            findViewById<TextView>(R.id.tv_start_date).text = StringUtils.formatTime(presenter.getStartTime())
        }
        if(!TextUtils.isEmpty(timing.end)){
            findViewById<TextView>(R.id.tv_end_date).text = StringUtils.formatTime(presenter.getEndTime())
        }
    }

    fun onDoneClicked(){
        if(validateInputs()){
            // Sends the Timing's own id and batch id, not the intent's batchId field.
            presenter.updateClass(timing.id,timing.batchId)
        }
    }

    private fun showEndTimePicker() {
        hideKeyboard()
        val timePickerFragment = TimePickerFragment()
        // Opens the picker at the current end time. The third argument is passed as false for both
        // pickers.
        timePickerFragment.setTime(
            Day.getHour(presenter.getEndTime()),
            Day.getMinute(presenter.getEndTime()),
            false
        )
        timePickerFragment.setOnTimeSetListener { hour, minute ->
            val time = "${StringUtils.padToTwoDigits(hour.toString())}:${StringUtils.padToTwoDigits(minute.toString())}:00"
            presenter.setEndTime(time)
            findViewById<TextView>(R.id.tv_end_date).text = StringUtils.formatTime(time)
        }
        timePickerFragment.show(
            supportFragmentManager,
            TimePickerFragment.TAG
        )
    }

    private fun showStartTimePicker() {
        hideKeyboard()
        val timePickerFragment = TimePickerFragment()
        timePickerFragment.setTime(
            Day.getHour(presenter.getStartTime()),
            Day.getMinute(presenter.getStartTime()),
            false
        )
        // Mirrors the end picker but writes the start time. Neither picker checks the range; that
        // happens only in validateInputs when Done is pressed.
        timePickerFragment.setOnTimeSetListener { hour, minute ->
            val time = "${StringUtils.padToTwoDigits(hour.toString())}:${StringUtils.padToTwoDigits(minute.toString())}:00"
            presenter.setStartTime(time)
            findViewById<TextView>(R.id.tv_start_date).text = StringUtils.formatTime(time)
        }
        timePickerFragment.show(
            supportFragmentManager,
            TimePickerFragment.TAG
        )
    }

    private fun setClickListeners() {

        // The subject picker also receives the batch id under the "batchId" key and the course id,
        // which the faculty picker below does not send.
        findViewById<LinearLayout>(R.id.ll_select_subject).setOnClickListener {
            Intent(this, SelectActivity::class.java).apply {
                putParcelableArrayListExtra("param_selectable_list", presenter.getSubjectList())
                putExtra("param_selected_item", presenter.getSelectedSubject() as Parcelable?)
                putExtra("param_add_option_type", AppConstants.ADD_OPTION_TYPE.Subject)
                putExtra("param_add_option_id", batchId)
                putExtra("PARAM_ADD_SUBJECT_KEY", "batchId")
                putExtra("PARAM_COURSE_KEY", courseId)
                // Subject and faculty both use request code 1234. onActivityResult tells them
                // apart by the add-option-type extra returned in the result intent.
                startActivityForResult(this, 1234)
            }
        }

        findViewById<LinearLayout>(R.id.ll_select_faculty).setOnClickListener {
            Intent(this, SelectActivity::class.java).apply {
                putParcelableArrayListExtra("param_selectable_list", presenter.getFacultyList())
                putExtra("param_selected_item", presenter.getSelectedFaculty() as Parcelable?)
                putExtra("param_add_option_type", AppConstants.ADD_OPTION_TYPE.Faculty)
                putExtra("param_add_option_id", batchCode)
                startActivityForResult(this, 1234)
            }
        }

        findViewById<Button>(R.id.b_done).setOnClickListener { onDoneClicked() }

        findViewById<LinearLayout>(R.id.ll_start_date).setOnClickListener { showStartTimePicker() }
        findViewById<LinearLayout>(R.id.ll_end_date).setOnClickListener { showEndTimePicker() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == 1234){
            // The option type is read from the result intent, so SelectActivity must echo it back
            // for either branch to run.
            val addOptionType = data?.getSerializableExtra("param_add_option_type") as AppConstants.ADD_OPTION_TYPE
            when(resultCode){
                RESULT_OK -> {
                    if(addOptionType == AppConstants.ADD_OPTION_TYPE.Subject){
                        // A missing list in the result becomes an empty list rather than keeping
                        // the previous one.
                        presenter.setSubjectList(data.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList())
                        presenter.setSelectedSubject(data.getParcelableExtra("param_selected_item"))
                        findViewById<TextView>(R.id.tv_select_subject).text = presenter.getSelectedSubject()?.name
                        findViewById<TextView>(R.id.tv_select_subject).setTextColor(resources.getColor(R.color.color_DE000000))
                    }else if(addOptionType == AppConstants.ADD_OPTION_TYPE.Faculty){
                        presenter.setFacultyList(data.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList())
                        presenter.setSelectedFaculty(data.getParcelableExtra("param_selected_item"))
                        findViewById<TextView>(R.id.tv_select_faculty).text = presenter.getSelectedFaculty()?.name
                        findViewById<TextView>(R.id.tv_select_faculty).setTextColor(resources.getColor(R.color.color_DE000000))

                    }
                }
                // On cancel, the returned list is still stored but the selection and label are
                // left unchanged. A null intent or missing list leaves the presenter with an empty
                // list.
                RESULT_CANCELED -> {
                    if(addOptionType == AppConstants.ADD_OPTION_TYPE.Subject){
                        presenter.setSubjectList(data?.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList())
                    }else if(addOptionType == AppConstants.ADD_OPTION_TYPE.Faculty){
                        presenter.setFacultyList(data?.getParcelableArrayListExtra("param_selectable_list") ?: ArrayList())
                    }
                }
            }
        }
    }
}
