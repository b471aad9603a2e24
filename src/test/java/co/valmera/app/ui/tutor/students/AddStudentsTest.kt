/*
 * Robolectric tests for adding students to batch VAL-B1, from the phone's contacts and by hand,
 * checked against the backend's batchMembers list. Contacts come from PhoneContacts, a
 * ContentProvider registered under the contacts authority that answers whatever rows a test put in
 * its companion. pickAllContacts sets those rows before the picker opens. The @Before step signs
 * in a tutor, stores org settings in prefs, registers the provider and grants READ_CONTACTS.
 * Malformed or duplicate numbers lead to a StudentErrorDialog, and from there the error list
 * screen lets a number be corrected and sent again.
 */
package co.valmera.app.ui.tutor.students

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.data.model.base.StudentBaseModel
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.utils.prefs.PrefsHelper
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts.AddStudentFromContactsActivity
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addmanually.AddContactManuallyActivity
import co.valmera.app.ui.tutor.batchdetails.students.bau.StudentErrorListInfoActivity
import co.valmera.app.ui.tutor.batchdetails.students.errors.StudentErrorDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddStudentsTest : BackendTest() {

    /** The phone's contacts as Android's contacts provider answers them. */
    class PhoneContacts : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the uri, projection, selection and sort: each query returns all rows, with just
         * the display-name and number columns, in list order.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER)).apply {
                rows.forEach { addRow(arrayOf(it.first, it.second)) }
            }
        override fun getType(uri: Uri): String? = null
        /**
         * The provider only answers queries; insert, update and delete change nothing.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * Static, so it outlives a test; pickAllContacts sets it again before each query.
             */
            var rows = listOf<Pair<String, String>>()
        }
    }

    @Before
    fun tutorWithContacts() {
        signIn("tutor")
        PrefsHelper(ApplicationProvider.getApplicationContext()).orgSettings =
            OrgSettingsResponse(backend.gson.fromJson(backend.state["org"], OrgSettingsResponse.OrgSettings::class.java))
        // Registers PhoneContacts for ContactsContract.AUTHORITY, so contact queries made in this
        // Robolectric app reach it.
        Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
        // Lets permission checks for reading contacts pass without a runtime request.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.READ_CONTACTS)
    }

    private fun pickAllContacts(rows: List<Pair<String, String>>): AddStudentFromContactsActivity {
        PhoneContacts.rows = rows
        val intent = Intent().putExtra("PARAM_BATCH_CODE", "VAL-B1")
        val activity = Robolectric.buildActivity(AddStudentFromContactsActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(R.id.lv_contacts)
        // The list may fill after setup; once it holds exactly one item per row, the index-based
        // checks below line up with the rows.
        waitFor { list.adapter?.count == rows.size }
        // Checks rows by position, so this assumes that the picker keeps the provider's order.
        rows.indices.forEach { list.setItemChecked(it, true) }
        activity.findViewById<Button>(R.id.btn_contacts_done).performClick()
        return activity
    }

    private fun members(): List<String> = backend.list("batchMembers").map { it["mobile"].asString }

    @Test
    fun addsPickedContactsToTheBatchAndReturnsThem() {
        // Numbers are expected back stripped of spaces, dashes and the +91 prefix: "+91
        // 91234-56789" becomes 9123456789.
        val activity = pickAllContacts(listOf("Meera Iyer" to "98765 43210", "Kabir Shah" to "+91 91234-56789"))
        waitFor { activity.isFinishing }

        // The result extra param_added_students carries the added students as parcelables, in the
        // order picked.
        val added = shadowOf(activity).resultIntent.getParcelableArrayListExtra<StudentBaseModel>("param_added_students")!!
        assertEquals(listOf("Meera Iyer", "Kabir Shah"), added.map { it.name })
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(members().containsAll(listOf("9876543210", "9123456789")))
    }

    @Test
    fun aMalformedNumberIsListedAndCorrectedThere() {
        // Only the first number is valid: it is still added, while the five-digit "12345" goes to
        // the error dialog.
        val activity = pickAllContacts(listOf("Meera Iyer" to "98765 43210", "Dev Rao" to "12345"))
        waitFor { activity.supportFragmentManager.fragments.any { it is StudentErrorDialog } }
        assertTrue(members().contains("9876543210"))
        val dialog = activity.supportFragmentManager.fragments.first { it is StudentErrorDialog } as DialogFragment
        // View list starts the error list screen for a result; the test then builds that screen
        // from the recorded intent.
        dialog.requireView().findViewById<Button>(R.id.btn_view_list).performClick()

        val started = shadowOf(activity).nextStartedActivityForResult
        val list = Robolectric.buildActivity(StudentErrorListInfoActivity::class.java, started.intent).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.errorRecycler)
        waitFor { rows.findViewHolderForAdapterPosition(0) != null }
        // Corrects the failed row's number in place, and footerButton sends it again.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EditText>(R.id.et_contact_mobile).setText("9988776655")
        list.findViewById<Button>(R.id.footerButton).performClick()
        waitFor { list.isFinishing }
        assertTrue(members().contains("9988776655"))

        // Feeding the list's result back makes the picker finish with RESULT_OK as well.
        shadowOf(activity).receiveResult(started.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun aDuplicateIsRefused() {
        // A count of 1 shows that a number already among the batch members was not added a second
        // time.
        val activity = pickAllContacts(listOf("Rohan Mehta" to "9876500002"))
        waitFor { activity.supportFragmentManager.fragments.any { it is StudentErrorDialog } }
        assertEquals(1, members().count { it == "9876500002" })
    }

    @Test
    fun addsAContactByHandAfterItsChecks() {
        val intent = Intent().putExtra("PARAM_BATCH_CODE", "VAL-B1").putExtra("param_add_type", 4)
        val activity = Robolectric.buildActivity(AddContactManuallyActivity::class.java, intent).setup().get()
        // A RoboMenuItem with id option_1, passed straight to onOptionsItemSelected to trigger
        // saving without inflating a menu.
        val menu = org.robolectric.fakes.RoboMenuItem(R.id.option_1)
        val name = activity.findViewById<EditText>(R.id.etName)
        val mobile = activity.findViewById<EditText>(R.id.etMobile)
        val email = activity.findViewById<EditText>(R.id.etEmail)

        // The checks run in order with one toast per attempt: empty name, a name under 3
        // characters, an invalid mobile ("5555"), then an email with no @ ("alia"). Each step
        // fixes only the field that failed, so the next check is the one that fails.
        activity.onOptionsItemSelected(menu)
        assertEquals(activity.getString(R.string.name_cannot_empty), ShadowToast.getTextOfLatestToast())
        name.setText("Al")
        mobile.setText("9876543210")
        email.setText("al@x.test")
        activity.onOptionsItemSelected(menu)
        assertEquals(activity.getString(R.string.name_should_be_at_least_3_char), ShadowToast.getTextOfLatestToast())
        name.setText("Alia Khan")
        mobile.setText("5555")
        activity.onOptionsItemSelected(menu)
        assertEquals(activity.getString(R.string.enter_valid_mobile_numer), ShadowToast.getTextOfLatestToast())
        mobile.setText("9876543210")
        email.setText("alia")
        activity.onOptionsItemSelected(menu)
        assertEquals(activity.getString(R.string.enter_valid_email_id), ShadowToast.getTextOfLatestToast())
        email.setText("alia@x.test")
        activity.onOptionsItemSelected(menu)
        waitFor { activity.isFinishing }

        // The student added by hand comes back under the same result extra as the contacts path.
        assertEquals("Alia Khan", shadowOf(activity).resultIntent.getParcelableArrayListExtra<StudentBaseModel>("param_added_students")!![0].name)
        assertTrue(members().contains("9876543210"))
    }
}
