/*
 * Tests the store course detail screen for a student. It covers the title, validity, price and
 * batches, the purchase flow through the online pay screen, deep links without a usable course id,
 * and a payment result the checkout never produced. open builds the activity and waits until
 * either the final price or the paid summary shows, so it serves both the unpurchased and the
 * purchased layout. Purchases run through the shared checkout and deliver helpers. checkout
 * returns a pair whose first value is the result code, and deliver hands that result back to the
 * detail screen. Success is judged by the backend's storeSubscriptions records.
 */
package co.valmera.app.ui.common.videostore.coursedetail

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.test.core.app.ApplicationProvider
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.ui.common.videostore.checkout
import co.valmera.app.ui.common.videostore.deliver
import kotlinx.android.synthetic.main.activity_course_detail.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CourseDetailActivityTest : BackendTest() {

    /**
     * extras is applied to an explicit intent, so callers can add single extras or copy every
     * extra from a reopen intent.
     */
    private fun open(extras: Intent.() -> Unit): CourseDetailActivity {
        val intent = Intent(ApplicationProvider.getApplicationContext(), CourseDetailActivity::class.java).apply(extras)
        val activity = Robolectric.buildActivity(CourseDetailActivity::class.java, intent).setup().get()
        // Either condition ends the wait. Unpurchased courses fill the final price, and purchased
        // ones show the payment summary.
        waitFor { activity.tv_final_price.text.isNotEmpty() || activity.ll_payment_summary.visibility == View.VISIBLE }
        return activity
    }

    @Test
    fun detailShowsPriceAndBatchesAndAnUnpaidCheckoutLeavesItUnpurchased() {
        signIn("student")
        val detail = open { putExtra("PARAM_COURSE_ID", 1) }
        assertEquals("JEE Physics Complete Course", detail.tv_course_name.text.toString())
        assertEquals("12 Month(s)", detail.tv_timings.text.toString())
        // The price is shown grouped with a rupee sign and a trailing /-, so 4000 appears as
        // ₹4,000/-.
        assertEquals("₹4,000/-", detail.tv_final_price.text.toString())
        assertEquals(2, detail.rv_batches.adapter!!.itemCount)

        detail.btn_purchase.performClick()
        val pay = shadowOf(detail).nextStartedActivity
        assertEquals(CommonOnlinePayActivity::class.java.name, pay.component!!.className)
        // The pay screen receives the amount as a Long in the same units shown, 4000.
        assertEquals(4000L, pay.getLongExtra("PARAM_AMOUNT", 0))
        val result = checkout(pay, pay = false)
        assertEquals(Activity.RESULT_CANCELED, result.first)
        detail.deliver(pay, result)
        // A cancelled payment must start no further screen and create no subscription.
        assertNull(shadowOf(detail).nextStartedActivity)
        assertTrue(backend.list("storeSubscriptions").isEmpty())
    }

    @Test
    fun aPaidCheckoutIsVerifiedAndTheDetailReopensPurchased() {
        signIn("student")
        val detail = open { putExtra("PARAM_COURSE_ID", 1) }
        detail.btn_purchase.performClick()
        val pay = shadowOf(detail).nextStartedActivity
        detail.deliver(pay, checkout(pay, pay = true))
        // Verification finishes asynchronously, so the test waits until the detail screen has
        // queued its next started activity.
        waitFor { shadowOf(detail).peekNextStartedActivity() != null }
        val reopened = shadowOf(detail).nextStartedActivity
        assertTrue(reopened.getBooleanExtra("PARAM_COURSE_PURCHASED", false))

        // Copying the reopen intent's extras, including PARAM_COURSE_PURCHASED, onto a fresh
        // intent opens the screen in its purchased layout.
        val purchased = open { putExtras(reopened) }
        assertEquals(View.VISIBLE, purchased.ll_payment_summary.visibility)
        assertEquals(View.GONE, purchased.ll_purchase.visibility)
        assertEquals("₹4,000/-", purchased.tv_amount_paid.text.toString())
        assertEquals(1, backend.list("storeSubscriptions").size)
    }

    @Test
    fun aDeepLinkWithoutACourseIdClosesWithTheError() {
        signIn("student")
        // Both an empty path segment and a non-numeric one must make the screen finish at once
        // with the generic loading error toast.
        for (link in listOf("https://valmera.test/store/course/", "https://valmera.test/store/course/abc")) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            val detail = Robolectric.buildActivity(CourseDetailActivity::class.java, intent).setup().get()
            assertTrue(detail.isFinishing)
            assertEquals(detail.getString(R.string.error_loading_try_again), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun aPaymentTheCheckoutDidNotTakeIsRefused() {
        signIn("student")
        val detail = open { putExtra("PARAM_COURSE_ID", 1) }
        detail.btn_purchase.performClick()
        val pay = shadowOf(detail).nextStartedActivity
        // A hand-built success result with a payment id the checkout never issued. The backend
        // refuses it with Payment not found, and no subscription is stored.
        detail.deliver(pay, Activity.RESULT_OK to Intent().putExtra("PARAM_RAZORPAY_ID", "pay_forged").putExtra("PARAM_AMOUNT", 4000L))
        // Waits for any toast, because the refusal only arrives after the verification call
        // returns.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Payment not found", ShadowToast.getTextOfLatestToast())
        assertTrue(backend.list("storeSubscriptions").isEmpty())
    }
}
