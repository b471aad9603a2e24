/*
 * Opens the page URL passed in the intent inside a WebView with JavaScript and DOM storage
 * enabled, or closes with a toast when no URL is given.
 */
package co.valmera.app.ui.student.cms.web

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/**
 * A test's web page (an attempt or its solutions): the page that `PARAM_CMS_URL` names, in a
 * JavaScript WebView.
 */
class CMSWebviewActivity : BaseActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cms_webview)
        val url = intent.getStringExtra("PARAM_CMS_URL")
        if (url.isNullOrBlank()) {
            showToast(R.string.error_loading_try_again)
            finish()
            // Returning here keeps the WebView from being set up after finish.
            return
        }
        findViewById<WebView>(R.id.webView_cms).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // A plain WebViewClient keeps navigations inside this view instead of handing them to
            // another app.
            webViewClient = WebViewClient()
            loadUrl(url)
        }
    }
}
