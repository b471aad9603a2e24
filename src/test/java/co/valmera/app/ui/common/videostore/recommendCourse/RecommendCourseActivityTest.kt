/*
 * Tests recommending a course to students. The screen gets course 1, its name, a title and a
 * message from createIntent, and recipients come from the real picker screen. Done stores one
 * storeRecommendations record per recipient, plus one logged SMS per recipient when SMS is ticked.
 * pickRecipients builds the picker from the intent the screen started, ticks the first rows, and
 * feeds the picker's result code and intent back through receiveResult. A missing title must stop
 * the save before anything is stored.
 */
package co.valmera.app.ui.common.videostore.recommendCourse

import android.app.Activity
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.test.core.app.ApplicationProvider
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.ui.common.videostore.recommendCourse.selectReceipt.RecommendReceiptActivity
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_recommend_course.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecommendCourseActivityTest : BackendTest() {

    private fun open(title: String?): RecommendCourseActivity {
        val intent = RecommendCourseActivity.createIntent(ApplicationProvider.getApplicationContext(), 1,
            "JEE Physics Complete Course", title, "Join this course before the batch fills up")
        return Robolectric.buildActivity(RecommendCourseActivity::class.java, intent).setup().get()
    }

    /** Picks recipients on the real picker screen and hands its result back. */
    private fun pickRecipients(screen: RecommendCourseActivity, count: Int) {
        // The add-recipient icon starts the picker screen.
        screen.iv_add_recipient.performClick()
        val pick = shadowOf(screen).nextStartedActivity
        val picker = Robolectric.buildActivity(RecommendReceiptActivity::class.java, pick).setup().get()
        val list = picker.findViewById<LinearLayout>(R.id.ll_recipients)
        // Recipient rows fill in asynchronously, and each child is a CheckBox ticked in order from
        // the top.
        waitFor { list.childCount > 0 }
        (0 until count).forEach { (list.getChildAt(it) as CheckBox).performClick() }
        picker.findViewById<android.view.View>(R.id.btn_select_done).performClick()
        shadowOf(screen).receiveResult(pick, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    @Test
    fun aRecommendationToTwoStudentsIsStoredPerRecipient() {
        signIn("tutor")
        // A second student, id 4, is added, so picking two recipients stores user ids 2 and 4 in
        // that order.
        backend.array("users").add(JsonObject().apply {
            addProperty("id", 4); addProperty("role", "student"); addProperty("type", 2)
            addProperty("name", "Meera Iyer"); addProperty("mobile", "9876500004")
        })
        val screen = open("Physics for JEE")
        assertEquals("42", screen.donut_progress.text)
        pickRecipients(screen, 2)
        assertEquals(2, screen.rv_recipients.adapter!!.itemCount)
        // With SMS ticked, the backend log must gain one line starting with SMS to for each
        // recipient.
        screen.cb_send_sms.isChecked = true
        screen.b_done.performClick()
        waitFor { screen.isFinishing }
        val stored = backend.list("storeRecommendations")
        assertEquals(listOf(2, 4), stored.map { it["userId"].asInt })
        assertTrue(stored.all { it["title"].asString == "Physics for JEE" })
        assertEquals(2, backend.log.count { it.startsWith("SMS to") })
    }

    @Test
    fun anEmptyTitleIsRefused() {
        signIn("tutor")
        // A null title is passed, so done is refused even with a recipient picked, and the screen
        // stays open.
        val screen = open(null)
        pickRecipients(screen, 1)
        screen.b_done.performClick()
        assertEquals(screen.getString(R.string.please_input_title), ShadowToast.getTextOfLatestToast())
        assertTrue(backend.list("storeRecommendations").isEmpty())
        assertEquals(false, screen.isFinishing)
    }
}
