/*
 * Drives the bundle screen for course 1 against the backend. open creates an order over HTTP and
 * launches the screen with a course overview. tickBoth then selects both offered courses, and
 * paysForTheThree follows the started checkout until the purchase completes. With a state in
 * PARAM_STATE, Pay leads straight to checkout; with none, a state sheet comes first. Every test
 * signs in before open, because createOrder sends the access token read from prefs.
 */
package co.valmera.app.ui.common.recommendcourse

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.ui.common.videostore.checkout
import co.valmera.app.ui.common.videostore.deliver
import co.valmera.app.utils.prefs.PrefsHelper
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RecommendBundleCourseActivityTest : BackendTest() {

    /** The bundle screen of course 1 on a new order for it, its two bundle courses listed; [state]: PARAM_STATE. */
    private fun open(state: String?): RecommendBundleCourseActivity {
        // The overview travels as a JSON string extra; its states are copied from the backend's
        // storeStates array at the moment open runs.
        val overview = backend.gson.toJson(JsonObject().apply {
            add("details", JsonObject().apply { addProperty("name", "JEE Physics Complete Course") })
            add("priceDetails", JsonObject().apply { addProperty("coursePrice", 5000f); addProperty("totalAmount", 5000) })
            add("states", backend.array("storeStates"))
        })
        // The order body names only courseId 1; the id that createOrder returns becomes ORDER_ID.
        val order = backend.gson.toJson(mapOf("courseId" to 1))
        val intent = Intent(ApplicationProvider.getApplicationContext(), RecommendBundleCourseActivity::class.java)
            .putExtra("COURSE_ID", 1).putExtra("ORDER_ID", createOrder(order)).putExtra("PARAM_STATE", state)
            .putExtra("COURSE_OVERVIEW_MODEL", overview)
        val screen = Robolectric.buildActivity(RecommendBundleCourseActivity::class.java, intent).setup().get()
        // Both conditions must hold together, two bound course rows and the initial "Pay 4000"
        // label, so tickBoth never clicks rows that are not there yet.
        waitFor { screen.findViewById<RecyclerView>(R.id.rv_courseList).childCount == 2 && screen.findViewById<Button>(R.id.btn_bottom).text == "Pay 4000" }
        return screen
    }

    /** Ticks both bundle courses: the cart becomes 7650 with BUNDLE10; returns the Pay button. */
    private fun tickBoth(screen: RecommendBundleCourseActivity): Button {
        val courses = screen.findViewById<RecyclerView>(R.id.rv_courseList)
        val button = screen.findViewById<Button>(R.id.btn_bottom)
        (courses.getChildAt(0) as CheckBox).performClick()
        // Each tick is awaited before the next, so the second click acts on the cart already at
        // 5850 and the total ends at 7650.
        waitFor { button.text == "Pay 5850" }
        (courses.getChildAt(1) as CheckBox).performClick()
        waitFor { button.text == "Pay 7650" }
        return button
    }

    /** The checkout that opens charges 7650 and pays; the screen closes with the three courses bought. */
    private fun paysForTheThree(screen: RecommendBundleCourseActivity) {
        // peek leaves the intent queued; nextStartedActivity below consumes it, so a later
        // assertNull can tell whether another one was started.
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        val pay = shadowOf(screen).nextStartedActivity
        assertEquals(7650L, pay.getLongExtra("PARAM_AMOUNT", 0))
        // checkout runs the payment screen on that very intent with pay set, and deliver hands its
        // result code and data back to the bundle screen as the answer to that request.
        screen.deliver(pay, checkout(pay, pay = true))
        waitFor { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // Sorting keeps the check independent of the order in which the backend stored the three
        // subscriptions.
        assertEquals(listOf(1, 2, 3), backend.list("storeSubscriptions").map { it["courseId"].asInt }.sorted())
    }

    @Test
    fun theBundleListsItsCoursesAndCouponTotalsThemAndPaysTheCart() {
        signIn("student")
        // The saved state and PARAM_STATE are both Delhi, so Pay is expected to go straight to
        // checkout.
        PrefsHelper(ApplicationProvider.getApplicationContext()).state = "Delhi"
        val screen = open("Delhi")
        val button = tickBoth(screen)
        val prices = screen.findViewById<RecyclerView>(R.id.rv_priceList)
        // With both courses ticked, row 1 of the price list is the coupon row, showing the code
        // and its discount as a negative amount.
        assertEquals("Coupon BUNDLE10", (prices.getChildAt(1).findViewById<TextView>(R.id.tv_price_label)).text.toString())
        assertEquals("-850", (prices.getChildAt(1).findViewById<TextView>(R.id.tv_price_value)).text.toString())

        button.performClick()
        paysForTheThree(screen)
    }

    @Test
    fun withNoSavedStateTheStatePickedAfterPayBuysTheThreeCoursesOnceForTheAmountShown() {
        signIn("student")
        val screen = open(null)
        val button = tickBoth(screen)

        // The cart update asks for a state first; Proceed sends the base course again.
        button.performClick()
        // The sheet is recognised by its rv_country list, so an unrelated dialog that is latest
        // does not end the wait.
        waitFor { ShadowDialog.getLatestDialog()?.run { isShowing && findViewById<RecyclerView>(R.id.rv_country) != null } == true }
        val sheet = ShadowDialog.getLatestDialog()
        // the picked courses stay picked for the sheet's submit
        val courses = screen.findViewById<RecyclerView>(R.id.rv_courseList)
        assertEquals(listOf(true, true), (0..1).map { (courses.getChildAt(it) as CheckBox).isChecked })
        val states = sheet.findViewById<RecyclerView>(R.id.rv_country)
        // The state list fills asynchronously; row 1 is the one the asserts below expect to be
        // Karnataka.
        waitFor { states.childCount == 3 }
        states.getChildAt(1).performClick()
        sheet.findViewById<CheckBox>(R.id.cb_set_def).performClick()
        sheet.findViewById<Button>(R.id.btn_bottom).performClick()
        paysForTheThree(screen)
        // The checkout intent was consumed in paysForTheThree, so nothing else may be queued: the
        // sheet's submit started exactly one checkout.
        assertNull(shadowOf(screen).nextStartedActivity)
        // "Set as default" keeps the picked state, in the app and at the backend
        assertEquals("Karnataka", PrefsHelper(ApplicationProvider.getApplicationContext()).state)
        assertEquals("Karnataka", backend.userOfRole("student")["state"].asString)
    }

    @Test
    fun anEmptyCouponListKeepsThePriceRowsAndSetsThePayButton() {
        signIn("student")
        val screen = open("Delhi")
        val rows = screen.findViewById<RecyclerView>(R.id.rv_priceList).adapter!!.itemCount
        // Calls the screen's callback directly with a coupons model parsed from inline JSON: an
        // empty couponsList and a submit label of "Pay 5000".
        screen.onCouponsLoaded(backend.gson.fromJson("{\"data\":{\"couponsList\":[],\"label\":{\"submitButton\":{\"text\":\"Pay 5000\",\"value\":5000}}}}", CourseCouponsModel::class.java))
        assertEquals("Pay 5000", screen.findViewById<Button>(R.id.btn_bottom).text.toString())
        // An empty coupon list must neither add nor drop price rows, so the count taken before the
        // call must still match.
        assertEquals(rows, screen.findViewById<RecyclerView>(R.id.rv_priceList).adapter!!.itemCount)
    }

    private fun createOrder(body: String): String {
        val connection = java.net.URL(backend.url + "store/orders").openConnection() as java.net.HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", PrefsHelper(ApplicationProvider.getApplicationContext()).accessToken)
        // Writing the body and then reading inputStream sends the POST; an error status makes
        // inputStream throw and fails the test here.
        connection.outputStream.use { it.write(body.toByteArray()) }
        return backend.gson.fromJson(connection.inputStream.reader().readText(), JsonObject::class.java)["orderId"].asString
    }
}
