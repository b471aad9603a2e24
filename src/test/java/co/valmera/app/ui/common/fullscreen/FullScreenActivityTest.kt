/*
 * Tests the full-screen promo, which receives its deep link as a JSON string extra. A tap on the
 * background follows the target named in the link, while a string that fails to parse finishes the
 * screen and starts LoginLandingActivity instead. This class builds the screen without BackendTest
 * or a sign-in.
 */
package co.valmera.app.ui.common.fullscreen

import android.content.Intent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import co.valmera.app.R
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.videostore.coursedetail.CourseDetailActivity
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FullScreenActivityTest {

    private fun promo(deepLink: String) = Robolectric.buildActivity(FullScreenActivity::class.java,
        Intent(ApplicationProvider.getApplicationContext(), FullScreenActivity::class.java)
            .putExtra(FullScreenActivity.PARAM_DEEP_LINK, deepLink)).setup().get()

    @Test
    fun aTapOpensTheScreenThatThePromoNames() {
        // paramOne holds the image URL and paramTwo a target and id separated by a comma, so
        // "COURSE_DETAILS,7" opens CourseDetailActivity with PARAM_COURSE_ID 7.
        val activity = promo(Gson().toJson(DeeplinkModel().apply { paramOne = "https://valmera.test/promo.png"; paramTwo = "COURSE_DETAILS,7" }))
        activity.findViewById<View>(R.id.iv_fs_background).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(CourseDetailActivity::class.java.name, next.component!!.className)
        assertEquals(7, next.getIntExtra("PARAM_COURSE_ID", -1))
    }

    @Test
    fun badJsonClosesThePromoAndOpensTheLoginLanding() {
        // The malformed text reaches the screen unchanged, and the failure is handled while the
        // screen is being set up, before any tap.
        val activity = promo("{not json")
        assertTrue(activity.isFinishing)
        assertEquals(LoginLandingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
