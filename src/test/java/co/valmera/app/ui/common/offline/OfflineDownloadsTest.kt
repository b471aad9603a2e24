/*
 * Checks the offline downloads screens as a signed-in student whose device is seeded with
 * downloads before each test. The tests cover the course list, the course's files, opening and
 * removing files, and the sort sheet. Assertions read the visible rows and the backend's
 * offlineContents array. rows forces a measure and layout so the RecyclerView creates child views
 * to read, and row picks one of those children by its content name.
 */
package co.valmera.app.ui.common.offline

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.ui.common.offline.download.OfflineDownloadActivity
import co.valmera.app.ui.common.offline.download.OfflineDownloadFilesActivity
import co.valmera.app.ui.common.pdfview.PdfViewerActivity
import androidx.appcompat.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.RadioButton
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OfflineDownloadsTest : BackendTest() {

    private val course = "JEE Physics Complete Course"

    @Before
    fun signInAndSeedTheDevice() {
        signIn("student")
        seedDownloads()
    }

    private fun rows(list: RecyclerView): List<String> {
        // Measuring with 0 specs and laying out at 720 x 1280 makes the RecyclerView attach rows;
        // only rows attached by that layout are read.
        list.measure(0, 0); list.layout(0, 0, 720, 1280)
        // File rows carry tv_content_name and course rows carry tv_course_name, so either one is
        // used.
        return (0 until list.childCount).map { (list.getChildAt(it).findViewById<TextView>(R.id.tv_content_name)
            ?: list.getChildAt(it).findViewById(R.id.tv_course_name)).text.toString() }
    }

    @Test
    fun coursesWithDownloadsShowTheirStorageAndOpenTheirFiles() {
        val activity = Robolectric.buildActivity(OfflineDownloadActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.offline_download_recyclerview)
        waitFor { list.adapter!!.itemCount == 1 }
        assertEquals(listOf(course), rows(list))
        // The count in the title is 2, matching the two files that the course's own list shows in
        // openFiles.
        assertEquals("My Downloads (2)", activity.supportActionBar!!.title)

        // option_1 opens a bottom sheet that states how much storage downloads use.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.option_1))
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(sheet.findViewById<TextView>(R.id.tv_video_storage)!!.text.startsWith("Downloads use"))

        list.getChildAt(0).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(OfflineDownloadFilesActivity::class.java.name, next.component!!.className)
        assertEquals(course, next.getStringExtra(OfflineDownloadFilesActivity.PARAM_COURSE_NAME))
    }

    private fun openFiles(): Pair<OfflineDownloadFilesActivity, RecyclerView> {
        val intent = Intent().putExtra(OfflineDownloadFilesActivity.PARAM_COURSE_NAME, course)
        val activity = Robolectric.buildActivity(OfflineDownloadFilesActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.offline_download_files_recyclerview)
        // Returns only once both seeded files are listed.
        waitFor { list.adapter!!.itemCount == 2 }
        return activity to list
    }

    /**
     * Searches only attached children and throws if no row has that exact name.
     */
    private fun row(list: RecyclerView, name: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tv_content_name).text == name }

    @Test
    fun filesOpenTheDocumentAndRemoveTheVideo() {
        val (activity, list) = openFiles()
        // Sorted, because the list order depends on the sort in force.
        assertEquals(listOf("Course introduction", "Mechanics notes"), rows(list).sorted())
        assertEquals(course, activity.supportActionBar!!.title)

        row(list, "Mechanics notes").performClick()
        val pdf = shadowOf(activity).nextStartedActivity
        assertEquals(PdfViewerActivity::class.java.name, pdf.component!!.className)
        // The document opens in PdfViewerActivity from its file 203.pdf in the offline directory.
        assertEquals(File(ValmeraApplication.instance.offlineDirectory, "203.pdf").path, pdf.getStringExtra("PARAM_DOC_FILE"))

        row(list, "Course introduction").findViewById<View>(R.id.iv_download).performClick()
        // Runs pending fragment transactions and main looper tasks so the confirmation dialog
        // exists before it is read as the latest dialog.
        activity.supportFragmentManager.executePendingTransactions()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("Mechanics notes"), rows(list))
        // Confirming removes entry 201, the Course introduction video, from the backend.
        assertTrue(backend.list("offlineContents").none { it["id"].asString == "201" })
    }

    @Test
    fun aDocumentWhoseFileIsGoneIsRemovedWithItsMessage() {
        val (activity, list) = openFiles()
        // The file is removed from disk while its entry stays, so the click finds it missing.
        File(ValmeraApplication.instance.offlineDirectory, "203.pdf").delete()
        row(list, "Mechanics notes").performClick()
        assertEquals(activity.getString(R.string.file_missing_error), ShadowToast.getTextOfLatestToast())
        waitFor { backend.list("offlineContents").none { it["id"].asString == "203" } }
        waitFor { list.adapter!!.itemCount == 1 }
    }

    @Test
    fun theSortSheetShowsTheSortInForceAndClosingItChangesNothing() {
        val (activity, list) = openFiles()
        activity.findViewById<View>(R.id.tv_sort).performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        sheet.findViewById<RadioButton>(R.id.radio_btn_two)!!.performClick()
        sheet.findViewById<View>(R.id.b_apply)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The second sort option puts Mechanics notes before Course introduction.
        assertEquals(listOf("Mechanics notes", "Course introduction"), rows(list))

        activity.findViewById<View>(R.id.tv_sort).performClick()
        val again = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(again.findViewById<RadioButton>(R.id.radio_btn_two)!!.isChecked)
        // Closing with iv_close applies nothing, so the second option stays in force.
        again.findViewById<View>(R.id.iv_close)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // deepCopy leaves the existing entry untouched, while the copy keeps its course and other
        // fields and becomes Optics notes with id 204.
        backend.array("offlineContents").add(backend.list("offlineContents").last().deepCopy().apply {
            addProperty("id", "204"); addProperty("name", "Optics notes") })
        activity.refresh()
        waitFor { list.adapter!!.itemCount == 3 }
        // After refresh, the sort still in force places the new entry first of three.
        assertEquals(listOf("Optics notes", "Mechanics notes", "Course introduction"), rows(list))
    }
}
