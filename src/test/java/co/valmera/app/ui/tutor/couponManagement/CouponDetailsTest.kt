/*
 * Tests the coupon details screen as a tutor: what it shows for a stored coupon, making it
 * inactive and deleting it, editing the per-student limit, sharing, and the screens it opens.
 * details opens CouponDetails for a code and returns once the shown code matches, which means the
 * server data has been bound. Changes are checked both on screen and in the backend's stored
 * coupons. confirm presses the positive button of the latest alert dialog and then runs the main
 * looper so the confirmed action has taken place.
 */
package co.valmera.app.ui.tutor.couponManagement

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.ui.common.utils.dialogs.ConfirmDialog2
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails
import co.valmera.app.ui.tutor.couponManagement.couponHistory.CouponHistory
import co.valmera.app.ui.tutor.couponManagement.couponListing.CouponListing
import co.valmera.app.ui.tutor.couponManagement.couponSelectedCourses.CouponSelectedCourses
import co.valmera.app.ui.tutor.couponManagement.couponStudentDetails.CouponStudentDetails
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection
import co.valmera.app.ui.tutor.couponManagement.couponUsageDetails.CouponUsageDetails
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails
import com.google.gson.JsonObject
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
class CouponDetailsTest : BackendTest() {

    @Before
    fun tutor() {
        signIn("tutor")
    }

    /**
     * Same helper as in the creation tests, except that the intent is required here.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent.setClassName("com.example.academy", cls.name)).setup().get()

    /** The details of [code] once they are shown. */
    private fun details(code: String, editable: Boolean = true): CouponDetails {
        // With PARAM_IS_EDITABLE false, the screen refuses edits, as for a coupon made by another
        // tutor.
        val activity = open(CouponDetails::class.java, Intent().putExtra("PARAM_COUPON_CODE", code).putExtra("PARAM_IS_EDITABLE", editable))
        waitFor { text(activity, R.id.couponCode) == code }
        return activity
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun coupon(code: String): JsonObject? = backend.list("coupons").firstOrNull { it["code"].asString == code }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each call takes the next started intent off the queue, so two calls in a row return two
     * different intents.
     */
    private fun started(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun showsTheCouponFromTheServer() {
        val activity = details("WELCOME20")
        assertEquals("Welcome offer", text(activity, R.id.couponName))
        assertEquals("Active", text(activity, R.id.couponStatus))
        assertEquals("20% OFF", text(activity, R.id.amountLabel))
        assertEquals("Public", text(activity, R.id.studentType))
        assertEquals("Created by Asha Verma", text(activity, R.id.couponCreatedBy))
        assertEquals(activity.getString(R.string.unlimited_in_coupon), text(activity, R.id.endDateTime))
        // The counters in order: uses so far, students, courses, minimum order value, total usage
        // limit and uses per student.
        assertEquals(listOf("1", "All", "All", "1", "100", "1"), listOf(R.id.numberUsageTillDate, R.id.number_totalStudents,
            R.id.number_assignedcourses, R.id.number_minimumOrderValue, R.id.number_couponUsageLimit, R.id.number_usagePerStudent).map { text(activity, it) })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.usageExhaustedLayout).visibility)
    }

    @Test
    fun anActiveCouponCannotBeDeletedButOnceDeactivatedItIs() {
        val activity = details("WELCOME20")
        // While the coupon is active, delete shows a ConfirmDialog2 and the stored coupon stays.
        activity.findViewById<View>(R.id.deleteLayout).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is ConfirmDialog2)
        assertTrue(coupon("WELCOME20") != null)

        activity.findViewById<View>(R.id.ll_makeInactive).performClick()
        // Making it inactive asks for confirmation. Afterwards the shown status, the stored active
        // flag and the button's label all change.
        confirm()
        waitFor { text(activity, R.id.couponStatus) == "Inactive" }
        assertEquals(false, coupon("WELCOME20")!!["active"].asBoolean)
        assertEquals(activity.getString(R.string.make_active), text(activity, R.id.makeinactive_button))

