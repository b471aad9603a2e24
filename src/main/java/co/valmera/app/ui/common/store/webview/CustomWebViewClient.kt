package co.valmera.app.ui.common.store.webview

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Keeps the store's web pages in the web view and hands other links (tel:, mailto:, upi:, intent:
 * and the like) to the app as Intents; each loaded page gets the app's data again.
 */
class CustomWebViewClient(private val listener: Listener) : WebViewClient() {

    interface Listener {
        fun onWebIntent(webIntent: Intent)
        fun onRefreshNeeded()
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        if (uri.scheme == "http" || uri.scheme == "https") return false
        listener.onWebIntent(if (uri.scheme == "intent") Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME) else Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString())))
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        listener.onRefreshNeeded()
    }
}
