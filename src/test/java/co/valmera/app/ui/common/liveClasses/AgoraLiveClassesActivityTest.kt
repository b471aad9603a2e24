/*
 * Tests the live-class setup screen and the screens it leads to: scheduling a class or going live
 * now, running out of live hours, rescheduling and deleting, the duration spinner, the promo
 * banner, the multi-course picker CourseListLiveActivity, and the live chat panel MessageActivity.
 * Each test signs in as the tutor, builds each next activity from the intent the previous one
 * started, and drives it through its views, pickers and dialogs. It then checks the backend's
 * liveSessions records, toasts and started intents. The chat tests go through the
 * LiveSessionManager singleton and RtmStandIn, which freshChat resets before each test so earlier
 * logins and channel traffic do not carry over.
 */
package co.valmera.app.ui.common.liveClasses

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.data.model.liveClasses.courseList.LiveCourseModel
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import co.valmera.app.ui.common.dialogs.timepicker.TimePickerFragment
import co.valmera.app.ui.common.live.CourseListLiveViewModel
import co.valmera.app.ui.common.liveClasses.courseList.CourseListLiveActivity
import co.valmera.app.ui.common.utils.dialogs.DatePickerFragment
import co.valmera.app.ui.common.videostore.webview.StoreWebViewActivity
import co.valmera.app.ui.live.GoLiveActivity
import co.valmera.app.ui.live.LiveSessionManager
import co.valmera.app.ui.live.events.SessionEndedEvent
import co.valmera.app.ui.live.ui.message.MessageActivity
import co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity
import com.google.gson.JsonObject
import io.agora.rtm.RtmStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AgoraLiveClassesActivityTest : BackendTest() {

    /**
     * A getter rather than a stored field, so each access returns the application of the test that
     * is running.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun freshChat() {
        // Logs the shared manager out first, so no chat login from an earlier test is still
        // connected when RtmStandIn is reset.
        LiveSessionManager.getInstance().logout()
        RtmStandIn.reset()
    }

    /**
     * Builds whichever activity the intent's component names, so intents taken from
     * started-activity records can be opened directly. The cast is unchecked, so a T that does not
     * match the component fails only where the result is assigned.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> open(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    /** The go-live screen for batch 1 with a title, once the server's credits are in. */
    private fun openForBatch(isAgora: Int): AgoraLiveClassesActivity {
        // isAgora is passed straight into createClassIntent; most tests use 0, and the chat test
        // uses 1 to reach GoLiveActivity.
        val activity: AgoraLiveClassesActivity = open(AgoraLiveClassesActivity.createClassIntent(context, "1", "1", isAgora))
        waitFor { activity.findViewById<TextView>(R.id.timeLeft).text.isNotEmpty() }
        // The title is filled here so every test that goes live or schedules has one.
        activity.findViewById<EditText>(R.id.et_title).setText("Algebra live")
        return activity
    }

    /**
     * Collects the text of every TextView in the tree, depth-first; Buttons are TextViews, so
     * their labels are included too.
     */
    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    /**
     * Clicks the first Button anywhere under the dialog's decor view whose text equals label
     * exactly; if none matches, the !! throws and the test fails at the click.
     */
    private fun clickButton(dialog: Dialog, label: String) {
        fun find(view: View): Button? = when (view) {
            is Button -> view.takeIf { it.text == label }
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(dialog.window!!.decorView)!!.performClick()
    }

    /** Picks [day] at [hour]:[minute] through the screen's date and time pickers. */
    private fun pickTime(activity: AgoraLiveClassesActivity, day: Calendar, hour: Int, minute: Int) {
        // The date picker is answered first, and only after its date is set is the time picker
        // looked up. Each fragment is found by tag after a wait, and its callback is called
        // directly with a null view instead of going through the widget.
        activity.onSelectDateTimeClicked()
        waitFor { activity.supportFragmentManager.findFragmentByTag(DatePickerFragment.TAG) != null }
        (activity.supportFragmentManager.findFragmentByTag(DatePickerFragment.TAG) as DatePickerFragment)
            .onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        waitFor { activity.supportFragmentManager.findFragmentByTag(TimePickerFragment.TAG) != null }
        (activity.supportFragmentManager.findFragmentByTag(TimePickerFragment.TAG) as TimePickerFragment).onTimeSet(null, hour, minute)
    }

    /**
     * Today shifted by daysAhead and set to hour:minute, with seconds and milliseconds left at the
     * current time, which is why results are compared only to the minute.
     */
    private fun at(daysAhead: Int, hour: Int, minute: Int): Calendar = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, daysAhead); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
    }

    /**
     * Integer division by 60000 truncates both values to whole minutes, so 10:30:42 and 10:30:05
     * on the same day compare equal.
     */
    private fun sameMinute(expected: Calendar, millis: Long) =
        assertEquals(expected.timeInMillis / 60_000, millis / 60_000)

    /**
     * Returns null when no record has the id, which is how a deletion is detected.
     */
    private fun session(id: Int): JsonObject? = backend.list("liveSessions").firstOrNull { it["id"].asInt == id }

    @Test
    fun tutorSchedulesAClassForTomorrow() {
        signIn("tutor")
        val activity = openForBatch(0)
        // The tutor's live credit shows as "4 hrs" before any class is set up.
        assertEquals("4 hrs", activity.findViewById<TextView>(R.id.timeLeft).text.toString())
        activity.findViewById<EditText>(R.id.et_title).setText("Algebra revision")
        activity.findViewById<SwitchCompat>(R.id.switchToggleSchedule).isChecked = true
        // Scheduling needs the switch on before pickTime, and the picked moment must match the
        // stored scheduleTime to the minute.
        val tomorrow = at(1, 10, 30)
        pickTime(activity, tomorrow, 10, 30)
        activity.findViewById<View>(R.id.goLive).performClick()
        waitFor { activity.isFinishing }
        val stored = backend.list("liveSessions").last()
        assertEquals("Algebra revision", stored["title"].asString)
        assertEquals(1, stored["isSchedule"].asInt)
        // scheduleTime is stored in epoch milliseconds, the same unit as Calendar.timeInMillis.
        sameMinute(tomorrow, stored["scheduleTime"].asLong)
        assertEquals(context.getString(R.string.live_class_is_scheduled), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun goingLiveNowCreatesTheSessionAndOpensIt() {
        signIn("tutor")
        val activity = openForBatch(0)
        activity.findViewById<View>(R.id.goLive).performClick()
        waitFor { activity.isFinishing }
        // With the schedule switch off, going live starts LiveSessionActivity for the newest
        // session.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(LiveSessionActivity::class.java.name, started.component!!.className)
        // The session id travels as a string extra, so it is compared with the record's id read as
        // a string.
        assertEquals(backend.list("liveSessions").last()["id"].asString, started.getStringExtra("LIVE_SESSION_ID"))
        assertTrue(started.getBooleanExtra("PARAM_IS_TUTOR", false))
    }

    @Test
    fun withNoLiveHoursLeftTheRechargeSnackbarOpensTheRecharge() {
        signIn("tutor")
        // With hoursLeft at 0 in tutorCredits.live, going live is refused. sessions is counted
        // before the screen opens so the test can show that no record is added.
        backend.state.getAsJsonObject("tutorCredits").getAsJsonObject("live").addProperty("hoursLeft", 0)
        val sessions = backend.list("liveSessions").size
        val activity = openForBatch(0)
        activity.findViewById<View>(R.id.goLive).performClick()
        // The snackbar's action view exists only once the snackbar is shown, so its presence is
        // the wait condition.
        waitFor { activity.findViewById<View>(R.id.snackbar_action) != null }
        assertEquals("You have no live hours left. Recharge to go live.", activity.findViewById<TextView>(R.id.snackbar_text).text.toString())
        activity.findViewById<View>(R.id.snackbar_action).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SmsRechargeActivity::class.java.name, started.component!!.className)
        // The recharge screen is started with the boolean extra live set to true.
        assertTrue(started.getBooleanExtra("live", false))
        assertEquals(sessions, backend.list("liveSessions").size)
    }

    @Test
    fun tutorReschedulesThenDeletesAScheduledClass() {
        signIn("tutor")
        // Copies session 501 so every other field matches a working record, then gives it id 502,
        // its own title, entityId 1 and a schedule for tomorrow at 9:00.
        backend.array("liveSessions").add(session(501)!!.deepCopy().apply {
            addProperty("id", 502); addProperty("title", "Geometry live"); addProperty("entityId", 1)
            addProperty("isSchedule", 1); addProperty("scheduleTime", at(1, 9, 0).timeInMillis)
        })
        // createSessionIntent opens session 502 for editing, and the form loads its stored title
        // and schedule state.
        val edit: AgoraLiveClassesActivity = open(AgoraLiveClassesActivity.createSessionIntent(context, "502", 0, null))
        waitFor { edit.findViewById<TextView>(R.id.timeLeft).text.isNotEmpty() }
        assertEquals("Geometry live", edit.findViewById<EditText>(R.id.et_title).text.toString())
        assertTrue(edit.findViewById<SwitchCompat>(R.id.switchToggleSchedule).isChecked)
        val later = at(2, 11, 15)
        pickTime(edit, later, 11, 15)
        edit.findViewById<View>(R.id.goLive).performClick()
        // Moving a scheduled class asks for confirmation first, and yes_reschedule saves the new
        // time.
        clickButton(ShadowDialog.getLatestDialog(), context.getString(R.string.yes_reschedule))
        waitFor { edit.isFinishing }
        sameMinute(later, session(502)!!["scheduleTime"].asLong)

        val again: AgoraLiveClassesActivity = open(AgoraLiveClassesActivity.createSessionIntent(context, "502", 0, null))
        waitFor { again.findViewById<TextView>(R.id.timeLeft).text.isNotEmpty() }
        // On this edit screen, menu item option_1 opens a removal dialog that yes_remove confirms.
        shadowOf(again).clickMenuItem(R.id.option_1)
        clickButton(ShadowDialog.getLatestDialog(), context.getString(R.string.yes_remove))
        waitFor { again.isFinishing }
        // The record is gone from liveSessions entirely, so session returns null.
        assertEquals(null, session(502))
        assertEquals(context.getString(R.string.live_class_is_deleted), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun thePickedDurationIsSentAndReopens() {
        signIn("tutor")
        val activity = openForBatch(0)
        activity.findViewById<SwitchCompat>(R.id.switchToggleSchedule).isChecked = true
        pickTime(activity, at(1, 10, 30), 10, 30)
        // Spinner position 1 is the 30-minute choice. Idling the main looper runs the posted
        // selection callback before goLive reads the duration.
        activity.findViewById<Spinner>(R.id.spinnerLiveStreaming).setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.goLive).performClick()
        waitFor { activity.isFinishing }
        val stored = backend.list("liveSessions").last()
        // 1800 seconds is 30 minutes, the entry the reopened screen must select again.
        assertEquals(1800, stored["expectedDuration"].asInt)

        val again: AgoraLiveClassesActivity = open(AgoraLiveClassesActivity.createSessionIntent(context, stored["id"].asString, 0, null))
        waitFor { again.findViewById<TextView>(R.id.timeLeft).text.isNotEmpty() }
        // Reopening maps the stored 1800 back to the same spinner label.
        assertEquals("30 minutes", again.findViewById<Spinner>(R.id.spinnerLiveStreaming).selectedItem)
    }

    @Test
    fun thePromoBannerRoutesOnlyWhenTapped() {
        signIn("tutor")
        val activity = openForBatch(0)
        // Nothing is started just by opening the screen; the banner routes only on a tap.
        assertEquals(null, shadowOf(activity).peekNextStartedActivity())
        activity.findViewById<View>(R.id.card_trial_banner).performClick()
        assertEquals(StoreWebViewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun multiCoursePickReturnsTwoCourses() {
        signIn("tutor")
        // Adds user 2 as a subscriber to courses 1 and 2, which the picker's student count
        // reflects later.
        listOf(1, 2).forEach { id -> backend.array("storeSubscriptions").add(JsonObject().apply { addProperty("userId", 2); addProperty("courseId", id) }) }
        val live: AgoraLiveClassesActivity = open(AgoraLiveClassesActivity.createScheduleIntent(
            context, "3", "1", 0, "JEE Physics Complete Course", null, "course"))
        live.findViewById<View>(R.id.ll_add_more_course).performClick()
        // The for-result record keeps the request, and pick.intent is used both to build the
        // picker and to hand its result back.
        val pick = shadowOf(live).nextStartedActivityForResult
        val picker: CourseListLiveActivity = open(pick.intent)
        val list = picker.findViewById<RecyclerView>(R.id.rv_course_list)
        // Three courses load from the backend, so the wait is on the adapter count.
        waitFor { (list.adapter?.itemCount ?: 0) == 3 }
        // measure(0, 0) passes UNSPECIFIED specs, and the layout at 1000 by 2000 binds the rows so
        // their holders exist.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // the class's own course comes first, picked
        val own = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<CheckBox>(R.id.cb_course)
        // The course the class was opened for is listed first and already checked.
        assertEquals("JEE Physics Complete Course", own.text.toString())
        assertTrue(own.isChecked)
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<CheckBox>(R.id.cb_course).performClick()
        picker.findViewById<View>(R.id.btn_proceed).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val result = shadowOf(picker).resultIntent
        // The result lists course ids in order: the preselected course 1, then the clicked course
        // 2.
        assertEquals(listOf(1, 2), result.getParcelableArrayListExtra<LiveCourseModel>("PARAM_COURSE_LIST")!!.map { it.courseId })
        // Robolectric does not connect the two activities, so the picker's result is delivered to
        // the live screen by hand.
        shadowOf(live).receiveResult(pick.intent, Activity.RESULT_OK, result)
        // The selected-course label joins the course titles with a comma, in result order.
        assertEquals("JEE Physics Complete Course, JEE Chemistry Crash Course",
            live.findViewById<TextView>(R.id.tv_selected_course).text.toString())
        // the students of both courses, as the picker lists them
        assertEquals("Go live with 2 students", live.findViewById<TextView>(R.id.tv_no_of_student).text.toString())
    }

    @Test
    fun proceedingWithNoCoursePickedIsRefused() {
        signIn("tutor")
        // Opened without a preselected course, so proceeding straight away has nothing checked.
        val picker: CourseListLiveActivity = open(Intent(context, CourseListLiveActivity::class.java))
        waitFor { (picker.findViewById<RecyclerView>(R.id.rv_course_list).adapter?.itemCount ?: 0) > 0 }
        picker.findViewById<View>(R.id.btn_proceed).performClick()
        assertEquals(context.getString(R.string.select_at_least_one_course_msg), ShadowToast.getTextOfLatestToast())
        assertFalse(picker.isFinishing)
    }

    @Test
    fun clearingTheSearchBeforeItsDelayKeepsAllCourses() {
        signIn("tutor")
        val picker: CourseListLiveActivity = open(Intent(context, CourseListLiveActivity::class.java))
        val list = picker.findViewById<RecyclerView>(R.id.rv_course_list)
        waitFor { (list.adapter?.itemCount ?: 0) == 3 }
        val search = picker.findViewById<SearchView>(R.id.search_view)
        // Typing and then clearing within the search delay means only the empty query should take
        // effect once the delay ends.
        search.setQuery("Chem", false)
        search.setQuery("", false)
        Thread.sleep(1000) // past the search's 500 ms delay
        // ViewModelProvider on the picker returns the instance the screen itself uses. Waiting for
        // loading to stop with three items shows that the empty query restored the full list and
        // no late "Chem" result replaced it.
        val courses = ViewModelProvider(picker).get(CourseListLiveViewModel::class.java)
        waitFor { !courses.isLoading() && list.adapter!!.itemCount == 3 }
    }

    @Test
    fun chatPanelSendsAMessageThatItsChatTabLists() {
        signIn("tutor")
        // With isAgora 1, going live finishes this screen and starts GoLiveActivity, which the
        // test opens next.
        val live = openForBatch(1)
        live.findViewById<View>(R.id.goLive).performClick()
        waitFor { live.isFinishing }
        val goLive: GoLiveActivity = open(shadowOf(live).nextStartedActivity)
        // The chat channel is "room" followed by the session id, so session 503 would use
        // "room503".
        val channel = "room" + backend.list("liveSessions").last()["id"].asString
        // The tutor, user "1", has joined once the channel's member list is exactly that one id.
        waitFor { RtmStandIn.members(channel) == listOf("1") }
        goLive.findViewById<View>(R.id.btn_go_live_chat).performClick()
        val panel: MessageActivity = open(shadowOf(goLive).nextStartedActivity)
        panel.findViewById<EditText>(R.id.et_live_message).setText("Good morning")
        panel.findViewById<View>(R.id.btn_send_live_message).performClick()
        // The panel lists its own message prefixed with the sender's name, and exactly one message
        // reaches the channel.
        waitFor { texts(panel.window.decorView).contains("Asha Verma: Good morning") }
        assertEquals(1, RtmStandIn.messages(channel).size)
        // Posts a message as user "2" in the JSON shape the panel parses, with userId, name and
        // message, which it lists as "name: message".
        RtmStandIn.send(channel, "2", "{\"userId\":\"2\",\"name\":\"Rohan Mehta\",\"message\":\"Hello\"}")
        waitFor { texts(panel.window.decorView).contains("Rohan Mehta: Hello") }
    }

    @Test
    fun chatPanelLogsInAgainWhenAbortedAndClosesWhenTheSessionEnds() {
        signIn("tutor")
        val manager = LiveSessionManager.getInstance()
        // Logs the manager in directly with the same token the panel's rtmToken extra carries, and
        // waits for CONNECTED so the panel starts on a live connection.
        manager.login("chat:room9:1", 1, "room9", false)
        waitFor { manager.getConnectionState() == "CONNECTED" }
        val panel: MessageActivity = open(Intent(context, MessageActivity::class.java)
            .putExtra("userId", 1).putExtra("targetName", "room9").putExtra("rtmToken", "chat:room9:1").putExtra("isTutor", true))
        val banner = panel.findViewById<TextView>(R.id.tv_internet_banner)
        Thread.sleep(200) // the panel subscribes to the manager's events on the I/O thread
        // Dropping every connection makes the panel show the disconnected banner. Tapping the
        // banner logs in again, as the connected text and user "1" back in room9 show.
        RtmStandIn.abortConnections()
        waitFor { banner.text.toString() == context.getString(R.string.disconnected_tap_to_refresh) }
        banner.performClick()
        waitFor { banner.text.toString() == context.getString(R.string.connected) && RtmStandIn.members("room9") == listOf("1") }
        // A SessionEndedEvent on the manager's bus makes the panel show an alert, and its positive
        // button closes the panel.
        manager.getEventBus().send(SessionEndedEvent(null))
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { panel.isFinishing }
        // The panel closes with RESULT_CANCELED when the session ends.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(panel).resultCode)
    }
}
