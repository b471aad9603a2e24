/*
 * Builds the screen for starting or scheduling a live class: title, go-live-now or scheduled time,
 * a duration, web-visibility toggles, an SMS option and, for multi-course classes, a set of
 * courses. onCreate reads the intent extras to pick one of three modes (a new class for an entity,
 * an update of a multi-course session, or an edit of an existing session). It then sets entityId,
 * liveType, sessionId and the mode flags before calling setupScreen, which injects the presenter
 * and wires every listener. The presenter answers through the LiveClassesView callbacks, which
 * either fill the form or finish and open the live screen. Fields such as scheduleFlag,
 * scheduleTime, selectedCalendar, isGoLiveEnabled and selectedCourses are shared between the
 * listeners and those callbacks.
 */
package co.valmera.app.ui.common.liveClasses

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.createSessionRM.CreateData
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingData
import co.valmera.app.data.model.liveClasses.CreateLiveSessionResponseModel
import co.valmera.app.data.model.liveClasses.CreditsExhaustedMessage
import co.valmera.app.data.model.liveClasses.LiveDataResponseModel
import co.valmera.app.data.model.liveClasses.LiveSessionResponse
import co.valmera.app.data.model.liveClasses.courseList.LiveCourseModel
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.liveClasses.courseList.CourseListLiveActivity
import co.valmera.app.ui.live.GoLiveActivity
import co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity

import com.google.android.material.snackbar.Snackbar

import co.valmera.app.data.analytics.BatchEventTracker
import co.valmera.app.data.analytics.events.EventTracker
import co.valmera.app.ui.common.live.LiveClassesPresenter
import co.valmera.app.ui.common.live.LiveClassesView
import co.valmera.app.ui.common.utils.CommonExtensions
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog2
import co.valmera.app.ui.common.utils.dialogs.DatePickerFragment
import co.valmera.app.ui.common.dialogs.timepicker.TimePickerFragment
import co.valmera.app.ui.common.utils.listeners.ConfirmListener
import co.valmera.app.ui.credits.warning.CreditsWarningBinder
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.DeeplinkHelper
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.ImageViewHelper
import co.valmera.app.utils.events.ClassesUpdatedEvent

import kotlinx.android.synthetic.main.activity_agora_live_classes.*

import java.util.Calendar
import java.util.Date
import java.util.HashMap

import javax.inject.Inject

/**
 * Implements LiveClassesView so the presenter can push loaded data and publish results back into
 * this screen's views and fields.
 */
class AgoraLiveClassesActivity : BaseActivity(), LiveClassesView {

    /**
     * Builds the intents this screen accepts; which extra keys each one fills decides the branch
     * that onCreate takes.
     */
    companion object IntentFactory {
        /**
         * For the MULTIPLE_COURSE type the id goes under PARAM_SESSION_ID together with
         * PARAM_TYPE, which matches onCreate's multi-course update branch; any other type goes
         * under PARAM_ENTITY_ID and hits the new-class branch. With the defaults (type "" and
         * entityId ""), both id extras are empty or absent, so onCreate only shows the error
         * toast.
         */
        fun createClassIntent(
            context: Context,
            type: String = "",
            entityId: String = "",
            isAgora: Int?,
            message: CreditsExhaustedMessage? = null
        ): Intent {
            return if (type == AppConstants.LiveClassType.MULTIPLE_COURSE.value.toString()) Intent(
                context,
                AgoraLiveClassesActivity::class.java
            )
                .putExtra("PARAM_SESSION_ID", entityId)
                .putExtra("PARAM_TYPE", type)
                .putExtra("PARAM_IS_AGORA", isAgora)
                .putExtra("PARAM_CREDIT_EXHAUST_MESSAGE", message)
            else Intent(context, AgoraLiveClassesActivity::class.java)
                .putExtra("PARAM_ENTITY_ID", entityId)
                .putExtra("PARAM_TYPE", type)
                .putExtra("PARAM_IS_AGORA", isAgora)
                .putExtra("PARAM_CREDIT_EXHAUST_MESSAGE", message)
        }

        /**
         * Carries a session id and no PARAM_TYPE, so onCreate treats it as a plain session edit; a
         * null or empty sessionId falls through to the error toast.
         */
        fun createSessionIntent(
            context: Context,
            sessionId: String?,
            isAgora: Int?,
            message: CreditsExhaustedMessage?
        ): Intent {
            return Intent(context, AgoraLiveClassesActivity::class.java)
                .putExtra("PARAM_SESSION_ID", sessionId)
                .putExtra("PARAM_IS_AGORA", isAgora)
                .putExtra("PARAM_CREDIT_EXHAUST_MESSAGE", message)
        }

        /**
         * Fills PARAM_ENTITY_ID and PARAM_TYPE for the new-class branch. It also passes a course
         * name, which labels the first course in multi-course mode, and a scheduled value: 0
         * switches scheduling on in setupScreen. whoCalledMe is forwarded to LiveSessionActivity
         * when the class starts.
         */
        fun createScheduleIntent(
            context: Context,
            type: String?,
            entityId: String?,
            isAgora: Int?,
            courseName: String?,
            isScheduled: Int?,
            whoCalledMe: String
        ): Intent {
            return Intent(context, AgoraLiveClassesActivity::class.java)
                .putExtra("PARAM_ENTITY_ID", entityId)
                .putExtra("PARAM_TYPE", type)
                .putExtra("PARAM_IS_AGORA", isAgora)
                .putExtra("PARAM_COURSE_NAME", courseName)
                .putExtra("PARAM_IS_SCHEDULED", isScheduled)
                .putExtra("PARAM_WHO_CALLED_ME", whoCalledMe)
        }
    }

