/*
 * Drives the screens that create and update a batch's classes under Robolectric against the
 * in-process test backend, signed in as a tutor before each test. Each test builds the activity
 * from an intent carrying batch extras and taps its views. Time pickers are settled through
 * pickTime and list pickers through pick, and the tests then check the toasts, the activity result
 * and the timetable rows the backend holds. The timetable starts with one seeded row whose subject
 * reads Algebra and whose end is 10:00:00. The create tests skip that row, and the update tests
 * read and change it.
 */
package co.valmera.app.ui.tutor.createclass

import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.data.model.days.DayV2
import co.valmera.app.ui.tutor.createbatch.selectitem.SelectActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ClassActivitiesTest : BackendTest() {

    /**
     * Builds the launch intent with the batch code, batch id, course id, owner id and owner name
     * extras both screens read; the test for missing extras launches with an empty Intent instead.
     */
    private fun batchIntent(cls: Class<out Activity>) = Intent().setClassName("com.example.academy", cls.name)
        .putExtra("PARAM_BATCH_CODE", "VAL-B1").putExtra("PARAM_BATCH_ID", 1).putExtra("PARAM_COURSE_ID", 1)
        .putExtra("PARAM_BATCH_OWNER_UID", 1).putExtra("PARAM_BATCH_OWNER_NAME", "Asha Verma")

    @Before
    fun tutor() {
        signIn("tutor")
    }

    /** Sets the open time picker to [hour]:00 and confirms it. */
    private fun pickTime(hour: Int) {
        // Waits for the latest dialog to be a showing TimePickerDialog, since the tap that opens
        // it need not show it at once; minutes are always set to zero, so every picked time is a
        // whole hour.
        waitFor { ShadowDialog.getLatestDialog() is TimePickerDialog && ShadowDialog.getLatestDialog().isShowing }
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        dialog.updateTime(hour, 0)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waiting for this dialog to close keeps the next pickTime from grabbing it again as the
        // latest showing dialog.
        waitFor { !dialog.isShowing }
    }

    /** Opens the picker behind [row], picks its first item there, and hands the result back. */
    private fun pick(activity: Activity, row: Int) {
        activity.findViewById<android.view.View>(row).performClick()
        // The started intent is replayed into a real SelectActivity, so the item list and the
        // returned result come from that screen's own code.
        val select = Robolectric.buildActivity(SelectActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        select.findViewById<ListView>(R.id.lv_items).let { it.performItemClick(it, 0, 0) }
        // Hands the picker's result code and intent back to the calling screen, matched by the
        // intent it started for result.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, shadowOf(select).resultCode, shadowOf(select).resultIntent)
    }

    @Test
    fun createsClassesOnTwoDaysWithTheirTimes() {
        val activity = Robolectric.buildActivity(CreateClassActivity::class.java, batchIntent(CreateClassActivity::class.java)).setup().get()
        // Waits for the subjects to load, since pick later takes the first subject in the list.
        waitFor { activity.presenter.getSubjectList().isNotEmpty() }
        activity.findViewById<TextView>(R.id.monText).performClick()
        activity.findViewById<TextView>(R.id.wedText).performClick()
        val days = activity.findViewById<RecyclerView>(R.id.rv_days)
        // Tapping Monday and Wednesday adds two day rows; waiting for the holder at position 1
        // means both rows are laid out.
        waitFor { days.findViewHolderForAdapterPosition(1) != null }
        // Row 0 gets 9:00 to 10:00 and row 1 gets 16:00 to 17:00, because each end hour is the
        // start hour plus one.
        listOf(0 to 9, 1 to 16).forEach { (position, hour) ->
            days.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.tv_start_time).performClick()
            pickTime(hour)
            days.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.tv_end_time).performClick()
            pickTime(hour + 1)
        }
        pick(activity, R.id.ll_select_subject)
        pick(activity, R.id.ll_select_faculty)
        activity.findViewById<TextView>(R.id.b_done).performClick()
        waitFor { activity.isFinishing }

        @Suppress("UNCHECKED_CAST")
        val returned = shadowOf(activity).resultIntent.getSerializableExtra("PARAM_DAYS") as ArrayList<DayV2>
        // Monday and Wednesday come back as day numbers 1 and 3, in that order.
        assertEquals(listOf(1, 3), returned.map { it.dayNumber })
        // The first timetable row is the seeded one, so drop(1) leaves only the two rows this test
        // created.
        val made = backend.list("timetable").drop(1)
        assertEquals(listOf(1 to "09:00:00", 3 to "16:00:00"), made.map { it["day"].asInt to it["start"].asString })
        assertEquals(listOf("10:00:00", "17:00:00"), made.map { it["end"].asString })
        // The first subject and the first faculty in the pickers are expected to be Algebra and
        // the owner name passed in the intent.
        assertTrue(made.all { it["subjectName"].asString == "Algebra" && it["facultyName"].asString == "Asha Verma" })
    }

    @Test
    fun aDayWithoutTimesOrNoDayIsRefused() {
        val activity = Robolectric.buildActivity(CreateClassActivity::class.java, batchIntent(CreateClassActivity::class.java)).setup().get()
        // With no day chosen, the day check refuses first; once Friday is chosen without times,
        // the time check refuses instead.
        activity.findViewById<TextView>(R.id.b_done).performClick()
        assertEquals(activity.getString(R.string.select_atleast_one_day_for_class), ShadowToast.getTextOfLatestToast())
        activity.findViewById<TextView>(R.id.friText).performClick()
        activity.findViewById<TextView>(R.id.b_done).performClick()
        assertEquals(activity.getString(R.string.batch_time_invalid), ShadowToast.getTextOfLatestToast())
        // Only the seeded row remains, so neither refusal reached the backend.
        assertEquals(1, backend.list("timetable").size)
    }

    @Test
    fun missingBatchExtrasCloseTheScreen() {
        val activity = Robolectric.buildActivity(CreateClassActivity::class.java, Intent()).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(activity.getString(R.string.error_in_displaying_batch), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun updatesAClassEndTime() {
        // Reads the seeded timetable row into a Timing, which the update screen takes as its
        // PARAM_TIMING extra.
        val timing = backend.gson.fromJson(backend.list("timetable")[0], Timing::class.java)
        val intent = batchIntent(UpdateClassActivity::class.java).putExtra("PARAM_TIMING", timing)
        val activity = Robolectric.buildActivity(UpdateClassActivity::class.java, intent).setup().get()
        assertEquals("Algebra", activity.findViewById<TextView>(R.id.tv_select_subject).text.toString())
        activity.findViewById<android.view.View>(R.id.ll_end_date).performClick()
        pickTime(11)
        activity.findViewById<TextView>(R.id.b_done).performClick()
        waitFor { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The seeded row's end moves from 10:00:00 to 11:00:00.
        assertEquals("11:00:00", backend.list("timetable")[0]["end"].asString)
        assertEquals(activity.getString(R.string.class_uploaded_successfully), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anEndBeforeTheStartIsRefused() {
        val timing = backend.gson.fromJson(backend.list("timetable")[0], Timing::class.java)
        val activity = Robolectric.buildActivity(UpdateClassActivity::class.java,
            batchIntent(UpdateClassActivity::class.java).putExtra("PARAM_TIMING", timing)).setup().get()
        activity.findViewById<android.view.View>(R.id.ll_end_date).performClick()
        // An end of 8:00 is expected to fall before the seeded class's start, so saving is refused
        // and the row keeps its 10:00:00 end.
        pickTime(8)
        activity.findViewById<TextView>(R.id.b_done).performClick()
        assertEquals(activity.getString(R.string.batch_time_invalid), ShadowToast.getTextOfLatestToast())
        assertEquals("10:00:00", backend.list("timetable")[0]["end"].asString)
    }
}
