/*
 * Exercises the course editing screen as a tutor against the backend's storeCourses records. It
 * covers saving edited fields, the client-side checks that refuse a save, validity options, the
 * installment notice and cover image upload. open signs in, builds the screen from createIntent
 * and waits for the course name to appear, so assertions and edits run against loaded values. Some
 * tests add properties to a stored course before opening it, so the screen loads that state. A
 * finishing activity with RESULT_OK marks a save, after which the stored record is read back
 * through course.
 */
package co.valmera.app.ui.common.videostore.editCourse

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import co.valmera.app.BackendTest
import co.valmera.app.R
import droidninja.filepicker.FilePickerActivity
import kotlinx.android.synthetic.main.activity_edit_course.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.util.Random
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class EditCourseActivityTest : BackendTest() {

    private fun open(courseId: Int): EditCourseActivity {
        signIn("tutor")
        val intent = EditCourseActivity.createIntent(ApplicationProvider.getApplicationContext(), courseId)
        val activity = Robolectric.buildActivity(EditCourseActivity::class.java, intent).setup().get()
        waitFor { activity.et_course_name.text.isNotEmpty() }
        return activity
    }

    /**
     * Looks up a backend course by id, and first throws if the id is absent. Tests that add
     * properties to the returned object before opening expect the screen to load them.
     */
    private fun course(id: Int) = backend.list("storeCourses").first { it["id"].asInt == id }

    @Test
    fun tutorEditsNamePriceAndValidity() {
        val activity = open(1)
        // Seeded course 1 loads with price 5000, the validity option selected and a value of 12.
        assertEquals("5000", activity.et_price.text.toString())
        assertTrue(activity.rb_validity.isChecked)
        assertEquals("12", activity.et_value.text.toString())

        activity.et_course_name.setText("Physics Masterclass")
        activity.et_price.setText("6000")
        activity.et_value.setText("18")
        activity.b_done.performClick()
        waitFor { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("Course updated successfully", ShadowToast.getTextOfLatestToast())
        val stored = course(1)
        assertEquals("Physics Masterclass", stored["name"].asString)
        assertEquals(6000, stored["price"].asInt)
        assertEquals(18, stored["expiryDateValue"].asInt)
        // Changing the value from 12 to 18 leaves expiryDateType at 2.
        assertEquals(2, stored["expiryDateType"].asInt)
    }

    @Test
    fun refusesShortNameAndPriceBelowResellerMinimum() {
        val own = open(1)
        // An empty name fails the minimum-length check, so the save is refused with a toast and
        // the screen stays open.
        own.et_course_name.setText("")
        own.b_done.performClick()
        assertEquals(own.getString(R.string.name_cant_less_than_4_char), ShadowToast.getTextOfLatestToast())
        assertFalse(own.isFinishing)
        own.et_course_name.setText("Physics Masterclass")
        // The second setText replaces the first, so the save sees a price of 0 and refuses it.
        own.et_price.setText("6000")
        own.et_price.setText("0")
        own.b_done.performClick()
        assertEquals(own.getString(R.string.please_input_correct_price), ShadowToast.getTextOfLatestToast())
        assertFalse(own.isFinishing)
        // Neither refused save reached the backend, so the seeded 5000 remains.
        assertEquals(5000, course(1)["price"].asInt)

        val resold = open(4)
        // Course 4 is a resold course. Its name field is disabled, and its price is checked
        // against a reseller minimum.
        assertFalse(resold.et_course_name.isEnabled)
        resold.et_price.setText("400")
        resold.b_done.performClick()
        // Only the fixed start of the message is compared, since more text follows the string
        // resource.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(resold.getString(R.string.reseller_selling_price_should_be_greater_than)))
        assertFalse(resold.isFinishing)
        // The refused 400 leaves the stored price at 800.
        assertEquals(800, course(4)["price"].asInt)
    }

    @Test
    fun validityOfTheUnitsFullLengthOpensAndSavesUnchanged() {
        // Seeds value 10 with type 3 before opening, so the screen loads a validity other than the
        // default.
        course(1).apply { addProperty("expiryDateValue", 10); addProperty("expiryDateType", 3) }
        val activity = open(1)
        // Waits until the value field has input filters, so the save runs only after the form has
        // applied its limits.
        waitFor { activity.et_value.filters.isNotEmpty() }
        assertEquals("10", activity.et_value.text.toString())
        activity.b_done.performClick()
        waitFor { activity.isFinishing }
        assertEquals(10, course(1)["expiryDateValue"].asInt)
        // Saving without edits must write back the same value and type that were loaded.
        assertEquals(3, course(1)["expiryDateType"].asInt)
    }

    @Test
    fun installmentNoticeShowsOnlyOnceShipmentChanges() {
        // Physical delivery and an active installment plan are both enabled in the stored course.
        course(1).apply { addProperty("isPhysicalDeliveryEnabled", 1); addProperty("isInstallmentEnabled", 1); addProperty("isInstallmentActive", 1) }
        val activity = open(1)
        val notice = activity.findViewById<TextView>(R.id.physical_shipment_installment_error_msg)
        assertEquals(View.GONE, notice.visibility)
        // The notice stays hidden on load and appears only after the shipment switch is toggled.
        activity.sw_offline_shipment.performClick()
        assertEquals(View.VISIBLE, notice.visibility)
    }

    @Test
    fun lifetimeIsSentWithTheDateType() {
        val activity = open(1)
        activity.rb_lifetime.performClick()
        // Choosing lifetime stores lifetime as 1 and expiryDateType as 0.
        activity.b_done.performClick()
        waitFor { activity.isFinishing }
        assertEquals(1, course(1)["lifetime"].asInt)
        assertEquals(0, course(1)["expiryDateType"].asInt)
    }

    private fun pickCover(activity: EditCourseActivity, width: Int, height: Int, noisy: Boolean) {
        // Writes a PNG of the given size into the cache dir. A noisy image gets pixels from a
        // Random with fixed seed 1, so its file is the same each run. A plain one stays all black,
        // since a new BufferedImage starts at zero.
        val file = File(activity.cacheDir, "cover_${width}x$height.png")
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val random = Random(1)
        if (noisy) for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, random.nextInt())
        ImageIO.write(image, "png", file)
        activity.iv_edit_course_cover.performClick()
        // The cover tap shows an options dialog, and its first option starts the file picker for
        // result.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_option_1).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FilePickerActivity::class.java.name, picker.intent.component!!.className)
        // Returns the file as a SELECTED_PHOTOS list of one Uri, the result shape the screen reads
        // from the picker.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("SELECTED_PHOTOS", arrayListOf(Uri.fromFile(file))))
    }

    @Test
    fun coverIsCheckedForShapeAndSizeThenUploaded() {
        // Grants camera and storage permissions first, so the cover option goes straight to the
        // picker.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = open(1)

        // A flat 40 by 40 image is reported as not good for a cover, and saving is then refused
        // with the size message.
        pickCover(activity, 40, 40, noisy = false)
        assertEquals(activity.getString(R.string.image_not_good_course_msg), activity.tv_course_info.text.toString())
        activity.b_done.performClick()
        assertEquals(activity.getString(R.string.profile_pic_should_be_1_10mb), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // No dialog may still be showing after the refused save.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })

        // A noisy 400 by 300 image is reported as fitting, and saving then uploads it.
        pickCover(activity, 400, 300, noisy = true)
        assertEquals(activity.getString(R.string.image_fits_perfectly_course_msg), activity.tv_course_info.text.toString())
        activity.b_done.performClick()
        waitFor { activity.isFinishing }
        val url = course(1)["thumbnail"].asString
        // The stored thumbnail must be under the backend's uploads path. The url itself is the
        // failure message.
        assertTrue(url, url.startsWith(backend.url + "uploads/"))
    }
}
