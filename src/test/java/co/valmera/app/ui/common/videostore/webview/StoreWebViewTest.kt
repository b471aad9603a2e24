/*
 * Drives the store web screen's JavaScript bridge directly. Each test opens StoreWebViewActivity
 * from a UTIL_WEBVIEW deep link, takes the object registered under the name "mobile", and calls
 * its methods with the JSON strings the page would pass. Results are read from four places: the
 * activity it starts, the activity's result, the backend's stored lists, and the last URL loaded
 * into the WebView, where calls back into the page's script show up. Work the bridge posts to the
 * main looper is run with idle() before anything is checked.
 */
package co.valmera.app.ui.common.videostore.webview

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import co.valmera.app.BackendTest
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.ui.common.videostore.coursedetail.CourseDetailActivity
import co.valmera.app.utils.DeeplinkHelper
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The store page's bridge calls, made as the page makes them (Robolectric's WebView runs no script). */
@RunWith(RobolectricTestRunner::class)
class StoreWebViewTest : BackendTest() {

    /**
     * Both fields are set by openStore, so every test must call it before reading them.
     */
    private lateinit var activity: StoreWebViewActivity
    private lateinit var webView: WebView

    /**
     * Signs in as the student first, then builds the intent through DeeplinkHelper, so the route
     * from a link's paramOne to the loaded address is covered too: the page path is appended to
     * backend.url.
     */
    private fun openStore(): WebViewJSBridge {
        signIn("student")
        val link = DeeplinkModel().apply { screen = "UTIL_WEBVIEW"; paramOne = "store/web/courses" }
        // The !! fails the test if the helper returns null for this link.
        val intent = DeeplinkHelper.buildIntent(ApplicationProvider.getApplicationContext(), link)!!
        activity = Robolectric.buildActivity(StoreWebViewActivity::class.java, intent).setup().get()
        webView = activity.findViewById(R.id.webView)
        assertEquals(backend.url + "store/web/courses", shadowOf(webView).lastLoadedUrl)
        // The cast fails if the object registered under "mobile" is not a WebViewJSBridge.
        return shadowOf(webView).getJavascriptInterface("mobile") as WebViewJSBridge
    }

    /**
     * Runs every task queued on the main looper, so work the bridge posted there has happened
     * before the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun aDeepLinkOfThePageOpensItsScreen() {
        // paramOne arrives as the string "1", but the asserted extra is the int 1, so the course
        // id is converted on the way to CourseDetailActivity.
        openStore().openDeeplink("""{"screen":"COURSE_DETAILS","paramOne":"1"}""")
        idle()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(CourseDetailActivity::class.java.name, next.component!!.className)
        assertEquals(1, next.getIntExtra("PARAM_COURSE_ID", -1))
    }

    @Test
    fun aPreviewPlaysWithItsSamplingLimit() {
        // isSamplingEnabled is given as the number 1 and comes out as the boolean extra true;
        // samplingDuration 30000 comes out as a long extra.
        openStore().openPlayer("""{"id":201,"courseId":1,"name":"Course introduction","url":"videos/201","host":1,"isSamplingEnabled":1,"samplingDuration":30000}""")
        idle()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(OnlineExoPlayerActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("PARAM_SAMPLING_ENABLED", false))
        assertEquals(30000L, next.getLongExtra("PARAM_SAMPLING_DURATION", 0))
    }

    @Test
    fun aVideoIsDownloadedForOfflinePlayWithItsRecord() {
        val url = "https://valmera.test/v/204.m3u8"
        openStore().openContent("""{"id":204,"courseId":1,"name":"Projectile motion","url":"$url"}""", false)
        // Both must hold: the backend has a stored offline record with id 204, and the download
        // helper's map has an entry keyed by the parsed video URL.
        waitFor { backend.list("offlineContents").any { it["id"].asString == "204" } &&
            ValmeraApplication.instance.getDownloadHelper().getDownloads()!!.containsKey(Uri.parse(url)) }
        // courseName is not in the JSON passed in; it is the name of course 1, so the record is
        // filled from the course data.
        assertEquals("JEE Physics Complete Course", backend.list("offlineContents").first { it["id"].asString == "204" }["courseName"].asString)
    }

    @Test
    fun aDownloadWithAnApostropheInItsNameReachesThePagesList() {
        openStore().openContent("""{"id":204,"courseId":1,"name":"Newton's laws","url":"https://valmera.test/v/204.m3u8"}""", false)
        // The page learns of list changes through a javascript: URL that calls
        // onOfflineDownloadListUpdate with the list.
        val call = "javascript:onOfflineDownloadListUpdate("
        waitFor { shadowOf(webView).lastLoadedUrl.startsWith(call) }
        // the page's script is given one argument, a string holding the list's JSON
        val argument = JsonParser.parseString(Uri.decode(shadowOf(webView).lastLoadedUrl.removePrefix(call).removeSuffix(")"))).asString
        val list = JsonParser.parseString(argument).asJsonObject["offlineDownloadedItemList"].asJsonArray
        assertEquals("Newton's laws", list.map { it.asJsonObject }.first { it["id"].asString == "204" }["name"].asString)
    }

    @Test
    fun aChosenStateIsSavedOnTheServerAndGivenBackToThePage() {
        val bridge = openStore()
        bridge.selectState("Karnataka")
        // The state is chosen first and then reported as changed; the wait below is for the
        // student's stored state to become the chosen one.
        bridge.userStateChanged()
        waitFor { backend.userOfRole("student")["state"]?.asString == "Karnataka" }
        bridge.fetchDefaultState()
        idle()
        // The reply to fetchDefaultState is read from the last loaded URL, which must contain the
        // saved state as a JSON field.
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("\"stateSelected\":\"Karnataka\""))
    }

    @Test
    fun closingWithAResultReturnsItToTheCaller() {
        openStore().finishWithResult("""{"paymentStatus":"SUCCESS"}""")
        idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The JSON passed to finishWithResult comes back as a bundle under "data" in the result
        // intent, with RESULT_OK.
        assertEquals("SUCCESS", shadowOf(activity).resultIntent.getBundleExtra("data")!!.getString("paymentStatus"))
    }

    @Test
    fun callsWithoutTheirArgumentsDoNothing() {
        val bridge = openStore()
        // Content JSON with only an id and no url, and a null player argument, must start nothing
        // and load no new URL, so the last URL is still the store page.
        bridge.downloadContent("""{"id":205}""")
        bridge.openPlayer(null)
        idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(backend.url + "store/web/courses", shadowOf(webView).lastLoadedUrl)
    }
}
