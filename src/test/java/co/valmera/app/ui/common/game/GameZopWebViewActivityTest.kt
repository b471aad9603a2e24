/*
 * Tests how the game web view handles URLs. The screen loads the address from EXT_GAME_URL, and
 * its WebViewClient, read back through the shadow, loads links to the payment host inside the same
 * view while keeping links to other hosts out of it. A blank address instead ends the screen with
 * the invalid-link toast.
 */
package co.valmera.app.ui.common.game

import android.content.Intent
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import co.valmera.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GameZopWebViewActivityTest {

    private fun game(url: String) = Robolectric.buildActivity(GameZopWebViewActivity::class.java,
        Intent(ApplicationProvider.getApplicationContext(), GameZopWebViewActivity::class.java)
            .putExtra(GameZopWebViewActivity.EXT_GAME_URL, url)).setup().get()

    @Test
    fun theGameAndThePaymentHostLoadInside() {
        val activity = game("https://www.gamezop.com/g/abc")
        val webView = activity.findViewById<WebView>(R.id.webViewGameZop)
        // lastLoadedUrl shows the last address the view was told to load, which is how each test
        // sees what the client chose.
        assertEquals("https://www.gamezop.com/g/abc", shadowOf(webView).lastLoadedUrl)
        val client = shadowOf(webView).webViewClient
        // True means the client took over the navigation, and the new lastLoadedUrl shows it then
        // loaded the payment page itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://securegw.paytm.in/pay"))
        assertEquals("https://securegw.paytm.in/pay", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun aLinkToAnotherHostFromTheGameStaysOutOfTheWebView() {
        val activity = game("https://www.gamezop.com/g/abc")
        val webView = activity.findViewById<WebView>(R.id.webViewGameZop)
        // This also returns true, but lastLoadedUrl stays on the game, so the client handles the
        // link without loading it in the view.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://elsewhere.test/page"))
        assertEquals("https://www.gamezop.com/g/abc", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun anEmptyUrlSaysTheLinkIsInvalid() {
        // A blank URL shows R.string.invalid_link and finishes the screen.
        val activity = game("")
        assertEquals(activity.getString(R.string.invalid_link), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
