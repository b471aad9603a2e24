/*
 * Exercises the tutor's screen for reviewing one student's homework submission under Robolectric
 * against the in-process test backend. open launches the screen with homework, submission and
 * batch ids, then waits for the details view to become visible. Tests then tap views, answer
 * dialogs and hand picker results back through receiveResult. submission reads the first student
 * entry of a homework record straight from backend state. Assertions therefore see what the screen
 * saved, and a test can change that state before the screen opens. Homework 1 carries a late
 * submission with three answers; homework 2 shows no save controls and offers a reminder.
 */
package co.valmera.app.ui.tutor.homework

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog2
import co.valmera.app.ui.tutor.batchdetails.homework.studenthw.StudentHwActivity
import com.google.gson.JsonObject
import com.xprep.library.doodling.DoodleActivity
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StudentHwActivityTest : BackendTest() {

    @Before
    fun tutor() {
        signIn("tutor")
    }

    private fun open(hwId: Int, studentHwId: Int): StudentHwActivity {
        val intent = Intent().putExtra("PARAM_HW_ID", hwId).putExtra("PARAM_STUDENT_HW_ID", studentHwId).putExtra("PARAM_BATCH_ID", 1)
        val activity = Robolectric.buildActivity(StudentHwActivity::class.java, intent).setup().get()
        waitFor { activity.findViewById<View>(R.id.ll_details_view).visibility == View.VISIBLE }
        return activity
    }

    /**
     * Returns the first student entry of the matching homework; the twenty-file test adds
     * attachments to this object before opening the screen and expects the screen to see them.
     */
    private fun submission(hwId: Int): JsonObject =
        backend.list("homework").first { it["id"].asInt == hwId }.getAsJsonArray("students")[0].asJsonObject

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /** Taps the view showing [text] under [root]. */
    private fun clickText(root: View, text: String): Boolean = when {
        root is TextView && root.text.toString() == text -> root.performClick()
        root is ViewGroup -> (0 until root.childCount).any { clickText(root.getChildAt(it), text) }
        else -> false
    }

    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Writes size bytes, each set to 7, into the cache dir, so size checks and the decoded upload
     * length can be compared against a known count.
     */
    private fun file(activity: Activity, name: String, size: Int) = File(activity.cacheDir, name).apply { writeBytes(ByteArray(size) { 7 }) }

    @Test
    fun approvingWithARemarkAndAPhotoIsStoredOnTheServer() {
        val activity = open(1, 11)
        assertEquals("Rohan Mehta", activity.findViewById<TextView>(R.id.tv_student_name).text.toString())
        // The heading reports three answers while the list first shows two; tapping view more
        // brings the count to three.
        assertEquals(activity.getString(R.string.answers_counts, 3), activity.findViewById<TextView>(R.id.tv_answer_heading).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.tv_submitted_on).text.contains("Late"))
        val answers = activity.findViewById<RecyclerView>(R.id.rv_answers).adapter!!
        assertEquals(2, answers.itemCount)
        click(activity, R.id.tv_answers_view_more)
        assertEquals(3, answers.itemCount)

        click(activity, R.id.tv_approved)
        activity.findViewById<EditText>(R.id.et_remarks).setText("Well solved")
        // Camera and storage are granted before attaching, so the image option goes straight to
        // the photo picker in this test.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click(activity, R.id.ll_attach)
        latestDialog().findViewById<View>(R.id.ll_image).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The image option starts its picker for result with request code 233; the document option
        // in a later test uses 234.
        assertEquals(233, picker.requestCode)
        val photo = file(activity, "remark.jpg", 2048)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("SELECTED_PHOTOS", arrayListOf(Uri.fromFile(photo))))

        // A returned photo makes the screen start the doodle editor next. Its intent is replayed
        // into a real DoodleActivity and its OK button tapped, so the edited result comes from
        // that activity.
        val editor = shadowOf(activity).nextStartedActivityForResult
        val doodle = Robolectric.buildActivity(DoodleActivity::class.java, editor.intent).setup().get()
        clickText(doodle.window.decorView, doodle.getString(android.R.string.ok))
        shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK, shadowOf(doodle).resultIntent)

        click(activity, R.id.btn_save_status)
        waitFor { submission(1)["status"].asString == "approved" }
        assertEquals("Well solved", submission(1)["tutorRemarks"].asString)
        val stored = submission(1).getAsJsonArray("remarkAttachments")
        assertEquals(1, stored.size())
        val url = stored[0].asJsonObject["url"].asString
        // The stored URL lies under the backend's uploads path and ends with the original file
        // name.
        assertTrue(url.startsWith(backend.url + "uploads/") && url.endsWith("/remark.jpg"))
        // Uploaded bytes are kept base64 encoded; decoding them gives back the 2048 bytes written,
        // so the file is expected to pass through the editor at its original size.
        assertEquals(2048, backend.list("files").first { it["name"].asString == "remark.jpg" }["data"].asString.let { java.util.Base64.getDecoder().decode(it).size })
        // Approving also sends an SMS, which the backend records as a log line.
        waitFor { backend.log.any { it.startsWith("SMS to 9876500002") } }

        // After saving, a ConfirmDialog2 appears; dismissing it finishes the screen with
        // RESULT_OK.
        waitFor { latestDialog() is ConfirmDialog2 && latestDialog().isShowing }
        clickText(latestDialog().window!!.decorView, activity.getString(R.string.dismiss))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun rejectingAsksFirst() {
        val activity = open(1, 11)
        click(activity, R.id.tv_rejected)
        click(activity, R.id.btn_save_status)
        // Saving a rejection shows a ConfirmDialog2 first, and the status stays submitted until
        // the reject button in it is tapped.
        assertTrue(latestDialog() is ConfirmDialog2)
        assertEquals("submitted", submission(1)["status"].asString)
        clickText(latestDialog().window!!.decorView, activity.getString(R.string.yes_reject))
        waitFor { submission(1)["status"].asString == "rejected" }
    }

    @Test
    fun aTwentyFirstFileIsRefused() {
        // Twenty remark attachments are added to the backend record before opening, so the screen
        // starts at its cap and refuses the attach tap with a toast.
        val remarks = submission(1).getAsJsonArray("remarkAttachments")
        (1..20).forEach { i -> remarks.add(JsonObject().apply { addProperty("id", i); addProperty("url", "https://valmera.test/r/$i.pdf"); addProperty("fileName", "$i.pdf") }) }
        val activity = open(1, 11)
        click(activity, R.id.ll_attach)
        assertEquals(activity.getString(R.string.cant_add_more_than_20_file), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFileUnder1KbIsNotUploaded() {
        val activity = open(1, 11)
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click(activity, R.id.ll_attach)
        // With only storage granted, the attach dialog still offers the voice memo option.
        assertEquals(View.VISIBLE, latestDialog().findViewById<View>(R.id.ll_voice_memo).visibility)
        latestDialog().findViewById<View>(R.id.ll_doc).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(234, picker.requestCode)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("SELECTED_DOCS", arrayListOf(Uri.fromFile(file(activity, "notes.pdf", 500)))))
        click(activity, R.id.btn_save_status)
        assertEquals(activity.getString(R.string.file_should_be_1kb_40mb), ShadowToast.getTextOfLatestToast())
        assertTrue(backend.list("files").none { it["name"].asString == "notes.pdf" })
    }

    @Test
    fun aPendingSubmissionsReminderReachesTheServer() {
        val activity = open(2, 21)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_save_status).visibility)
        click(activity, R.id.ll_remind_submit)
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The reminder count rises to 1, and the SMS log line quotes the homework title.
        assertEquals(1, submission(2)["reminders"].asInt)
        assertTrue(backend.log.any { it == "SMS to 9876500002: please submit \"Geometry proofs\"" })
    }

    @Test
    fun withoutItsIdsTheScreenCloses() {
        // Only the homework id is passed; without the student homework id, the screen toasts and
        // finishes during setup.
        val activity = Robolectric.buildActivity(StudentHwActivity::class.java, Intent().putExtra("PARAM_HW_ID", 1)).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(activity.getString(R.string.error_loading_homework_try_again), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aScreenClosedForMissingIdsIsDestroyedCleanly() {
        // Destroying a screen that already finished during setup must not throw; the test passes
        // once isDestroyed is true.
        val controller = Robolectric.buildActivity(StudentHwActivity::class.java, Intent().putExtra("PARAM_HW_ID", 1)).setup()
        controller.destroy()
        assertTrue(controller.get().isDestroyed)
    }
}
