/*
 * Robolectric tests for the SMS and live-hours recharge screen, run against the test backend's
 * state. Each test signs in, opens SmsRechargeActivity and waits for the balance to load. Most
 * then call payMinimum, which taps the minimum pack and Pay and returns the intent started for
 * CommonOnlinePayActivity. The test runs that checkout itself and feeds its result back with
 * receiveResult, so credits change only when payNextCheckout was called first. Org settings are
 * copied from the backend's org JSON into PrefsHelper before each test, and again after a test
 * edits that JSON.
 */
package co.valmera.app.ui.tutor.smsrecharge

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.data.model.splash.OrgSettingsResponse
import co.valmera.app.ui.common.utils.CommonOnlinePayActivity
import co.valmera.app.utils.prefs.PrefsHelper
import com.google.gson.JsonObject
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
class SmsRechargeActivityTest : BackendTest() {

    /**
     * A getter, so each read fetches the current org object from backend.state; edits made through
     * it change that state in place, and saveOrgSettings then copies them.
     */
    private val org: JsonObject get() = backend.state.getAsJsonObject("org")

    @Before
    fun orgSettings() {
        saveOrgSettings()
    }

    private fun saveOrgSettings() {
        // Rerun this after any edit to org, so the stored settings match the edited JSON.
        PrefsHelper(ApplicationProvider.getApplicationContext()).orgSettings =
            OrgSettingsResponse(backend.gson.fromJson(org, OrgSettingsResponse.OrgSettings::class.java))
    }

    private fun open(intent: Intent = Intent()): SmsRechargeActivity =
        Robolectric.buildActivity(SmsRechargeActivity::class.java, intent).setup().get()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Reads the balance the backend recorded, not what the screen shows.
     */
    private fun smsLeft() = backend.state.getAsJsonObject("tutorCredits").getAsJsonObject("sms")["smsLeft"].asInt

    /** Picks the smallest pack and pays; answers the checkout's intent. */
    private fun payMinimum(activity: SmsRechargeActivity): Intent {
        activity.findViewById<TextView>(R.id.tv_min_sms).performClick()
        activity.findViewById<TextView>(R.id.btn_pay).performClick()
        // Robolectric only records the started activity, so the test takes its intent and builds
        // the checkout by hand.
        val checkout = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CommonOnlinePayActivity::class.java.name, checkout.intent.component!!.className)
        return checkout.intent
    }

    @Test
    fun showsTheCreditsAndAnUnpaidCheckoutChangesNothing() {
        signIn("tutor")
        val activity = open()
        // The balance, 120 in the backend's starting state, shows that the screen has finished
        // loading.
        waitFor { text(activity, R.id.tv_sms_left) == "120" }
        val checkout = payMinimum(activity)
        assertEquals("500", text(activity, R.id.tv_total_sms))
        // Amounts are in paise: 11800 is ₹118 for the 500-SMS minimum.
        assertEquals(11800L, checkout.getLongExtra("PARAM_AMOUNT", 0))
        assertEquals("500", checkout.getStringExtra("PARAM_ID"))

        val pay = Robolectric.buildActivity(CommonOnlinePayActivity::class.java, checkout).setup().get()
        waitFor { pay.isFinishing }
        // Hands the checkout's result code and intent back to the recharge screen, as
        // onActivityResult would receive them.
        shadowOf(activity).receiveResult(checkout, shadowOf(pay).resultCode, shadowOf(pay).resultIntent)
        // Runs the queued main-thread work, so the screen has handled the cancelled result before
        // the balance is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(120, smsLeft())
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun aPaidCheckoutGrowsTheCredits() {
        signIn("tutor")
        val activity = open()
        waitFor { text(activity, R.id.tv_sms_left) == "120" }
        val checkout = payMinimum(activity)
        // Must come before the checkout is built, because its onCreate reads the flag and clears
        // it for this one checkout.
        CommonOnlinePayActivity.payNextCheckout()
        val pay = Robolectric.buildActivity(CommonOnlinePayActivity::class.java, checkout).setup().get()
        waitFor { pay.isFinishing }
        shadowOf(activity).receiveResult(checkout, shadowOf(pay).resultCode, shadowOf(pay).resultIntent)
        waitFor { activity.isFinishing }
        // 620 is the starting 120 plus the 500 bought.
        assertEquals(620, smsLeft())
        assertEquals(activity.getString(R.string.sms_recharge_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPriceWithPaiseIsShownAsTheCheckoutIsAskedForIt() {
        signIn("tutor")
        // Changes the backend's pricing before open, so the screen loads the new minimum and
        // per-SMS cost.
        backend.state.getAsJsonObject("tutorCredits").getAsJsonObject("sms").apply { addProperty("minimumSMS", 150); addProperty("perSmsCost", 3) }
        val activity = open()
        waitFor { text(activity, R.id.tv_sms_left) == "120" }
        val checkout = payMinimum(activity)
        // The asserted 531 paise equals 150 × 3 = 450 plus 18%, and the button shows the same
        // amount as ₹5.31.
        assertEquals("Recharge for ₹5.31", text(activity, R.id.btn_pay))
        assertEquals(531L, checkout.getLongExtra("PARAM_AMOUNT", 0))
    }

    @Test
    fun liveHoursShowTheirOwnMinimum() {
        signIn("tutor")
        // The live extra switches the screen to live hours, which have their own balance ("4 hrs")
        // and minimum ("+ 10").
        val activity = open(Intent().putExtra("live", true))
        waitFor { text(activity, R.id.tv_sms_left) == "4 hrs" }
        assertEquals("+ 10", text(activity, R.id.tv_min_sms))
        assertEquals(activity.getString(R.string.recharge_live), activity.supportActionBar!!.title)
    }

    @Test
    fun onlyATutorMayRechargeAndTheOrgMaySendToSupport() {
        // A student is turned away during setup: the activity is already finishing and shows the
        // no-permission toast.
        signIn("student")
        val student = open()
        assertTrue(student.isFinishing)
        assertEquals(student.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast())

        signIn("tutor")
        // With rechargeViaHelpAndSupport set to 1, even a tutor's screen finishes at once and
        // never fills in the balance.
        org.getAsJsonObject("organizationDetails").addProperty("rechargeViaHelpAndSupport", 1)
        saveOrgSettings()
        val tutor = open()
        assertTrue(tutor.isFinishing)
        assertEquals("", text(tutor, R.id.tv_sms_left))
    }
}
