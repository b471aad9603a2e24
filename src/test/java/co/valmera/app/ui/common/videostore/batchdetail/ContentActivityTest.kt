/*
 * Tests ContentActivity for store courses. For a non-subscriber, the buy button leads to the
 * online payment screen, or for course 1 to the bundle screen; a subscriber sees the course's
 * content tree as stacked fragments. open starts the screen with folder id -1, a course id and an
 * amount, then waits for the title. rows reads the texts of the top fragment's list. The payment
 * test answers the same checkout request twice, first declined and then paid.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.ui.common.recommendcourse.RecommendBundleCourseActivity
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.videostore.checkout
import co.valmera.app.ui.common.videostore.deliver
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContentActivityTest : BackendTest() {

    private fun open(courseId: Int, amount: Long): ContentActivity {
        val intent = Intent(ApplicationProvider.getApplicationContext(), ContentActivity::class.java)
            .putExtra("PARAM_FOLDER_ID", -1).putExtra("PARAM_AMOUNT", amount).putExtra("PARAM_COURSE_ID", courseId)
        val activity = Robolectric.buildActivity(ContentActivity::class.java, intent).setup().get()
        // The title is filled from loaded data, so a non-empty title marks the screen as ready.
        waitFor { activity.findViewById<TextView>(R.id.tv_content_title)?.text?.isNotEmpty() == true }
        return activity
    }

    private fun rows(activity: ContentActivity): List<String> {
        // The last fragment is the top of the folder stack; every list child must be a TextView
        // for the cast.
        val list = activity.supportFragmentManager.fragments.last().requireView().findViewById<RecyclerView>(R.id.rv_content)
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun buyingGoesThroughOrderAndCartToTheCheckoutAndAVerifiedPaymentSubscribes() {
        signIn("student")
        val content = open(2, 2500)
        assertEquals("JEE Chemistry Crash Course", content.findViewById<TextView>(R.id.tv_content_title).text.toString())
        content.findViewById<Button>(R.id.btn_buy_course).performClick()
        waitFor { shadowOf(content).peekNextStartedActivity() != null }
        val pay = shadowOf(content).nextStartedActivity
        assertEquals(CommonOnlinePayActivity::class.java.name, pay.component!!.className)
        // order_1 is the first order the backend created in this test, passed to the payment
        // screen as PARAM_ID.
        assertEquals("order_1", pay.getStringExtra("PARAM_ID"))

        // A declined checkout goes first: the backend logs payment_failed and no subscription
        // exists.
        content.deliver(pay, checkout(pay, pay = false))
        waitFor { backend.log.any { it.contains("payment_failed") } }
        assertTrue(backend.list("storeSubscriptions").isEmpty())

        // The same request intent is answered again, now paid; only this yields the single
        // subscription for course 2.
        content.deliver(pay, checkout(pay, pay = true))
        waitFor { content.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(content).resultCode)
        assertEquals(2, backend.list("storeSubscriptions").single()["courseId"].asInt)
    }

    @Test
    fun aCourseWithABundleHandsTheOrderToTheBundleScreen() {
        signIn("student")
        // Buying course 1 is expected to open RecommendBundleCourseActivity instead of the
        // checkout.
        val content = open(1, 4000)
        content.findViewById<Button>(R.id.btn_buy_course).performClick()
        waitFor { shadowOf(content).peekNextStartedActivity() != null }
        val bundle = shadowOf(content).nextStartedActivity
        assertEquals(RecommendBundleCourseActivity::class.java.name, bundle.component!!.className)
        assertEquals("order_1", bundle.getStringExtra("ORDER_ID"))
        // The overview reaches the bundle screen as a JSON string extra, recognised here by the
        // course name.
        assertTrue(bundle.getStringExtra("COURSE_OVERVIEW_MODEL")!!.contains("JEE Physics Complete Course"))
    }

    @Test
    fun aSubscriberSeesTheContentTreeAndBackPopsAFolder() {
        val user = signIn("student")
        // Makes the signed-in user a subscriber of course 1 directly in the backend, so the screen
        // shows content instead of the buy path.
        backend.array("storeSubscriptions").add(JsonObject().apply {
            addProperty("userId", user["id"].asInt); addProperty("courseId", 1); addProperty("orderId", "order_0")
        })
        val content = open(1, 4000)
        waitFor { rows(content).isNotEmpty() }
        assertEquals(listOf("Mechanics", "Electricity", "Course introduction"), rows(content))
        (content.supportFragmentManager.fragments.last().requireView().findViewById<RecyclerView>(R.id.rv_content)
            .getChildAt(0)).performClick()
        // Clicking the first row, Mechanics, pushes its folder as a second fragment with its own
        // rows.
        waitFor { content.supportFragmentManager.fragments.size == 2 && rows(content).isNotEmpty() }
        assertEquals(listOf("Kinematics", "Newton's laws", "Mechanics notes"), rows(content))
        // Back pops that folder fragment, leaving one fragment in the manager.
        content.onBackPressed()
        waitFor { content.supportFragmentManager.fragments.size == 1 }
    }
}
