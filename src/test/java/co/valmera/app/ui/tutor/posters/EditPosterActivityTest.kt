/*
 * Tests the poster editor under Robolectric. Before each test it signs in as a tutor, stores the
 * backend's org record as PrefsHelper's org settings, and opens the first seeded poster through
 * EditPosterActivity.newIntent. Tests read the poster's text views, open its bottom sheets through
 * sheet, and check the share intent, the edited values and the storage permission request. Sharing
 * writes a PNG to the cache dir and increments the poster's shared count on the backend.
 */
package co.valmera.app.ui.tutor.posters

import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.data.model.grow.posters.PosterItemModel
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.ui.tutor.grow.posters.EditPosterActivity
import co.valmera.app.ui.tutor.posters.sheets.DownloadAndShareBottomSheet
import co.valmera.app.ui.tutor.posters.sheets.EditPosterBottomSheet
import co.valmera.app.utils.prefs.PrefsHelper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditPosterActivityTest : BackendTest() {

    private lateinit var activity: EditPosterActivity

    @Before
    fun openSeededPoster() {
        // FileProvider keeps each authority's roots in a static cache: drop the ones of earlier tests' data dirs
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        signIn("tutor")
        PrefsHelper(ApplicationProvider.getApplicationContext()).orgSettings =
            OrgSettingsResponse(backend.gson.fromJson(backend.state["org"], OrgSettingsResponse.OrgSettings::class.java))
        val poster = backend.gson.fromJson(backend.list("posters")[0], PosterItemModel::class.java)
        activity = Robolectric.buildActivity(EditPosterActivity::class.java,
            EditPosterActivity.newIntent(ApplicationProvider.getApplicationContext(), poster)).setup().get()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private inline fun <reified T : DialogFragment> sheet(): DialogFragment {
        // Waits until a fragment of type T is attached and has its view, since the sheet's views
        // exist only after the fragment manager creates them; the reified type lets the check use
        // is.
        waitFor { activity.supportFragmentManager.fragments.any { it is T && it.view != null } }
        return activity.supportFragmentManager.fragments.first { it is T } as DialogFragment
    }

    @Test
    fun showsTheOrgAndPhoneAndSharesThePosterAsAPng() {
        assertEquals(activity.getString(R.string.app_name), text(R.id.tv_orgName_with_logo))
        assertEquals("9876500001", text(R.id.tv_whatsapp_with_logo))
        assertEquals("Admissions open", text(R.id.tv_heading_with_logo))

        activity.findViewById<android.view.View>(R.id.ll_share_whatsapp).performClick()
        // Tapping share renders the poster into image.png in the cache dir before the sheet opens,
        // and the file must not be empty.
        assertTrue(File(activity.cacheDir, "image.png").length() > 0)
        // The share count is updated on the backend asynchronously, so the test waits for
        // sharedCount to reach 1.
        waitFor { backend.list("posters")[0]["sharedCount"].asInt == 1 }
        sheet<DownloadAndShareBottomSheet>().requireView().findViewById<android.view.View>(R.id.ll_share_on_whatsapp).performClick()

        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The send intent names the WhatsApp package directly rather than going through a chooser.
        assertEquals("com.whatsapp", share.`package`)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Resolving the type needs FileProvider's roots for this test's data dir, which the cache
        // clearing in setup makes possible.
        assertEquals("image/png", activity.contentResolver.getType(uri))
        // The message text carries the org code as a query parameter.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("orgCode=valmera"))
    }

    @Test
    fun theEditSheetChangesThePoster() {
        activity.findViewById<android.view.View>(R.id.ll_edit).performClick()
        val view = sheet<EditPosterBottomSheet>().requireView()
        view.findViewById<EditText>(R.id.et_heading).setText("Batches start Monday")
        view.findViewById<EditText>(R.id.et_phone).setText("9000000001")
        // Saving the edit sheet updates the heading and phone views on the poster itself.
        view.findViewById<android.view.View>(R.id.tv_save).performClick()

        assertEquals("Batches start Monday", text(R.id.tv_heading_with_logo))
        assertEquals("9000000001", text(R.id.tv_whatsapp_with_logo))
    }

    @Test
    fun downloadAsksForStorageFirst() {
        activity.findViewById<android.view.View>(R.id.ll_share_whatsapp).performClick()
        sheet<DownloadAndShareBottomSheet>().requireView().findViewById<android.view.View>(R.id.ll_download).performClick()
        // The download option checks storage first, so WRITE_EXTERNAL_STORAGE is the only
        // permission requested.
        assertEquals(listOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }
}
