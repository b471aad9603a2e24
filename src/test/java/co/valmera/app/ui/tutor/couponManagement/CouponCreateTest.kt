/*
 * Tests coupon creation and course editing as a tutor against the backend. Creation runs through
 * three screens in order: CouponCreateDiscountType for the type, amount and dates; CreateCoupon
 * for the name, code and limits; and CouponCourseDetails for the courses. When a private coupon is
 * edited, CouponStudentSelection follows the course step. Each step passes its data on in the
 * intent it starts, and next opens the screen that intent names, so tests chain the steps as a
 * user would. Single screens can also be opened directly with a hand-built intent. Results are
 * read from the screens, toasts, dialogs and the backend's stored coupons.
 */
package co.valmera.app.ui.tutor.couponManagement

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.ui.common.dialogs.pickers.DatePickerDialog
import co.valmera.app.ui.common.dialogs.timepicker.TimePickerFragment
import co.valmera.app.ui.common.videostore.genericfilters.GenericFilterBottomSheet
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails
import co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType.CouponCreateDiscountType
import co.valmera.app.ui.tutor.couponManagement.couponStudentSelection.CouponStudentSelection
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails
import co.valmera.app.ui.tutor.couponManagement.createCoupon.CreateCoupon
import com.google.gson.JsonObject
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
class CouponCreateTest : BackendTest() {

    @Before
    fun tutor() {
        signIn("tutor")
    }

    /**
     * The component is set on every intent, which also replaces the one already on an intent
     * passed on from next.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(cls, intent.setClassName("com.example.academy", cls.name)).setup().get()

    /** Waits for [activity] to start a screen and opens it. */
    private fun <T : Activity> next(activity: Activity, cls: Class<T>): T {
        // peek leaves the intent queued, so the next line can take it.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return open(cls, intent)
    }

    /**
     * setText fires the field's text watchers as typing would, which the validation checks in
     * these tests depend on.
     */
    private fun text(activity: Activity, id: Int, value: String) = activity.findViewById<EditText>(id).setText(value)

    /**
     * Null if no stored coupon has this code. Codes are stored in upper case, so callers pass that
     * form.
     */
    private fun coupon(code: String): JsonObject? = backend.list("coupons").firstOrNull { it["code"].asString == code }

