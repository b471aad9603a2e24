package co.valmera.app.ui.common.webclient

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The app's WebView: [cleanUp] releases the page and its bridge when the screen goes.
 */
class AppWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    fun cleanUp() {
        stopLoading()
        removeJavascriptInterface("mobile")
        webChromeClient = null
        destroy()
    }
}
