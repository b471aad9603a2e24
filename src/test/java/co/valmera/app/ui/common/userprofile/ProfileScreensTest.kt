/*
 * Covers profile detail screens for student 2, as a tutor: the picture viewer, adding and editing
 * a parent, and EditUserProfile sections for documents and bank details. EditUserProfile receives
 * a section fetched live through ProfileService. row forces the list to lay out so that view
 * holders exist before their fields are typed into. Saves start from onOptionsItemSelected with
 * option_1, and the saving tests check the outcome in the backend's state as well as in toasts and
 * result codes.
 */
package co.valmera.app.ui.common.userprofile

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.data.model.studentprofile.info.InfoAdapterModel
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.network.services.ProfileService
import co.valmera.app.ui.common.edituserprofile.EditUserProfile
import co.valmera.app.ui.common.userprofile.editparent.AddEditParentActivity
import co.valmera.app.ui.tutor.studentDetails.addparent.AddParentFromContactsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileScreensTest : BackendTest() {

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Fetches user 2's profile info synchronously with blockingFirst and picks the section by
     * name; first throws when no section has that name, failing the test during setup.
     */
    private fun section(name: String): InfoAdapterModel =
        ValmeraApplication.instance.appComponent.dataManager().getService(ProfileService::class.java)
            .getInfo(2).blockingFirst().data!!.first { it.sectionName == name }

    private fun editSection(name: String): EditUserProfile {
        // The section is parcelled into a Bundle, and both the Bundle and the parcel inside it use
        // the paramsDataExtra key.
        val intent = Intent(app, EditUserProfile::class.java)
            .putExtra(EditUserProfile.paramsDataExtra, Bundle().apply { putParcelable(EditUserProfile.paramsDataExtra, section(name)) })
            .putExtra(EditUserProfile.userIdExtra, 2)
        return Robolectric.buildActivity(EditUserProfile::class.java, intent).setup().get()
    }

    private fun row(screen: Activity, position: Int): EditText {
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // A RecyclerView has no size until it is measured and laid out; the 1080 by 4000 frame
        // lets the rows used here be bound, otherwise findViewHolderForAdapterPosition returns
        // null.
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.et_sub_section_value)
    }

    @Test
    fun pictureViewerShowsThePicture() {
        val intent = Intent(app, ProfilePictureViewingActivity::class.java)
            .putExtra("USER_PROFILE_IMAGE", backend.url + "uploads/1/id_proof.pdf").putExtra("USER_NAME", "Rohan Mehta")
        val viewer = Robolectric.buildActivity(ProfilePictureViewingActivity::class.java, intent).setup().get()
        // Only checks that some drawable was set from the given URL.
        assertNotNull(viewer.findViewById<ImageView>(R.id.civUserImage).drawable)
    }

    @Test
    fun parentIsAddedThenRenamedAndAMalformedNumberIsRefused() {
        signIn("tutor")
        // first requires an existing parent of child 2; removing it means the add flow starts with
        // none, so the single lookup below can match exactly one record.
        backend.users().remove(backend.users().first { it.asJsonObject["childId"]?.asInt == 2 })
        val add = Robolectric.buildActivity(AddEditParentActivity::class.java,
            Intent(app, AddEditParentActivity::class.java).putExtra("EXTRA_STUDENT_ID", 2)).setup().get()
        add.findViewById<android.view.View>(R.id.llAddFromContacts).performClick()
        val pick = shadowOf(add).nextStartedActivityForResult
        assertEquals(AddParentFromContactsActivity::class.java.name, pick.intent.component!!.className)
        // Answers the contacts pick with a chosen contact; the number field then holds ten digits
        // without the +91 prefix or spaces.
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("name", "Meera Mehta").putExtra("number", "+91 12345 67890"))
        assertEquals("1234567890", add.findViewById<EditText>(R.id.etNumber).text.toString())
        add.findViewById<android.view.View>(R.id.btnSave).performClick()
        // The normalised number is still refused on save, and the refusal shows as a toast.
        assertEquals(add.getString(R.string.invalid_mobile_info), ShadowToast.getTextOfLatestToast())

        add.findViewById<EditText>(R.id.etNumber).setText("9876500044")
        add.findViewById<android.view.View>(R.id.btnSave).performClick()
        waitFor { add.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        // single fails unless exactly one parent of child 2 has the new number, proving that one
        // record was created.
        val parent = backend.users().map { it.asJsonObject }.single { it["childId"]?.asInt == 2 && it["mobile"].asString == "9876500044" }

        val edit = Robolectric.buildActivity(AddEditParentActivity::class.java, Intent(app, AddEditParentActivity::class.java)
            .putExtra("EXTRA_STUDENT_ID", 2).putExtra("EXTRA_PARENT_ID", parent["id"].asInt)
            .putExtra("EXTRA_USER_NAME", "Meera Mehta").putExtra("EXTRA_USER_NUMBER", "+91 98765 00044")).setup().get()
        // When a parent id is passed the number field is disabled, so only the name can change.
        assertFalse(edit.findViewById<EditText>(R.id.etNumber).isEnabled)
        edit.findViewById<EditText>(R.id.etName).setText("Meera R Mehta")
        edit.findViewById<android.view.View>(R.id.btnSave).performClick()
        waitFor { edit.isFinishing }
        assertEquals("Meera R Mehta", backend.user(parent["id"].asInt)!!["name"].asString)
    }

    @Test
    fun badPanIsRefusedThenTheSectionIsSaved() {
        signIn("tutor")
        val screen = editSection("Documents")
        // A nine-character PAN makes the first save stop with the PAN message.
        row(screen, 1).setText("ABCDE1234")
        screen.onOptionsItemSelected(RoboMenuItem(R.id.option_1))
        assertEquals(screen.getString(R.string.sub_section_name_should_valid, "PAN Number"), ShadowToast.getTextOfLatestToast())
        // With the PAN fixed at ten characters, the failure moves to Aadhar, whose four digits
        // give the length message.
        row(screen, 0).setText("1234")
        row(screen, 1).setText("ABCDE1234F")
        screen.onOptionsItemSelected(RoboMenuItem(R.id.option_1))
        assertEquals(screen.getString(R.string.sub_section_name_should_valid_length, "Aadhar Number"), ShadowToast.getTextOfLatestToast())
        // Twelve digits pass, so the third save reaches the backend and the screen finishes with
        // RESULT_OK.
        row(screen, 0).setText("999988887777")
        screen.onOptionsItemSelected(RoboMenuItem(R.id.option_1))
        waitFor { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // Saved values land in profileValues under the user id "2", keyed by field name.
        val values = backend.state.getAsJsonObject("profileValues").getAsJsonObject("2")
        assertEquals("ABCDE1234F", values["pan_number"].asString)
        assertEquals("999988887777", values["aadhar_number"].asString)
    }

    @Test
    fun bankDetailsAreConfirmedBeforeSaving() {
        signIn("tutor")
        val screen = editSection("Bank Details")
        row(screen, 0).setText("Rohan Mehta")
        // For bank details the save only raises a dialog; the next asserts show nothing is stored
        // yet.
        screen.onOptionsItemSelected(RoboMenuItem(R.id.option_1))
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(dialog)
        assertEquals(null, backend.state.getAsJsonObject("profileValues").getAsJsonObject("2")["account_holder"])
        // The dialog's buttons are collected by walking its decor view tree, because only their
        // text marks the confirm button.
        fun buttons(v: android.view.View): List<android.widget.Button> = when (v) {
            is android.widget.Button -> listOf(v)
            is android.view.ViewGroup -> (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) }
            else -> emptyList()
        }
        buttons(dialog.window!!.decorView).first { it.text == screen.getString(R.string.confirm_caps) }.performClick()
        waitFor { screen.isFinishing }
        assertEquals("Rohan Mehta", backend.state.getAsJsonObject("profileValues").getAsJsonObject("2")["account_holder"].asString)
    }

    @Test
    fun anAttachmentIsDownloadedThenOpened() {
        signIn("tutor")
        // Granted before the screen opens, since the test answers no permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val screen = editSection("Documents")
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        // Clicks the file link of the row at position 2; a download followed by a view intent is
        // expected.
        list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<android.view.View>(R.id.tv_sub_section_file).performClick()
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        val open = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The intent's data path points at the downloaded local file, whose first line must be the
        // PDF header.
        assertEquals("%PDF-1.4", java.io.File(open.data!!.path!!).readText().lines().first())
    }
}