    /**
     * Measured and laid out at 1080 by 1920 so the RecyclerView creates its child views before
     * they are searched.
     */
    private fun courses(activity: Activity): RecyclerView = activity.findViewById<RecyclerView>(R.id.rvCourses).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /**
     * Searches the laid-out children, not the adapter, so the course must be on screen; first
     * throws if no child has this name.
     */
    private fun checkCourse(activity: Activity, name: String) {
        val list = courses(activity)
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_course_name).text == name }
            .findViewById<CheckBox>(R.id.cb_course).performClick()
    }

    /**
     * Builds the intent that opens the course step directly, with the coupon type and the JSON
     * bundle normally handed on by the earlier steps.
     */
    private fun couponIntent(type: String, bundle: String) = Intent().putExtra("PARAM_COUPON_TYPE", type).putExtra("PARAM_COUPON_BUNDLE", bundle)

    @Test
    fun aPercentCouponForTwoCoursesIsCreatedThroughTheThreeSteps() {
        val step1 = open(CouponCreateDiscountType::class.java)
        step1.findViewById<View>(R.id.percentageDisc).performClick()
        text(step1, R.id.discountAmount, "20")
        step1.findViewById<View>(R.id.checkbox1).performClick()
        step1.findViewById<View>(R.id.button).performClick()

        val step2 = next(step1, CreateCoupon::class.java)
        text(step2, R.id.couponName, "Diwali offer")
        text(step2, R.id.couponCode, "diwali20")
        // The typed code is checked with the server; the green tick means it is free, and the test
        // waits for it before going on.
        waitFor { step2.findViewById<View>(R.id.greenTick).visibility == View.VISIBLE }
        // Assigning to specific courses makes the course list the next screen.
        step2.findViewById<View>(R.id.assignSpecific).performClick()
        step2.findViewById<View>(R.id.button).performClick()

        val step3 = next(step2, CouponCourseDetails::class.java)
        // All four of the backend's courses are offered before two are checked.
        waitFor { courses(step3).adapter!!.itemCount == 4 }
        checkCourse(step3, "JEE Physics Complete Course")
        checkCourse(step3, "JEE Chemistry Crash Course")
        step3.findViewById<View>(R.id.button).performClick()

        val details = next(step3, CouponDetails::class.java)
        // The code typed in lower case is stored and shown in upper case.
        assertEquals("DIWALI20", details.couponCode)
        assertEquals(step3.getString(R.string.coupon_created_successfully), ShadowToast.getTextOfLatestToast())
        val stored = coupon("DIWALI20")!!
        assertEquals("PERCENTAGE", stored["discountType"].asString)
        // The stored coupon keeps the percentage type, the amount 20 as a number, endDateTime "-1"
        // and the ids of the two checked courses, in order.
        assertEquals(20.0, stored["amount"].asDouble, 0.0)
        assertEquals("-1", stored["endDateTime"].asString)
        assertEquals(listOf(1, 2), stored.getAsJsonArray("courseIds").map { it.asInt })
    }

    @Test
    fun aTakenCodeAShortCodeAPastStartAndARejectedPercentAreRefused() {
        val step2 = open(CreateCoupon::class.java, Intent().putExtra("PARAM_COUPON_BUNDLE", "{}"))
        val error = step2.findViewById<TextView>(R.id.couponCodeError)
        // welcome20 matches an existing coupon, so the server check shows the not-available error
        // and the button stays disabled.
        text(step2, R.id.couponCode, "welcome20")
        waitFor { error.text == step2.getString(R.string.coupon_code_not_available) }
        assertFalse(step2.findViewById<View>(R.id.button).isEnabled)
        // ABCD has four characters, under the five-character minimum; this error is asserted at
        // once, without a wait.
        text(step2, R.id.couponCode, "ABCD")
        assertEquals(step2.getString(R.string.coupon_code_atleast_5_char), error.text)
        assertEquals(View.VISIBLE, error.visibility)

        val step1 = open(CouponCreateDiscountType::class.java)
        // The shown start is kept so the test can check that a refused pick leaves it unchanged.
        val start = step1.findViewById<TextView>(R.id.startDateTime).text.toString()
        step1.findViewById<View>(R.id.startDateTime).performClick()
        val yesterday = Calendar.getInstance().apply { add(Calendar.DATE, -1) }
        // The picker callbacks are called directly with yesterday's date and then 10:00; setting
        // the date is what opens the time picker.
        step1.datePickerDialogFragment.onDateSet(null, yesterday[Calendar.YEAR], yesterday[Calendar.MONTH], yesterday[Calendar.DATE])
        waitFor { step1.supportFragmentManager.findFragmentByTag(TimePickerFragment.TAG) != null }
        (step1.supportFragmentManager.findFragmentByTag(TimePickerFragment.TAG) as TimePickerFragment).onTimeSet(null, 10, 0)
        // A start before the current time is refused with a toast, and the field keeps its earlier
        // text.
        assertEquals(step1.getString(R.string.start_date_shoule_be_after_current_time), ShadowToast.getTextOfLatestToast())
        assertEquals(start, step1.findViewById<TextView>(R.id.startDateTime).text.toString())

        step1.findViewById<View>(R.id.percentageDisc).performClick()
        // A 95 percent discount is refused: a dialog with the invalid-percent message appears and
        // no next screen starts.
        text(step1, R.id.discountAmount, "95")
        step1.findViewById<View>(R.id.checkbox1).performClick()
        step1.findViewById<View>(R.id.button).performClick()
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == step1.getString(R.string.invalid_percent_amount) }
        assertEquals(null, shadowOf(step1).peekNextStartedActivity())
    }

    @Test
    fun switchingTheTypeResetsTheStartThatTheEndIsCheckedAgainst() {
        val step1 = open(CouponCreateDiscountType::class.java)
        val fm = step1.supportFragmentManager
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DATE, 1) }
        step1.findViewById<View>(R.id.startDateTime).performClick()
        step1.datePickerDialogFragment.onDateSet(null, tomorrow[Calendar.YEAR], tomorrow[Calendar.MONTH], tomorrow[Calendar.DATE])
        waitFor { fm.findFragmentByTag(TimePickerFragment.TAG) != null }
        val startTime = fm.findFragmentByTag(TimePickerFragment.TAG) as TimePickerFragment
        startTime.onTimeSet(null, 10, 0)
        // The start is tomorrow at 10:00 when the discount type is switched. The end picked below,
        // two minutes from now, falls before that start, so its acceptance shows the switch reset
        // the start.
        step1.findViewById<View>(R.id.percentageDisc).performClick()

        val soon = Calendar.getInstance().apply { add(Calendar.MINUTE, 2) }
        step1.findViewById<View>(R.id.endDateTime).performClick()
        // The end field opens a new DatePickerDialog; !== compares identity, so this waits until
        // the fragment under the tag is no longer the start's picker.
        waitFor { fm.findFragmentByTag(DatePickerDialog.TAG) !== step1.datePickerDialogFragment }
        (fm.findFragmentByTag(DatePickerDialog.TAG) as DatePickerDialog).onDateSet(null, soon[Calendar.YEAR], soon[Calendar.MONTH], soon[Calendar.DATE])
        // Likewise, the time picker must be a new instance, not the one used for the start.
        waitFor { fm.findFragmentByTag(TimePickerFragment.TAG) !== startTime }
        (fm.findFragmentByTag(TimePickerFragment.TAG) as TimePickerFragment).onTimeSet(null, soon[Calendar.HOUR_OF_DAY], soon[Calendar.MINUTE])
        // A non-empty end field means the end was accepted.
        assertTrue(step1.findViewById<TextView>(R.id.endDateTime).text.isNotEmpty())
    }

    @Test
    fun editingAPrivateCouponFillsTheStepsAndGoesThroughItsStudents() {
        // Edit mode is opened by code; step 1 then loads that coupon and fills its fields.
        val edit = Intent().putExtra("PARAM_EDIT_COUPON", true).putExtra("PARAM_COUPON_CODE", "PHYSICS500")
        val step1 = open(CouponCreateDiscountType::class.java, edit)
        val amount = step1.findViewById<EditText>(R.id.discountAmount)
        // When editing, the amount and discount type are locked, and the minimum order value is
        // filled in as well.
        waitFor { amount.text.toString() == "500" }
        assertFalse(amount.isEnabled)
        assertFalse(step1.findViewById<View>(R.id.percentageDisc).isEnabled)
        assertEquals("1000", step1.findViewById<EditText>(R.id.minOrderValue).text.toString())
        step1.findViewById<View>(R.id.button).performClick()

        val step2 = next(step1, CreateCoupon::class.java)
        assertEquals("Physics flat off", step2.findViewById<EditText>(R.id.couponName).text.toString())
        // The code is fixed when editing, but the name can still be changed.
        assertFalse(step2.findViewById<View>(R.id.couponCode).isEnabled)
        text(step2, R.id.couponName, "Physics big offer")
        step2.findViewById<View>(R.id.button).performClick()

        val step3 = next(step2, CouponCourseDetails::class.java)
        waitFor { courses(step3).adapter!!.itemCount == 3 }
        checkCourse(step3, "JEE Maths Test Series")
        step3.findViewById<View>(R.id.button).performClick()

        // For this private coupon, the student step follows the courses.
        val students = next(step3, CouponStudentSelection::class.java)
        val list = students.findViewById<android.widget.ListView>(R.id.lv_coupon_lines)
        waitFor { list.adapter?.count == 1 }
        // Checks the first and only student without a click.
        list.setItemChecked(0, true)
        students.findViewById<View>(R.id.b_coupon_lines_submit).performClick()
        next(students, CouponDetails::class.java)
        // The stored coupon takes the new name and exactly the course and student checked during
        // the edit: course 3 and student 2.
        val stored = coupon("PHYSICS500")!!
        assertEquals("Physics big offer", stored["name"].asString)
        assertEquals(listOf(3), stored.getAsJsonArray("courseIds").map { it.asInt })
        assertEquals(listOf(2), stored.getAsJsonArray("studentIds").map { it.asInt })
    }

    @Test
    fun coursesAreFilteredAndSearched() {
        val step3 = open(CouponCourseDetails::class.java, couponIntent("PUBLIC_STUDENT_SPECIFIC_COURSES", "{\"minimumCartValueAllowed\":1}"))
        // filters is a private field read by reflection. The wait needs both the four courses and
        // a non-empty filters list before the filter button is used.
        val filters = CouponCourseDetails::class.java.getDeclaredField("filters").apply { isAccessible = true }
        waitFor { courses(step3).adapter!!.itemCount == 4 && (filters.get(step3) as List<*>).isNotEmpty() }
        step3.findViewById<View>(R.id.tvFilter).performClick()
        // The sheet is added by tag, and its view exists only once the fragment has been created.
        waitFor { (step3.supportFragmentManager.findFragmentByTag("GENERIC_FILTER_BOTTOM_SHEET") as GenericFilterBottomSheet?)?.view != null }
        val sheet = (step3.supportFragmentManager.findFragmentByTag("GENERIC_FILTER_BOTTOM_SHEET") as GenericFilterBottomSheet).requireView()
        // The Algebra option is found by its text; first throws if no such view is shown.
        ArrayList<View>().also { sheet.findViewsWithText(it, "Algebra", View.FIND_VIEWS_WITH_TEXT) }.first().performClick()
        sheet.findViewById<View>(R.id.tv_apply).performClick()
        // With the Algebra filter applied, only Algebra Foundations is left.
        waitFor { courses(step3).adapter!!.itemCount == 1 }
        assertEquals("Algebra Foundations", courses(step3).getChildAt(0).findViewById<TextView>(R.id.tv_course_name).text)

        // Searching for Chem ends with the empty view shown.
        text(step3, R.id.et_search, "Chem")
        waitFor { step3.findViewById<View>(R.id.ll_no_content).visibility == View.VISIBLE }
    }

    @Test
    fun aCouponsCourseListIsEditedToOneCourse() {
        // SPECIFIC_COURSE_EDIT with PARAM_COUPON_COURSE_EDIT opens the course step for an existing
        // coupon, titled with the edit-course-list string.
        val step3 = open(CouponCourseDetails::class.java, Intent().putExtra("PARAM_COUPON_TYPE", "SPECIFIC_COURSE_EDIT")
            .putExtra("PARAM_COUPON_COURSE_EDIT", true).putExtra("PARAM_COUPON_CODE", "WELCOME20").putExtra("PARAM_MINIMUM_CART_VALUE", "1"))
        assertEquals(step3.getString(R.string.edit_course_list), step3.supportActionBar!!.title)
        waitFor { courses(step3).adapter!!.itemCount == 4 }
        checkCourse(step3, "JEE Maths Test Series")
        step3.findViewById<View>(R.id.button).performClick()
        next(step3, CouponDetails::class.java)
        assertEquals(step3.getString(R.string.coupon_course_updated), ShadowToast.getTextOfLatestToast())
        // After one course is checked and saved, the stored list is exactly course 3.
        assertEquals(listOf(3), coupon("WELCOME20")!!.getAsJsonArray("courseIds").map { it.asInt })
    }

    @Test
    fun aCartValueAboveEveryCourseShowsTheEmptyList() {
        // A minimum cart value of 10000 leaves no course offered, so the adapter is empty and the
        // empty view shows.
        val step3 = open(CouponCourseDetails::class.java, couponIntent("PUBLIC_STUDENT_SPECIFIC_COURSES", "{\"minimumCartValueAllowed\":10000}"))
        waitFor { step3.findViewById<View>(R.id.ll_no_content).visibility == View.VISIBLE }
        assertEquals(0, courses(step3).adapter!!.itemCount)
    }

    @Test
    fun bothUnlimitedLimitsWithAShortNameAskForTheMissingFields() {
        val step2 = open(CreateCoupon::class.java, Intent().putExtra("PARAM_COUPON_BUNDLE", "{}"))
        // Both unlimited boxes are ticked and the name has only two characters. Saving gives the
        // compulsory-fields toast, and the per-student limit error stays hidden.
        step2.findViewById<View>(R.id.chk_coupon_unlimited).performClick()
        step2.findViewById<View>(R.id.chk_per_student).performClick()
        text(step2, R.id.couponName, "ab")
        step2.findViewById<View>(R.id.button).performClick()
        assertEquals(step2.getString(R.string.enter_all_compulsory_fields), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, step2.findViewById<View>(R.id.editStudentMaximumError).visibility)
    }
}
