/*
 * Checks UserProfileActivity for student 2, as a tutor: its six tabs and header, and picture
 * changes driven by calling onBottomSheetItemSelected directly. The FilePicker request is answered
 * with a file from the cache directory. Item id 10 leads to the picker and an upload, and item id
 * 11 clears the picture. Results are read from the backend user record and the latest toast. The
 * second test shows a file under 1 KB being refused on the spot.
 */
package co.valmera.app.ui.common.userprofile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.app.Application
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.ui.common.bottomSheet.MyBottomSheetDTO
import co.valmera.app.ui.common.userprofile.info.InfoTabFragment
import droidninja.filepicker.FilePickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UserProfileActivityTest : BackendTest() {

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun tutorSeesTheStudentsTabsThenChangesAndRemovesThePicture() {
        signIn("tutor")
        // Both permissions are granted up front, so picking a picture is not held up by a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java, UserProfileActivity.createIntent(app, "2")).setup().get()
        val pager = profile.findViewById<ViewPager>(R.id.viewPagerProfileTabs)
        // Tabs load asynchronously; the adapter count reaching 6 signals that they are in place.
        waitFor { pager.adapter?.count == 6 }
        assertEquals(listOf("info", "batches", "courses", "performance", "payments", "assignments"),
            (0 until 6).map { pager.adapter!!.getPageTitle(it).toString() })
        assertEquals("Rohan Mehta", profile.findViewById<TextView>(R.id.userName).text.toString())
        val info = (pager.adapter as co.valmera.app.ui.common.utils.adapters.CourseTabsAdapter).getItem(0) as InfoTabFragment
        // The info tab counts as loaded once its ll_tab_items has at least one child; a missing
        // view counts as zero.
        waitFor { info.view?.findViewById<LinearLayout>(R.id.ll_tab_items)?.childCount ?: 0 > 0 }

        val picture = File(profile.cacheDir, "rohan.png")
        // 4096 bytes of varied content, above the 1 KB floor the second test checks.
        picture.writeBytes(ByteArray(4096) { it.toByte() })
        profile.onBottomSheetItemSelected(MyBottomSheetDTO("", null, 10), null)
        val pick = shadowOf(profile).nextStartedActivityForResult
        assertEquals(FilePickerActivity::class.java.name, pick.intent.component!!.className)
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("SELECTED_PHOTOS", arrayListOf(Uri.fromFile(picture))))
        // The upload is done once user 2's imageUrl points under /uploads/; the toast then
        // confirms it in the UI.
        waitFor { backend.user(2)!!["imageUrl"]?.asString?.contains("/uploads/") == true }
        waitFor { ShadowToast.getTextOfLatestToast() == profile.getString(R.string.profile_image_updated) }

        profile.onBottomSheetItemSelected(MyBottomSheetDTO("", null, 11), null)
        // Removal must leave imageUrl as an empty string; a missing field would fail here instead.
        waitFor { backend.user(2)!!["imageUrl"].asString.isEmpty() }
        waitFor { ShadowToast.getTextOfLatestToast() == profile.getString(R.string.profile_image_removed) }
    }

    @Test
    fun aPictureUnder1KbIsRefusedWithNeitherLoadingLeftNorTheHeaderChanged() {
        signIn("tutor")
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java, UserProfileActivity.createIntent(app, "2")).setup().get()
        waitFor { profile.findViewById<TextView>(R.id.userName).text.toString() == "Rohan Mehta" }
        val header = profile.findViewById<ImageView>(R.id.profilePicture)
        val shown = header.drawable
        val picture = File(profile.cacheDir, "tiny.png")
        // 100 bytes, under 1 KB.
        picture.writeBytes(ByteArray(100))
        profile.onBottomSheetItemSelected(MyBottomSheetDTO("", null, 10), null)
        val pick = shadowOf(profile).nextStartedActivityForResult
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("SELECTED_PHOTOS", arrayListOf(Uri.fromFile(picture))))
        // Checked right after receiveResult with no wait, so the refusal must happen synchronously
        // while the result is handled.
        assertEquals(profile.getString(R.string.profile_pic_should_be_1_10mb), ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
        // assertSame requires the very same drawable object, so even reloading an identical
        // picture would fail.
        assertSame(shown, header.drawable)
    }
}
