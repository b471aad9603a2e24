/*
 * Hosts a web game in a WebView, loading the URL from the EXT_GAME_URL extra with JavaScript, DOM
 * storage, cookies and autoplaying media enabled. If the extra is missing or empty, a toast is
 * shown and the activity finishes. UrlWebViewClient decides where each navigation goes: hosts
 * under the listed domains load inside the WebView, and every other parseable-or-not non-null URL
 * is handed to an external app through ACTION_VIEW. onDestroy clears the WebView cache and
 * destroys it.
 */
package co.valmera.app.ui.common.game

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import kotlinx.android.synthetic.main.activity_game_zop_webview.*
import java.net.MalformedURLException
import java.net.URL

class GameZopWebViewActivity : BaseActivity() {

    private var gameUrl: String? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_zop_webview)
        // Both presence and non-emptiness are checked, so an extra holding "" takes the
        // invalid-link path as well.
        if (intent.hasExtra(EXT_GAME_URL) && !TextUtils.isEmpty(intent.getStringExtra(EXT_GAME_URL))) {
            gameUrl = intent.getStringExtra(EXT_GAME_URL)
            webViewGameZop.setSoundEffectsEnabled(true)
            webViewGameZop.settings.javaScriptEnabled = true
            webViewGameZop.settings.javaScriptCanOpenWindowsAutomatically = true
            webViewGameZop.settings.setGeolocationEnabled(true)
            webViewGameZop.settings.useWideViewPort = true
            webViewGameZop.settings.loadWithOverviewMode = true
            webViewGameZop.settings.allowContentAccess = true
            webViewGameZop.settings.databaseEnabled = true
            webViewGameZop.settings.loadsImagesAutomatically = true
            CookieManager.getInstance().setAcceptCookie(true)
            // An alpha of 1 out of 255 makes the background almost fully transparent black, so the
            // layout behind shows until the page paints.
            webViewGameZop.setBackgroundColor(Color.argb(1, 0, 0, 0))
            webViewGameZop.settings.domStorageEnabled = true
            webViewGameZop.settings.databaseEnabled = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(webViewGameZop, true)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webViewGameZop.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webViewGameZop.settings.mediaPlaybackRequiresUserGesture = false
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(false)
            }
            // Hardware layers are used from KitKat on and software layers below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webViewGameZop.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            } else {
                webViewGameZop.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }
            webViewGameZop.settings.allowFileAccess = true
            webViewGameZop.webViewClient = UrlWebViewClient()
            webViewGameZop.loadUrl(gameUrl ?: "")
        } else {
            showToast(getString(R.string.invalid_link))
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        webViewGameZop.clearCache(true)
        webViewGameZop.destroy()
    }

    internal class UrlWebViewClient() : WebViewClient() {

        /**
         * This always returns true, so the WebView never follows a link by itself. Allowed hosts
         * are loaded again explicitly with view.loadUrl, and all other links leave the app.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            super.shouldOverrideUrlLoading(view, url)
            var subDomain = ""
            try {
                // java.net.URL throws MalformedURLException for a scheme it does not know, such as
                // "tel:". subDomain then stays empty, matches no domain, and the link goes to an
                // external app.
                subDomain = URL(url).host.toLowerCase()
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }
            if (view != null) {
                when {
                    // Host matching is done on the lowercased host only, so path, query and scheme
                    // play no part in the decision.
                    isHostOf(subDomain, "gamezop.com") || isHostOf(subDomain, "securegw.paytm.in") ||
                            isHostOf(subDomain, "hdfcbank.com") -> view.loadUrl(url ?: "")
                    url != null -> {
                        openExternalUrl(view, url)
                    }
                }
            }
            return true
        }

        private fun isHostOf(host: String, domain: String): Boolean {
            // The leading dot keeps suffix look-alikes out. For example, "play.gamezop.com"
            // matches "gamezop.com", but "xgamezop.com" does not.
            return host == domain || host.endsWith(".$domain")
        }

        private fun openExternalUrl(view: WebView, url: String) {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // MATCH_DEFAULT_ONLY lists only activities that accept the default category, which is
            // what startActivity would resolve to. An empty list therefore means starting the
            // intent would fail, so a toast is shown instead.
            val browserActivities = view.context.packageManager.queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY)
            if (browserActivities.isNotEmpty()) {
                view.context.startActivity(browserIntent)
            } else {
                Toast.makeText(view.context, ValmeraApplication.instance.getString(R.string.no_application_found), Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
        const val EXT_GAME_URL = "EXT_GAME_URL"
    }
}