    /**
     * Injected in attachPresenter, so any access before setupScreen runs throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var presenter: LiveClassesPresenter<LiveClassesView>
    /**
     * Assigned in setupScreen from PARAM_WHO_CALLED_ME (empty when absent) and passed on in
     * onSessionCreated.
     */
    private lateinit var whoCalledMe: String
    /**
     * Holds the chosen date and time; it is created in setupScreen and must exist before the
     * pickers open, because they dereference it with !!.
     */
    private var selectedCalendar: Calendar? = null
    /**
     * 1 means the class is scheduled and 0 means it starts now; the publish callbacks use it to
     * choose between finishing with a toast and opening the live screen.
     */
    private var scheduleFlag = 0
    /**
     * Gate checked first by the goLive click; the title watcher sets it, and so do the update-mode
     * loaders.
     */
    private var isGoLiveEnabled = false
    /**
     * Start time in epoch milliseconds; null only while the schedule switch is off and before
     * goLive copies the calendar into it.
     */
    private var scheduleTime: Long? = null
    /**
     * -1 marks that no type has been read yet; the value is compared against
     * AppConstants.LiveClassType.MULTIPLE_COURSE throughout.
     */
    private var liveType = -1
    private var entityId = -1
    private var sessionId = -1
    /**
     * True when an existing session is being edited; the live-data fetch then waits until the
     * session has loaded.
     */
    private var isSessionMode = false
    /**
     * Set only by the multi-course session branch; together with isSessionMode it selects the
     * update layout and update-mode loading.
     */
    private var isUpdateMode = false
    /**
     * The spinner position is used directly as an index into durationOptions, so the string array
     * live_class_time_slots and this list must keep the same order and length.
     */
    private var selectedDurationIndex = 0
    private var studentCount = 0
    /**
     * Sixteen values rising in steps of 900, so index i maps to 900 × (i + 1), for example index 2
     * → 2700. Loaders match expectedDuration against these values to restore the spinner.
     */
    private val durationOptions = arrayListOf<Long>(
        900, 1800, 2700, 3600, 4500, 5400, 6300, 7200, 8100,
        9000, 9900, 10800, 11700, 12600, 13500, 14400
    )

    /**
     * Courses sent with a multi-course class; it is passed to and replaced from
     * CourseListLiveActivity, and only entries with selected == 1 are sent.
     */
    private val selectedCourses = ArrayList<LiveCourseModel>()

    /**
     * Runs before the date picker opens so the title field gives up focus and the keyboard is
     * hidden.
     */
    private fun clearTitleFocus() {
        // Clear focus from title
        et_title.clearFocus()
        hideKeyboard()
    }

    /**
     * RESULT_OK is set only in update mode. The ClassesUpdatedEvent on the application event bus
     * lets other screens refresh before this one closes.
     */
    override fun onLiveClassDeleted() {
        if (isUpdateMode) setResult(RESULT_OK)
        showToast(getString(R.string.live_class_is_deleted))
        (application as ValmeraApplication).getEventBus().send(ClassesUpdatedEvent())
        finish()
    }

