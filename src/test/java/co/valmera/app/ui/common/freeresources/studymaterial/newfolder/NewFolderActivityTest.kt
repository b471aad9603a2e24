/*
 * Tests the screen that creates or renames a study-material folder. The first test takes the whole
 * path: tapping categories starts SelectTagsActivity, the picker is built from that captured
 * intent, its result is handed back with receiveResult, and saving posts the named, tagged folder
 * to the backend. A second screen, opened with the folder's id, name and tag, then renames it in
 * place. The empty-name test checks that saving is refused with a toast and that nothing is
 * stored.
 */
package co.valmera.app.ui.common.freeresources.studymaterial.newfolder

import android.app.Activity
import android.content.Intent
import android.widget.CheckBox
import android.widget.LinearLayout
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.common.freeresources.selecttags.SelectTagsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NewFolderActivityTest : BackendTest() {

    /**
     * Signs in before every build, so each screen in a test starts from the tutor's session.
     */
    private fun open(intent: Intent): NewFolderActivity {
        signIn("tutor")
        return Robolectric.buildActivity(NewFolderActivity::class.java, intent).setup().get()
    }

    /**
     * Saving goes through the options menu item option_1, the same path a toolbar tap takes, after
     * the name field has been filled.
     */
    private fun save(screen: NewFolderActivity, name: String) {
        screen.binding.etFolderName.setText(name)
        screen.onOptionsItemSelected(RoboMenuItem(R.id.option_1))
    }

    @Test
    fun aFolderIsCreatedWithATagAndThenRenamed() {
        val screen = open(Intent().putExtra("PARAM_TYPE", 1))
        screen.binding.categoriesLayout.performClick()
        // Waits until the start is recorded; peek leaves the intent in the queue so
        // nextStartedActivity can still take it.
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        val pick = shadowOf(screen).nextStartedActivity
        assertEquals(SelectTagsActivity::class.java.name, pick.component!!.className)
        val picker = Robolectric.buildActivity(SelectTagsActivity::class.java, pick).setup().get()
        (picker.findViewById<LinearLayout>(R.id.ll_tags).getChildAt(0) as CheckBox).performClick()
        picker.findViewById<android.view.View>(R.id.btn_tags_done).performClick()
        // Robolectric does not pass results between activities, so the picker's result code and
        // intent are delivered to the folder screen by hand.
        shadowOf(screen).receiveResult(pick, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The first tag in the picker is the one shown here as "Physics", with id 1 stored below.
        assertEquals("Physics", screen.binding.tvCategories.text.toString())

        save(screen, "Mechanics notes")
        waitFor { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val folder = backend.list("resourceFolders").single()
        assertEquals("Mechanics notes", folder["name"].asString)
        assertEquals(listOf(1), folder["tagIds"].asJsonArray.map { it.asInt })

        // With PARAM_ID, PARAM_NAME and PARAM_TAGS the screen opens the existing folder, and
        // PARAM_TAGS fills the category label without visiting the picker.
        val edit = open(Intent().putExtra("PARAM_TYPE", 4).putExtra("PARAM_ID", folder["id"].asInt)
            .putExtra("PARAM_NAME", "Mechanics notes").putParcelableArrayListExtra("PARAM_TAGS", arrayListOf(NameId("Physics", 1))))
        assertEquals("Physics", edit.binding.tvCategories.text.toString())
        save(edit, "Mechanics revision")
        waitFor { edit.isFinishing }
        assertEquals("Mechanics revision", shadowOf(edit).resultIntent.getStringExtra("PARAM_FOLDER_NAME"))
        // There is still a single record with its tag list unchanged, so the rename updates the
        // folder instead of adding one.
        assertEquals("Mechanics revision", backend.list("resourceFolders").single()["name"].asString)
        assertEquals(listOf(1), backend.list("resourceFolders").single()["tagIds"].asJsonArray.map { it.asInt })
    }

    @Test
    fun anEmptyNameIsRefused() {
        val screen = open(Intent().putExtra("PARAM_TYPE", 3))
        save(screen, "")
        // The refusal leaves the screen open and the backend's folder list empty.
        assertEquals(screen.getString(R.string.enter_folder_name), ShadowToast.getTextOfLatestToast())
        assertTrue(!screen.isFinishing)
        assertTrue(backend.list("resourceFolders").isEmpty())
    }
}
