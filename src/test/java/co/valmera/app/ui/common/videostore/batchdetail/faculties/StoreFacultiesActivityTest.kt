/*
 * Drives the course faculties screen under Robolectric as a tutor against the test backend. It
 * checks the faculty list, the add sheet and its recommendation, removal, search, and the
 * permission and contacts screens it starts. Each test builds the activity from an intent carrying
 * course id 1, then waits on the list adapter's item count before acting, because the rows load
 * asynchronously. Every change is confirmed twice: on screen through the heading count and toasts,
 * and in the backend's batchMembers records through courseFaculties. confirm presses dialog
 * buttons by their visible label, not by id.
 */
package co.valmera.app.ui.common.videostore.batchdetail.faculties

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.ui.common.videostore.batchdetail.faculties.permissions.StoreFacultyPermissionActivity
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts.AddStudentFromContactsActivity
import kotlinx.android.synthetic.main.activity_store_faculties.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StoreFacultiesActivityTest : BackendTest() {

    /**
     * Returns the names of batch members whose target is course_faculty and whose key is course:1,
     * in backend list order. Tests compare this ordered list, so a newly added faculty is expected
     * at the end.
     */
    private fun courseFaculties() = backend.list("batchMembers")
        .filter { it["target"].asString == "course_faculty" && it["key"].asString == "course:1" }.map { it["name"].asString }

    private fun confirm(dialog: Dialog, label: String) {
        // A depth-first walk that collects every Button in a view tree, at any nesting depth.
        // Views that are neither buttons nor groups add nothing.
        fun buttons(v: View): List<Button> = when (v) {
            is Button -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) }
            else -> emptyList()
        }
        // first throws if no button's text equals the label exactly, which fails the test. The
        // dialog must already have a window for decorView to exist.
        buttons(dialog.window!!.decorView).first { it.text == label }.performClick()
    }

    @Test
    fun theSeededCourseListsItsFacultiesAndOneIsAddedAndAnotherRemoved() {
        signIn("tutor")
        // Setting param_add_faculty to true makes the screen open the add sheet on start; the
        // sheet is checked below.
        val intent = Intent().putExtra("param_course_id", 1).putExtra("param_add_faculty", true)
        val screen = Robolectric.buildActivity(StoreFacultiesActivity::class.java, intent).setup().get()
        val list = screen.rv_store_faculties
        // The seeded course starts with two faculties. Waiting on the count lets the load finish
        // before the heading, which carries the count, is read.
        waitFor { list.adapter!!.itemCount == 2 }
        assertEquals("Faculties of JEE Physics Complete Course (2)", screen.tv_faculties_course.text.toString())

        // param_add_faculty opened the add sheet with the server's recommendation
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        val recommended = sheet.findViewById<RecyclerView>(R.id.rv_recommended_faculties)
        // The recommended list binds after the sheet is shown, so position 0 may not have a view
        // holder yet.
        waitFor { recommended.findViewHolderForAdapterPosition(0) != null }
        recommended.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Tapping a recommendation shows another dialog, now the latest one. Its yes_please button
        // confirms the add.
        confirm(ShadowDialog.getLatestDialog(), screen.getString(R.string.yes_please))
        waitFor { list.adapter!!.itemCount == 3 }
        // The added faculty is last in backend order, and the two seeded ones keep their places.
        assertEquals(listOf("Vikram Rao", "Neha Singh", "Pooja Nair"), courseFaculties())
        assertEquals("1 of 1 contacts added", ShadowToast.getTextOfLatestToast())
        assertEquals("Faculties of JEE Physics Complete Course (3)", screen.tv_faculties_course.text.toString())

        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        // Removal goes through the row's remove icon and then a second confirmation dialog, not
        // through a tap on the row itself.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.iv_remove_faculty).performClick()
        confirm(ShadowDialog.getLatestDialog(), screen.getString(R.string.yes_remove))
        waitFor { list.adapter!!.itemCount == 2 }
        // Removing row 0 drops the first seeded faculty from the backend list.
        assertEquals(listOf("Neha Singh", "Pooja Nair"), courseFaculties())
        assertEquals("Faculty removed", ShadowToast.getTextOfLatestToast())
        assertEquals("Faculties of JEE Physics Complete Course (2)", screen.tv_faculties_course.text.toString())

        screen.onBackPressed()
        // After the add and the remove, going back must leave RESULT_OK as the result code.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun searchNarrowsTheListAndContactsAndPermissionsOpenTheirScreens() {
        signIn("tutor")
        val screen = Robolectric.buildActivity(StoreFacultiesActivity::class.java,
            Intent().putExtra("param_course_id", 1)).setup().get()
        waitFor { screen.rv_store_faculties.adapter!!.itemCount == 2 }
        screen.tv_view_faculty_permission.performClick()
        // The permission screen is built from the exact intent the faculties screen started.
        val permissions = Robolectric.buildActivity(StoreFacultyPermissionActivity::class.java,
            shadowOf(screen).nextStartedActivity).setup().get()
        assertTrue(permissions.findViewById<TextView>(R.id.tv_faculty_permissions).text.contains("Answer students' doubts"))
        screen.search_view.setQuery("neha", false)
        // The query neha narrows the list to one row.
        waitFor { screen.rv_store_faculties.adapter!!.itemCount == 1 }
        // a query cleared before its search runs leaves the whole list
        screen.search_view.setQuery("vik", false)
        screen.search_view.setQuery("", false)
        // Here waitFor only polls the clock until 1500 ms have passed. This gives a still-queued
        // search for vik time to fire, before the test checks that both rows remain.
        val later = System.currentTimeMillis() + 1500
        waitFor { System.currentTimeMillis() > later }
        assertEquals(2, screen.rv_store_faculties.adapter!!.itemCount)

        screen.tv_add_faculty.performClick()
        // The add sheet's add-from-contacts option starts the contacts screen instead of adding
        // directly.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_add_from_contacts).performClick()
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(AddStudentFromContactsActivity::class.java.name, started.component!!.className)
        assertEquals(1, started.getIntExtra("param_course_id", -1))
        // The contacts screen gets the same course id and a flag keyed PARAM_ADD_FACULTY in upper
        // case, unlike the lower-case param_add_faculty this screen itself receives.
        assertTrue(started.getBooleanExtra("PARAM_ADD_FACULTY", false))
    }
}