        activity.findViewById<View>(R.id.deleteLayout).performClick()
        activity.findViewById<TextView>(R.id.couponStatus).text = "" // filled again by the details fetch after the delete
        confirm()
        // Confirming the delete opens CouponListing, and the details are fetched again and show
        // Inactive. The stored coupon is marked deleted rather than removed.
        assertEquals(CouponListing::class.java.name, started(activity).component!!.className)
        waitFor { text(activity, R.id.couponStatus) == "Inactive" }
        assertEquals(true, coupon("WELCOME20")!!["deleted"].asBoolean)
        assertEquals(activity.getString(R.string.coupon_code_deleted), ShadowToast.getTextOfLatestToast())
        // The listing then shows only PHYSICS500, so the deleted coupon is left out of it.
        val list = open(CouponListing::class.java, Intent()).findViewById<ListView>(R.id.lv_coupon_lines)
        waitFor { list.adapter?.count == 1 }
        assertTrue(list.adapter.getItem(0).toString().startsWith("PHYSICS500"))
    }

    @Test
    fun usesPerStudentAreSetInTheirSheetUnlessAnotherTutorMadeTheCoupon() {
        val activity = details("WELCOME20")
        activity.findViewById<View>(R.id.usagePerStudent).performClick()
        // The sheet the click opened; the !! fails the test if it was not set.
        val sheet = activity.usagePerStudentSheet!!
        sheet.findViewById<EditText>(R.id.value)!!.setText("3")
        sheet.findViewById<View>(R.id.tvSave)!!.performClick()
        waitFor { text(activity, R.id.number_usagePerStudent) == "3" }
        assertEquals(3, coupon("WELCOME20")!!["userLimit"].asInt)
        assertEquals(activity.getString(R.string.usage_per_student_updated), ShadowToast.getTextOfLatestToast())

        // The non-editable screen refuses changes, such as to the minimum order value, with the
        // created-by-other-tutor toast.
        val other = details("WELCOME20", editable = false)
        other.findViewById<View>(R.id.ll_minimumOrderValue).performClick()
        assertEquals(other.getString(R.string.coupon_created_by_other_tutor), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sharesTheCodeAndItsDiscount() {
        val activity = details("WELCOME20")
        activity.findViewById<View>(R.id.ll_shareWhatsapp).performClick()
        // Sharing starts a chooser; the shared text is the EXTRA_TEXT of the intent wrapped in
        // EXTRA_INTENT.
        val shared = started(activity).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The text begins with the code and its discount and contains the orgCode parameter.
        assertTrue(shared, shared.startsWith("Use coupon code WELCOME20 to get 20% OFF.\n") && shared.contains("orgCode=valmera"))
    }

    @Test
    fun opensItsHistoryUsageStudentsCoursesAndTheListOnBack() {
        val activity = details("PHYSICS500")
        // Each row of the private coupon opens its own screen; started takes each intent in turn.
        listOf(R.id.tv_viewHistory to CouponHistory::class.java, R.id.tv_usageTillDate to CouponUsageDetails::class.java,
            R.id.tv_total_students to CouponStudentDetails::class.java, R.id.ll_assignedcourses to CouponSelectedCourses::class.java)
            .forEach { (row, screen) ->
                activity.findViewById<View>(row).performClick()
                assertEquals(screen.name, started(activity).component!!.className)
            }
        val history = open(CouponHistory::class.java, Intent().putExtra("PARAM_COUPON_CODE", "PHYSICS500"))
        val list = history.findViewById<ListView>(R.id.lv_coupon_lines)
        waitFor { list.adapter?.count == 1 }
        // The history's single entry is its creation line.
        assertEquals("Created by Asha Verma", list.adapter.getItem(0))

        val public = details("WELCOME20")
        public.findViewById<View>(R.id.tv_total_students).performClick()
        // For the public coupon, the students and courses rows open the selection and course-list
        // screens instead.
        assertEquals(CouponStudentSelection::class.java.name, started(public).component!!.className)
        public.findViewById<View>(R.id.ll_assignedcourses).performClick()
        assertEquals(CouponCourseDetails::class.java.name, started(public).component!!.className)

        // Back opens CouponListing and finishes this screen.
        public.onBackPressed()
        assertEquals(CouponListing::class.java.name, started(public).component!!.className)
        assertTrue(public.isFinishing)
    }
}
