/*
 * Tests the feedback screen, where a student ticks one of three options in a bottom sheet, may add
 * a comment and submits. The answer helper drives the sheet and waits for the ConfirmDialog2
 * thank-you. The tests then read the single stored feedbackSubmissions record from the backend,
 * and the first test also presses the dialog's okay button to check that the screen finishes and
 * opens a course.
 */
package co.valmera.app.ui.common.chatV2

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog2
import co.valmera.app.ui.common.videostore.coursedetail.CourseDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FeedbackActivityTest : BackendTest() {

    /**
     * Flattens a view tree depth-first, parent before children, so dialog contents can be searched
     * by type without ids.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun answer(screen: FeedbackActivity, option: Int, comment: String) {
        // The sheet may not exist or be inflated yet, hence the safe calls; it is ready once all
        // three option rows are present.
        waitFor { screen.bottomSheet?.view?.findViewById<LinearLayout>(R.id.ll_feedback_options)?.childCount == 3 }
        val sheet = screen.bottomSheet!!.requireView()
        (sheet.findViewById<LinearLayout>(R.id.ll_feedback_options).getChildAt(option) as CheckBox).performClick()
        sheet.findViewById<EditText>(R.id.et_feedback_comment).setText(comment)
        sheet.findViewById<Button>(R.id.btn_feedback_submit).performClick()
        waitFor { ShadowDialog.getLatestDialog() is ConfirmDialog2 }
    }

    @Test
    fun feedbackWithACommentIsStoredAndTheThankYouOpensTheCategorysLink() {
        signIn("student")
        val screen = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        answer(screen, 0, "More mock tests, please")

        val submission = backend.list("feedbackSubmissions").single()
        assertEquals("More mock tests, please", submission["comment"].asString)
        // Clicking position 0 stores option id 1, and position 2 stores id 3 in the other test, so
        // each stored id is one above the clicked index.
        assertEquals(listOf(1), submission["optionIds"].asJsonArray.map { it.asInt })
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog's texts are gathered through its window's decor view, since ConfirmDialog2
        // exposes no ids here.
        val texts = views(dialog.window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.contains("Thank you, JEE aspirants!"))
        views(dialog.window!!.decorView).filterIsInstance<Button>().first { it.text == screen.getString(R.string.okay) }.performClick()

        assertTrue(screen.isFinishing)
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(CourseDetailActivity::class.java.name, next.component!!.className)
        // The okay button finishes the feedback screen and starts CourseDetailActivity for course
        // 1.
        assertEquals(1, next.getIntExtra("PARAM_COURSE_ID", -1))
    }

    @Test
    fun withoutACommentOnlyTheAnswerIsSent() {
        signIn("student")
        val screen = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        answer(screen, 2, "")
        val submission = backend.list("feedbackSubmissions").single()
        // When the comment field is left blank, the stored comment is JSON null rather than text.
        assertTrue(submission["comment"].isJsonNull)
        assertEquals(listOf(3), submission["optionIds"].asJsonArray.map { it.asInt })
    }
}