    /**
     * Fills the form from a loaded session. In update mode it restores students, schedule and
     * courses and enables the button; otherwise it restores the schedule, toggles and duration,
     * then fetches live data for the session's entity.
     */
    override fun onExistingSessionLoaded(existingData: ExistingData) {
        et_title.setText(existingData.title)

        // Update mode is always scheduled, so scheduleFlag is forced to 1 and the time goes to the
        // update label rather than tvTimeDisplay.
        if (isSessionMode && isUpdateMode) {
            studentCount = existingData.expectedStudents
            updateStudentCount()
            scheduleFlag = 1
            scheduleTime = existingData.scheduleTime
            val time = Calendar.getInstance().time
            // A null scheduleTime becomes 0L, so the label and calendar then show the epoch start.
            time.time = scheduleTime ?: 0L

            selectedCalendar?.time = time
            tv_update_schedule_time.text = DateUtils2.formatTime(time.time)
            liveType = existingData.type
            // Each restored course is marked selected so selectedCourseIds sends it with the
            // update.
            existingData.courses?.forEach {
                val selectedCourse = LiveCourseModel()
                selectedCourse.name = it.name
                selectedCourse.courseId = it.id
                selectedCourse.subscribers = it.subscribers
                selectedCourse.selected = 1
                selectedCourses.add(selectedCourse)
            }
            // Recomputes studentCount as the sum of course subscribers, replacing the
            // expectedStudents value set above.
            updateCourseSummary(selectedCourses, false)
            goLive.text = getString(R.string.update_schedule)
            goLive.background =
                ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)
            switchToggleView.isChecked = existingData.isWeb == 1
            switchToggleView_web.isChecked = existingData.showVideoOnWeb == 1
            // Comes after setText, so the title watcher's reset cannot leave the button disabled
            // in update mode.
            isGoLiveEnabled = true
        } else {
            // Checking the switch fires its listener, which sets scheduleTime to now; the stored
            // time is assigned after that so it wins.
            switchToggleSchedule.isChecked = existingData.isSchedule == 1
            if (switchToggleSchedule.isChecked) {
                scheduleTime = existingData.scheduleTime
                val time = Calendar.getInstance().time
                time.time = scheduleTime ?: 0L

                selectedCalendar?.time = time
                tvTimeDisplay.text = DateUtils2.formatTime(time.time)
            }
            switchToggleView.isChecked = existingData.isWeb == 1
            switchToggleView_web.isChecked = existingData.showVideoOnWeb == 1
            entityId = existingData.entityId
            liveType = existingData.type
            // Example: an expectedDuration of 2700 selects index 2. With no match, the spinner
            // keeps its current position.
            durationOptions.forEachIndexed { index, item ->
                if (item == existingData.expectedDuration) {
                    spinnerLiveStreaming.setSelection(index)
                }
            }
            // In session mode setupScreen skips this fetch, so it happens here once entityId and
            // liveType are known from the session.
            presenter.fetchLiveData(entityId, liveType)
        }
    }


    /**
     * Shows the names of the first three courses but sums subscribers over all of them. Example:
     * five courses with subscribers 10, 20, null, 5 and 5 give "A, B, C", studentCount 40 and "+2"
     * plus the space_more text, with the add icon hidden. The toast reports size − 1 added
     * courses.
     */
    private fun updateCourseSummary(courseList: ArrayList<LiveCourseModel>, isShowToast: Boolean) {
        val courseStr = StringBuilder()
        var totalStudentsLength = 0

        for (itr in 0 until courseList.size) {
            if (itr == 0) courseStr.append(courseList[itr].name)
            else if (itr < 3) courseStr.append(", ${courseList[itr].name}")
            courseList[itr].subscribers?.let {
                totalStudentsLength += it
            }
        }
        studentCount = totalStudentsLength
        updateStudentCount()

        // trim removes nothing in practice but keeps an empty list as an empty label.
        tv_selected_course.text = courseStr.toString().trim()
        if (courseList.size > 3) tv_add_more_course.text =
            "+${courseList.size - 3}${getString(R.string.space_more)}"
        else tv_add_more_course.text = getString(R.string.add_more_courses)
        iv_add_more_course.visibility = CommonExtensions.getVisibility(courseList.size <= 3)
        if (courseList.size > 1 && isShowToast) Toast.makeText(
            this@AgoraLiveClassesActivity,
            getString(R.string.more_course_added, courseList.size - 1),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Multi-course classes have no duration row or credit panel; they show the course picker and
     * the student count instead. This matches goLive sending a null duration for them.
     */
    private fun showMultipleCourseLayout() {
        ll_select_course.visibility = VISIBLE
        select_courses_text.visibility = VISIBLE

        totalStudentsText.visibility = GONE
        iv_student_asterik.visibility = GONE
        liveStreamingText.visibility = GONE
        llLiveStreaming.visibility = GONE
        llLiveClasses.visibility = GONE
        ll_no_of_student.visibility = VISIBLE
        tv_no_of_student.text =
            String.format(getString(R.string.go_live_with_n_students), studentCount.toString())
    }

    /**
     * The title comes from the first source available: the server title, then PARAM_BATCH_NAME
     * followed by the current date and time, and otherwise the field is left alone with the clear
     * button hidden. setText also runs the title watcher, so a prefilled title enables the button.
     */
    private fun setPrefilledTitle(prefilledTitle: String?) {
        when {
            prefilledTitle != null -> {
                tvClearTitle.visibility = VISIBLE
                et_title.setText(prefilledTitle)
            }
            intent.hasExtra("PARAM_BATCH_NAME") -> {
                tvClearTitle.visibility = VISIBLE
                et_title.setText(
                    String.format(
                        "%s %s",
                        intent.getStringExtra("PARAM_BATCH_NAME"),
                        String.format(
                            getString(R.string.comma_separated_full_date_time),
                            DateUtils2.formatDate(Date().time, DateUtils2.DATE_FORMAT_A),
                            DateUtils2.formatDate(Date().time, DateUtils2.DATE_FORMAT_B)
                        )
                    )
                )
            }
            else -> tvClearTitle.visibility = INVISIBLE
        }
    }

    /**
     * Writes studentCount into the go_live_with_n_students text; call it after every change to
     * studentCount.
     */
    private fun updateStudentCount() {
        tv_no_of_student.text =
            String.format(getString(R.string.go_live_with_n_students), studentCount.toString())
    }

    /**
     * Injection must come before attachView, and both must come before any presenter call.
     */
    private fun attachPresenter() {
        getActivityComponent().inject(this)
        presenter.attachView(this)
    }

    /**
     * Both the toolbar arrow and the home item go through onBackPressed, so leaving always asks
     * for confirmation.
     */
    private fun setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = getString(R.string.go_live)
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * Called once from each valid onCreate branch, after the mode fields are set, because the
     * fetches below read entityId, liveType and sessionId.
     */
    private fun setupScreen() {
        attachPresenter()

        // The SMS checkbox starts from the user's smsEnabled setting.
        cb_send_sms.isChecked = CommonExtensions.toBoolean(presenter.getUser().smsEnabled)

        // Session modes skip this fetch; it runs from the session loaders once the entity is
        // known.
        if (!isSessionMode) {
            presenter.fetchLiveData(entityId, liveType)
        }
        // -1 is sent when PARAM_IS_AGORA is absent.
        presenter.setAgoraMode(intent.getIntExtra("PARAM_IS_AGORA", -1))
        whoCalledMe = intent.getStringExtra("PARAM_WHO_CALLED_ME") ?: ""

        // The calendar starts at now, so an untouched picker schedules for the current minute.
        selectedCalendar = Calendar.getInstance()
        setupToolbar()

        val adapter = ArrayAdapter(
            this,
            R.layout.support_simple_spinner_dropdown_item,
            resources.getStringArray(R.array.live_class_time_slots)
        )
        // The dropdown uses the platform layout, while the closed spinner uses the support layout
        // given above.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerLiveStreaming.adapter = adapter
        spinnerLiveStreaming.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Only the index is kept; goLive maps it to durationOptions.
                selectedDurationIndex = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // No action needed
            }
        }
        // The button starts grey and disabled until the title watcher or an update-mode load
        // enables it.
        isGoLiveEnabled = false
        goLive.setBackgroundColor(ContextCompat.getColor(this, R.color.grayE5))
        et_title.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // The clear button shows only while the title has at least one character.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                tvClearTitle?.visibility =
                    CommonExtensions.getVisibility(CommonExtensions.isGreaterThan(s?.length, 0))
            }

            // Each edit first disables the button and then enables it again only if the title is
            // non-empty, so clearing the title disables Go Live.
            override fun afterTextChanged(s: Editable?) {
                goLive.setBackgroundColor(ContextCompat.getColor(this@AgoraLiveClassesActivity, R.color.grayE5))
                isGoLiveEnabled = false
                // Checks that the Editable belongs to et_title before judging it.
                if (s == et_title.editableText) {
                    val isTitleValid = s.toString().isNotEmpty()
                    if (isTitleValid) {
                        goLive.background = ContextCompat.getDrawable(this@AgoraLiveClassesActivity, R.drawable.bg_button_click_color_primary)
                        isGoLiveEnabled = true
                    } else if (liveType == AppConstants.LiveClassType.MULTIPLE_COURSE.value && s.toString().isNotEmpty()) {
                        goLive.background = ContextCompat.getDrawable(this@AgoraLiveClassesActivity, R.drawable.bg_button_click_color_primary)
                        isGoLiveEnabled = true
                    }
                }
            }
        })
        tvClearTitle.setOnClickListener {
            // Emptying the field goes through the watcher, which disables the button again.
            et_title.setText("")
        }

        llTimeSelector.setOnClickListener {
            onSelectDateTimeClicked()
        }
        // Shows the current time until the user picks another one.
        tvTimeDisplay.text = DateUtils2.formatTime(Calendar.getInstance().time.time)
        // Turning scheduling on sets scheduleTime to now as a placeholder, which goLive replaces
        // with the calendar; turning it off clears both the flag and the time.
        switchToggleSchedule.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                scheduleFlag = 1
                scheduleTime = Calendar.getInstance().timeInMillis
                llScheduleLater.visibility = View.VISIBLE
                goLive.text = getString(R.string.schedule)
            } else {
                scheduleFlag = 0
                scheduleTime = null
                llScheduleLater.visibility = View.GONE
                goLive.text = getString(R.string.go_live_now)
            }
        }

        // Order matters here: the gate check, then the start time, then the past-time check, then
        // analytics, and only then the publish.
        goLive.setOnClickListener {
            if (!isGoLiveEnabled) {
                return@setOnClickListener
            }
            val showVideoOnWeb = switchToggleView.isChecked
            // The publish flag comes from switchToggleView, while the web-video flag is read
            // separately from switchToggleView_web at publish time.
            val isPublish = if (showVideoOnWeb) 1 else 0

            selectedCalendar?.let {
                // scheduleTime is taken from the calendar even when scheduling is off, so
                // go-live-now also sends a time.
                scheduleTime = it.timeInMillis
                // Example: scheduling on, a picked time of 10:00 and a current time of 10:05 shows
                // the error and publishes nothing. With scheduling off, a past time is accepted.
                if (it.time.before(Calendar.getInstance().time) && scheduleFlag == 1) {
                    showErrorMessage(
                        getString(R.string.class_time_should_be_after_current_time),
                        true)
                    return@setOnClickListener
                }
            }

            // Analytics failures are logged and never stop the publish.
            if (presenter.isTutor()) {
                try {
                    val attributes = HashMap<String, Any>().apply {
                        put("batch_id", entityId)
                        put("isscheduled", scheduleFlag)
                        put("tutor_id", presenter.getUser().id)
                    }
                    EventTracker.AnalyticsTracker.track(
                        "batch_details_go_live_now",
                        attributes,
                        this@AgoraLiveClassesActivity
                    )
                } catch (e: Exception) {
                    ErrorLogger.logError(e)
                }
            }

            // Course ids are sent only for multi-course classes; other types send null.
            val courseId: IntArray? =
                if (liveType == AppConstants.LiveClassType.MULTIPLE_COURSE.value) selectedCourseIds() else null
            // The duration row is not shown for multi-course classes, so they send no duration.
            val duration: Long? =
                if (liveType == AppConstants.LiveClassType.MULTIPLE_COURSE.value) null else durationOptions[selectedDurationIndex]

            // A new class is published straight away with -1 as the session id. An edit first asks
            // for confirmation and then passes the real sessionId.
            if (!isSessionMode) {
                presenter.publishSession(
                    courseId, entityId, liveType, et_title.text.toString(),
                    scheduleTime, scheduleFlag, isPublish, isSessionMode, -1,
                    cb_send_sms.isChecked, switchToggleView_web.isChecked, duration
                )
            } else {
                val title = getString(R.string.reschedule_confirmation)
                val msg = getString(R.string.reschedule_confirmation_msg)
                val posBtnLabel = getString(R.string.yes_reschedule)

                // The reply arrives in onSessionCreated or onLiveSessionCreated; dismissing the
                // dialog leaves the form unchanged.
                ConfirmDialog2(
                    this, 3, R.drawable.ic_publish_dialog, title, msg, posBtnLabel,
                    object :
                            ConfirmDialog2.ConfirmDialogListener {
                        override fun onPositiveClick(from: Int) {
                            presenter.publishSession(
                                courseId, entityId, liveType, et_title.text.toString(),
                                scheduleTime, scheduleFlag, isPublish, isSessionMode, sessionId,
                                cb_send_sms.isChecked, switchToggleView_web.isChecked, duration
                            )
                        }

                        override fun onNegativeClick(from: Int) {}
                    }).show()
            }
        }

        //fetch existing session
        if (isSessionMode) {
            // The session is fetched after every listener is wired, so the loader's setChecked
            // calls reach them.
            presenter.fetchExistingSession(sessionId)
        }

        // Only an explicit 0 turns scheduling on, and that also fires the switch listener, setting
        // scheduleFlag to 1. A missing extra or any other value leaves scheduling off.
        if (intent.hasExtra("PARAM_IS_SCHEDULED")) {
            if (intent.getIntExtra("PARAM_IS_SCHEDULED", 1) == 0) {
                switchToggleSchedule.isChecked = true
            }
        }
    }

    /**
     * Fills the credit panel, title, progress, student count and promo banner from the live-data
     * response; it runs again after a successful recharge.
     */
    override fun onLiveDataLoaded(liveDataResponse: LiveDataResponseModel) {
        totalCredits.text = liveDataResponse.data?.durationAlloted
        timeLeft.text = liveDataResponse.data?.durationLeft
        setPrefilledTitle(liveDataResponse.data?.prefilledTitle)

        // Example: "72.9" becomes 72; 150 or a value that cannot be parsed becomes 0, so the
        // progress bar stays within 0–100.
        val validPercentage = liveDataResponse.data?.percentage?.toString()?.toDoubleOrNull()?.toInt()?.let {
            if (it in 0..100) it else 0
        } ?: 0
        liveProgress.setProgress(validPercentage, true)

        // The recharge prompt here is shown only for multi-course classes with a non-empty
        // message.
        if(liveType==AppConstants.LiveClassType.MULTIPLE_COURSE.value && liveDataResponse.data?.rechargeMessage?.isNotEmpty() == true) {
            showRechargeSnackbar(liveDataResponse.data!!.rechargeMessage)
        }
        // maxStudents overrides studentCount; a later course selection recomputes it from
        // subscribers.
        liveDataResponse.data?.maxStudents?.let {
            studentCount = it.toInt()
            updateStudentCount()
        }
        liveDataResponse.data?.liveCardPromo?.let { promo ->
            card_trial_banner.visibility = View.VISIBLE
            // "#FFF9ED" is the fallback background when the promo colour is unusable.
            ImageViewHelper.setBackgroundFromHex(ll_trial_banner, promo.bgColor, "#FFF9ED")
            tv_trial_text.text = promo.text
            ImageViewHelper.loadIcon(
                iv_trial_icon,
                promo.icon,
                ContextCompat.getDrawable(this, R.drawable.ic_no_connection)
            )
            // A tap on the banner opens its deeplink.
            card_trial_banner.setOnClickListener {
                promo.deeplink?.let {
                    DeeplinkHelper.DeeplinkRouter.route(this, it, presenter.getEntityInfo().type)
                }
            }
        }
        // The credits warning is bound again on each load from the message passed in the launch
        // intent.
        intent.getParcelableExtra<CreditsExhaustedMessage>("PARAM_CREDIT_EXHAUST_MESSAGE")?.let {
            CreditsWarningBinder.bind(tvCreditsWarning, it, this)
        }
    }

    /**
     * Second step after the date picker: it starts from the calendar's hour and minute and writes
     * the picked time back into it.
     */
    private fun showTimePicker() {
        val timePickerFragment = TimePickerFragment()
        timePickerFragment.setTime(
            selectedCalendar!!.get(Calendar.HOUR_OF_DAY),
            selectedCalendar!!.get(Calendar.MINUTE),
            false
        )
        timePickerFragment.setOnTimeSetListener { hourOfDay, minute ->
            selectedCalendar?.set(Calendar.HOUR_OF_DAY, hourOfDay)
            selectedCalendar?.set(Calendar.MINUTE, minute)

            selectedCalendar?.time?.time?.let {
                // Update mode shows the time on the update-schedule label; the other modes use
                // tvTimeDisplay.
                if (isUpdateMode) tv_update_schedule_time?.text = DateUtils2.formatTime(it)
                else tvTimeDisplay?.text = DateUtils2.formatTime(it)
            }
            // Here a past time only triggers a warning; the calendar keeps it, and the goLive
            // click refuses it only when scheduling is on.
            if (selectedCalendar?.time?.before(Calendar.getInstance().time) == true) {
                showErrorMessage(
                    getString(R.string.class_time_should_be_after_current_time),
                    true
                )
            }
        }
        timePickerFragment.show(supportFragmentManager, TimePickerFragment.TAG)
    }

    /**
     * Reply to a publish of the first kind. A null or non-zero isLiveClassEliglible counts as
     * eligible; a scheduled class then toasts, notifies the bus and finishes, and an immediate
     * class opens LiveSessionActivity and finishes.
     */
    override fun onSessionCreated(createSessionResponseModel: CreateData) {
        val createSessionData = createSessionResponseModel.session

        if (createSessionData.isLiveClassEliglible == null || createSessionData.isLiveClassEliglible != 0) {
            if (scheduleFlag == 1) {
                showToast(getString(R.string.live_class_is_scheduled))
                (application as ValmeraApplication).getEventBus().send(ClassesUpdatedEvent())
                finish()
            } else {
                val isTutor = presenter.getEntityInfo().type == AppConstants.UserType.TUTOR.value
                startActivity(
                    LiveSessionActivity.createIntent(
                        this, isTutor,
                        createSessionResponseModel.session.liveSessionId.toString(),
                        false, "0", whoCalledMe, null, presenter.getDefaultSessionType()
                    )
                )
                finish()
            }
        } else {
            // A class that is not eligible offers a recharge action when showRechargeButton is 1;
            // otherwise it shows only the message.
            if (createSessionData.showRechargeButton == 1) {
                showRechargeSnackbar(createSessionResponseModel.message)
            } else
                showMessage(createSessionResponseModel.message)
        }
    }

    /**
     * Toggles the advanced section and flips the arrow icon to match its new state.
     */
    fun toggleAdvancedOptions() {
        ll_advance_inner_layout.visibility =
            if (ll_advance_inner_layout.visibility == View.GONE) View.VISIBLE else View.GONE
        if (ll_advance_inner_layout.visibility == View.GONE)
            iv_drop_down.setImageResource(R.drawable.ic_keyboard_arrow_down_24dp)
        else
            iv_drop_down.setImageResource(R.drawable.ic_arrow_up)
    }

    /**
     * LENGTH_INDEFINITE keeps the prompt until the user acts on it or another snackbar replaces
     * it; the action opens the recharge screen.
     */
    private fun showRechargeSnackbar(creditsExhaustMessage: String) {
        Snackbar.make(
            llLayout, creditsExhaustMessage,
            Snackbar.LENGTH_INDEFINITE
        ).apply {
            setTextColor(ContextCompat.getColor(this@AgoraLiveClassesActivity, R.color.black))
            setBackgroundTint(
                ContextCompat.getColor(
                    this@AgoraLiveClassesActivity,
                    R.color.color_CEE7F5
                )
            )
            setActionTextColor(
                ContextCompat.getColor(
                    this@AgoraLiveClassesActivity,
                    R.color.colorPrimary
                )
            )
            setAction(getString(R.string.recharge_now)) {
                showRecharge()
            }
        }.show()
    }

    private fun showRecharge() {
        // Request code 9098 is what onActivityResult matches to refresh credits after a recharge.
        startActivityForResult(
            Intent(this, SmsRechargeActivity::class.java).putExtra("live", true),
            9098
        )
    }

    /**
     * A successful recharge (9098) reloads live data. A course-list result (101) replaces
     * selectedCourses and redraws the summary with the added-courses toast; a missing list leaves
     * the selection unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 9098 && resultCode == Activity.RESULT_OK) {
            presenter.fetchLiveData(entityId, liveType)
        } else if (requestCode == 101 && resultCode == Activity.RESULT_OK && data != null) {
            data.getParcelableArrayListExtra<LiveCourseModel>("PARAM_COURSE_LIST")?.let { list ->
                selectedCourses.clear()
                selectedCourses.addAll(list)
                updateCourseSummary(list, true)
            }
        }
    }

    /**
     * Back always asks first; only a confirm logs the event and finishes.
     */
    override fun onBackPressed() {
        val dialog = ConfirmDialog.newInstance(
            getString(R.string.cancel),
            getString(R.string.exit),
            getString(R.string.are_you_sure_want_to_exit_msg), null
        )
        dialog.setListener(object : ConfirmListener {
            override fun onConfirm() {
                try {
                    BatchEventTracker.Tracker.track(
                        hashMapOf<String, Any>(Pair("ACTION", "Live class back button click")),
                        this@AgoraLiveClassesActivity
                    )
                } catch (e: Exception) {
                    ErrorLogger.logError(e)
                }

                finish()
                dialog.dismiss()
            }

            override fun onCancel() {
                dialog.dismiss()
            }
        })
        dialog.show(supportFragmentManager, getString(R.string.exit))
    }

    /**
     * The branch order matters: entity plus type means a new class; a session id with the
     * multi-course type means an update; a session id alone means an edit; anything else shows an
     * error and sets nothing up. The ids must be decimal integer strings, because toInt throws on
     * anything else.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agora_live_classes)

        when {
            !TextUtils.isEmpty(intent.getStringExtra("PARAM_ENTITY_ID")) && !TextUtils.isEmpty(
                intent.getStringExtra(
                    "PARAM_TYPE"
                )
            ) -> {
                entityId = intent.getStringExtra("PARAM_ENTITY_ID")?.toInt()!!
                liveType = intent.getStringExtra("PARAM_TYPE")?.toInt()!!
                isSessionMode = false

                setupScreen()

                // For multi-course classes, the launching entity is seeded as the first selected
                // course so that selectedCourseIds is never empty.
                if (liveType == AppConstants.LiveClassType.MULTIPLE_COURSE.value) {
                    findViewById<TextView>(R.id.tv_selected_course).text = intent.getStringExtra(
                        "PARAM_COURSE_NAME"
                    )
                    if (selectedCourses.isEmpty()) {
                        selectedCourses.add(LiveCourseModel().apply {
                            courseId = entityId
                            name = intent.getStringExtra("PARAM_COURSE_NAME")
                            selected = 1
                            subscribers = studentCount
                        })
                    }

                    showMultipleCourseLayout()
                }

                // Analytics runs after setupScreen, because isTutor needs the injected presenter.
                if (presenter.isTutor()) {
                    try {
                        val attributes = HashMap<String, Any>().apply {
                            put("ACTION", "Batch tab go live click")
                            put("batchId", entityId)
                        }
                        BatchEventTracker.Tracker.track(attributes, this)
                    } catch (e: Exception) {
                        ErrorLogger.logError(e)
                    }
                }
            }
            !TextUtils.isEmpty(intent.getStringExtra("PARAM_SESSION_ID")) && (intent.hasExtra(
                "PARAM_TYPE"
            ) && intent.getStringExtra("PARAM_TYPE") == AppConstants.LiveClassType.MULTIPLE_COURSE.value.toString()) -> {
                sessionId = intent.getStringExtra("PARAM_SESSION_ID")?.toInt()!!
                // The entity id is read as an Int extra and defaults to -1 when absent.
                entityId = intent.getIntExtra("PARAM_ENTITY_ID", -1)
                isSessionMode = true
                isUpdateMode = true

                setupScreen()

                showMultipleCourseLayout()

                ll_delete_course_live.visibility = VISIBLE
                ll_update_schedule.visibility = VISIBLE
                tv_update_schedule.visibility = VISIBLE
                // The schedule switch is hidden because an update is always scheduled; the time is
                // changed through ll_update_schedule instead.
                llToggleScheduleLater.visibility = GONE

                ll_delete_course_live.setOnClickListener {
                    showDeleteConfirmation()
                }

                ll_update_schedule.setOnClickListener {
                    onSelectDateTimeClicked()
                }
            }
            // A plain session edit leaves isUpdateMode false, so the menu offers a delete action
            // and the loader fetches live data.
            !TextUtils.isEmpty(intent.getStringExtra("PARAM_SESSION_ID")) -> {
                sessionId = intent.getStringExtra("PARAM_SESSION_ID")?.toInt()!!
                isSessionMode = true
                setupScreen()
            }
            else -> showToast(getString(R.string.error_loading))
        }
        // Sends the current selection so the course list can show it; the result returns under
        // request code 101.
        ll_add_more_course.setOnClickListener {
            val intent = Intent(this, CourseListLiveActivity::class.java)
            intent.putExtra("PARAM_ENTITY_ID", entityId)
            intent.putParcelableArrayListExtra("PARAM_COURSE_LIST", selectedCourses)
            startActivityForResult(intent, 101)
        }
        ll_drop_down.setOnClickListener {
            toggleAdvancedOptions()
        }
    }

    /**
     * The delete option appears only in a plain session edit; update mode has its own delete row.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        if (isSessionMode && !isUpdateMode) {
            menuInflater.inflate(R.menu.menu_single_option, menu)
            menu?.findItem(R.id.option_1)?.setIcon(R.drawable.ic_chat_delete_new_white)
        }
        return true
    }

    /**
     * Home goes through the exit confirmation; option_1 opens the delete confirmation.
     */
    override fun onOptionsItemSelected(item: MenuItem) =
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.option_1 -> {
                showDeleteConfirmation()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    /**
     * Picks the date first and then opens the time picker; dates before today cannot be chosen.
     */
    fun onSelectDateTimeClicked() {
        clearTitleFocus()
        val dateDialog = DatePickerFragment()
        dateDialog.setDate(
            selectedCalendar!!.get(Calendar.YEAR),
            selectedCalendar!!.get(Calendar.MONTH),
            selectedCalendar!!.get(Calendar.DAY_OF_MONTH)
        )
        dateDialog.setMinDate(Calendar.getInstance().timeInMillis)
        dateDialog.setOnDateSetListener { year, month, dayOfMonth ->
            selectedCalendar?.set(Calendar.YEAR, year)
            selectedCalendar?.set(Calendar.MONTH, month)
            selectedCalendar?.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            showTimePicker()
        }
        dateDialog.show(supportFragmentManager, DatePickerFragment.TAG)
    }

    /**
     * Confirming calls deleteSession with sessionId, and the presenter answers through
     * onLiveClassDeleted.
     */
    private fun showDeleteConfirmation() {
        val title = getString(R.string.remove_confirmation)
        val msg = getString(R.string.cancel_this_live_session_msg)
        val posBtnLabel = getString(R.string.yes_remove)
        ConfirmDialog2(
            this, 3, R.drawable.ic_delete_dialog, title, msg, posBtnLabel,
            object :
                    ConfirmDialog2.ConfirmDialogListener {
                override fun onPositiveClick(from: Int) {
                    presenter.deleteSession(sessionId)
                }

                override fun onNegativeClick(from: Int) {}
            }).show()
    }

    /**
     * Reply to a publish of the second kind. Only an explicit isLiveClassEliglible of 0 blocks it,
     * so a null data block counts as eligible. An immediate class passes the response's connection
     * and display fields to GoLiveActivity and finishes.
     */
    override fun onLiveSessionCreated(response: CreateLiveSessionResponseModel) {
        if (response.data?.isLiveClassEliglible == 0) {
            if (response.data?.showRechargeButton == 1) {
                showRechargeSnackbar(response.message)
            } else
                showMessage(response.message)
        } else {
            if (scheduleFlag == 1) {
                showToast(getString(R.string.live_class_is_scheduled))
                (application as ValmeraApplication).getEventBus().send(ClassesUpdatedEvent())
                finish()
            } else {
                startActivity(Intent(this, GoLiveActivity::class.java).apply {
                    putExtra("EXTRA_USER_ID", response.data?.uid)
                    putExtra("EXTRA_CHANNEL_NAME", response.data?.channelName)
                    putExtra("EXTRA_APP_ID", response.data?.appId)
                    putExtra("EXTRA_RTC_TOKEN", response.data?.agoraId)
                    putExtra("EXTRA_RTM_TOKEN", response.data?.chatId)
                    putExtra("EXTRA_LIVE_SESSION_ID", response.data?.liveSessionId)
                    putExtra("EXTRA_TITLE", response.data?.title)
                    putExtra("EXTRA_NAME", response.data?.tutorName)
                    putExtra("EXTRA_DURATION", response.data?.expectedDuration)
                    putExtra("EXTRA_IS_TUTOR", presenter.isTutor())
                    putExtra("EXTRA_ENTITY_TYPE", response.data?.entityType)
                    putExtra("EXTRA_ENTITY_ID", response.data?.entityId)
                    putExtra("EXTRA_BATCH_CODE", response.data?.batchCode)
                    putExtra("EXTRA_IS_LIVE_PRO", response.data?.showVideo)
                    putExtra("EXTRA_SHOW_ASPECT_RATIO", response.data?.showAspectRatio)
                    putExtra("EXTRA_SHOW_FACE_DETECTION", response.data?.showFaceDetection)
                    putExtra("EXTRA_ORIENTATION_MODE", response.data?.orientationMode)
                    putExtra("EXTRA_LOW_QUALITY", response.data?.lowQuality)

                    putExtra("EXTRA_CAMERA_PROFILE_MOBILE", response.data?.cameraProfileMobile)
                })
                finish()
            }
        }
    }
    /**
     * Collects ids only from courses with selected == 1 and a non-null courseId. Example: ids 4
     * (selected), null (selected) and 9 (not selected) give [4].
     */
    private fun selectedCourseIds(): IntArray {
        val list = ArrayList<Int>()
        selectedCourses.forEach { course ->
            if (course.selected == 1) {
                course.courseId?.let {
                    list.add(it)
                }
            }
        }
        return list.toIntArray()
    }
    /**
     * Handles a LiveSessionResponse the same way onExistingSessionLoaded handles ExistingData,
     * with nullable fields defaulted: 0 for expectedStudents and -1 for type and entityId.
     */
    override fun onLiveSessionLoaded(existingData: LiveSessionResponse) {
        et_title.setText(existingData.title)

        if (isSessionMode && isUpdateMode) {
            studentCount = existingData.expectedStudents ?: 0
            updateStudentCount()
            scheduleFlag = 1
            scheduleTime = existingData.scheduleTime
            val time = Calendar.getInstance().time
            time.time = scheduleTime ?: 0L

            selectedCalendar?.time = time
            tv_update_schedule_time.text = DateUtils2.formatTime(time.time)
            liveType = existingData.type ?: -1
            existingData.courses?.forEach {
                val selectedCourse = LiveCourseModel()
                selectedCourse.name = it.name
                selectedCourse.courseId = it.id
                selectedCourse.subscribers = it.subscribers
                selectedCourse.selected = 1
                selectedCourses.add(selectedCourse)
            }
            updateCourseSummary(selectedCourses, false)
            goLive.text = getString(R.string.update_schedule)
            goLive.background =
                ContextCompat.getDrawable(this, R.drawable.bg_button_click_color_primary)
            switchToggleView.isChecked = existingData.isWeb == 1
            switchToggleView_web.isChecked = existingData.showVideoOnWeb == 1
            isGoLiveEnabled = true
        } else {
            switchToggleSchedule.isChecked = existingData.isSchedule == 1
            if (switchToggleSchedule.isChecked) {
                scheduleTime = existingData.scheduleTime
                val time = Calendar.getInstance().time
                time.time = scheduleTime ?: 0L

                selectedCalendar?.time = time
                tvTimeDisplay.text = DateUtils2.formatTime(time.time)
            }
            switchToggleView.isChecked = existingData.isWeb == 1
            switchToggleView_web.isChecked = existingData.showVideoOnWeb == 1
            entityId = existingData.entityId ?: -1
            // A -1 here gives fetchLiveData the same "not set" values that the fields start with.
            liveType = existingData.type ?: -1
            durationOptions.forEachIndexed { index, item ->
                if (item == existingData.expectedDuration) {
                    spinnerLiveStreaming.setSelection(index)
                }
            }
            presenter.fetchLiveData(entityId, liveType)
        }
    }
}
