/*
 * Exposes app actions to the store page's JavaScript. Each action method turns its string
 * arguments into models with Gson, then posts the matching callback to the main thread through
 * run. getAccessToken is the only method that answers directly: it returns the view model's token,
 * or null when there is no view model. Calls are handled in the order they arrive, and none of
 * them returns a result to the page.
 */
package co.valmera.app.ui.common.videostore.webview

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.notices.history.Attachment
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.ui.common.store.webview.StoreWebViewViewModel
import co.valmera.app.utils.ErrorLogger
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * The store page's bridge to the app (window.mobile): each call carries its JSON arguments and
 * runs on the main thread. A call whose JSON cannot be read is dropped (logged).
 */
class WebViewJSBridge(private val callbacks: WebViewJSBridgeCallbacks, private val viewModel: StoreWebViewViewModel?) {

    interface WebViewJSBridgeCallbacks {
        fun onCourseSelected(courseId: String)
        fun onRequestPermissionUpdate(hasRequestedPermission: Boolean)
        fun onOpenPlayer(contentBaseModel: ContentBaseModel)
        fun onOpenTestStats(contentBaseModel: ContentBaseModel)
        fun onOpenInstructions(contentBaseModel: ContentBaseModel, isTestContent: Boolean)
        fun onOpenContent(contentBaseModel: ContentBaseModel, startDownload: Boolean)
        fun onDownloadContent(contentBaseModel: ContentBaseModel)
        fun onAttachmentDownload(contentBaseModel: ContentBaseModel, attachment: Attachment, shouldOpen: Boolean)
        fun onDeeplinkOpen(deeplink: DeeplinkModel)
        fun onDeeplinkRoute(deeplink: DeeplinkModel)
        fun onLiveClassDeeplink(deeplink: DeeplinkModel)
        fun onDeeplinkNavigate(deeplink: DeeplinkModel)
        fun onPaymentDeeplink(deeplinkModel: DeeplinkModel)
        fun onFetchDefaultState()
        fun onStateSelected(state: String)
        fun onUserStateChanged()
        fun close()
        fun onActivityResultFinish(resultData: Bundle)
        fun setFullscreen(fullscreen: Boolean)
        fun onFileDownloadProgressUpdate(id: Int, url: String?, status: Int, progress: Int)
    }

    /**
     * Work is posted here because WebView calls JavascriptInterface methods on a background
     * thread, while the callbacks touch views.
     */
    private val main = Handler(Looper.getMainLooper())
    private val gson = Gson()

    /**
     * Returns at once and runs action later. A RuntimeException thrown inside, such as a Gson
     * syntax error or the IllegalArgumentException for a missing argument, is logged, and that
     * call does nothing further.
     */
    private fun run(action: () -> Unit) {
        main.post {
            try {
                action()
            } catch (e: RuntimeException) {
                ErrorLogger.logException(e)
            }
        }
    }

    /**
     * Gson returns null for a null or empty string; throwing here keeps a null model from reaching
     * any callback.
     */
    private fun content(json: String?) = gson.fromJson(json, ContentBaseModel::class.java) ?: throw IllegalArgumentException("no content")
    private fun deeplink(json: String?) = gson.fromJson(json, DeeplinkModel::class.java) ?: throw IllegalArgumentException("no deep link")

    /** The signed-in user's access token, for the page's own calls. */
    @JavascriptInterface
    fun getAccessToken(): String? = viewModel?.accessToken

    /**
     * A null course id throws inside run, so onCourseSelected is skipped and the error is only
     * logged.
     */
    @JavascriptInterface
    fun selectCourse(courseId: String?) = run { callbacks.onCourseSelected(courseId ?: throw IllegalArgumentException("no course")) }

    @JavascriptInterface
    fun requestStoragePermission(request: Boolean) = run { callbacks.onRequestPermissionUpdate(request) }

    @JavascriptInterface
    fun openPlayer(content: String?) = run { callbacks.onOpenPlayer(content(content)) }

    @JavascriptInterface
    fun openTestStats(content: String?) = run { callbacks.onOpenTestStats(content(content)) }

    @JavascriptInterface
    fun openInstructions(content: String?, isTestContent: Boolean) = run { callbacks.onOpenInstructions(content(content), isTestContent) }

    @JavascriptInterface
    fun openContent(content: String?, startDownload: Boolean) = run { callbacks.onOpenContent(content(content), startDownload) }

    @JavascriptInterface
    fun downloadContent(content: String?) = run { callbacks.onDownloadContent(content(content)) }

    @JavascriptInterface
    fun downloadAttachment(content: String?, attachment: String?, shouldOpen: Boolean) = run {
        callbacks.onAttachmentDownload(content(content), gson.fromJson(attachment, Attachment::class.java)
            ?: throw IllegalArgumentException("no attachment"), shouldOpen)
    }

    /**
     * The deep link methods share one parse and differ only in which callback receives the model.
     */
    @JavascriptInterface
    fun openDeeplink(deeplink: String?) = run { callbacks.onDeeplinkOpen(deeplink(deeplink)) }

    @JavascriptInterface
    fun routeDeeplink(deeplink: String?) = run { callbacks.onDeeplinkRoute(deeplink(deeplink)) }

    @JavascriptInterface
    fun openLiveClass(deeplink: String?) = run { callbacks.onLiveClassDeeplink(deeplink(deeplink)) }

    @JavascriptInterface
    fun navigate(deeplink: String?) = run { callbacks.onDeeplinkNavigate(deeplink(deeplink)) }

    @JavascriptInterface
    fun pay(deeplink: String?) = run { callbacks.onPaymentDeeplink(deeplink(deeplink)) }

    @JavascriptInterface
    fun fetchDefaultState() = run { callbacks.onFetchDefaultState() }

    /**
     * A null state is rejected the same way, and onStateSelected is not called.
     */
    @JavascriptInterface
    fun selectState(state: String?) = run { callbacks.onStateSelected(state ?: throw IllegalArgumentException("no state")) }

    @JavascriptInterface
    fun userStateChanged() = run { callbacks.onUserStateChanged() }

    @JavascriptInterface
    fun close() = run { callbacks.close() }

    /** Closes the screen with the page's result: its JSON's values as the result's "data" bundle. */
    @JavascriptInterface
    fun finishWithResult(result: String?) = run {
        // Example: {"status":"paid","amount":499,"meta":{"id":7}} gives the strings "paid", "499"
        // and {"id":7}, and a JSON null becomes "null". A null result is read as {}, and an array
        // or primitive gives an empty bundle. Malformed JSON throws and is logged, and the screen
        // is not closed.
        val bundle = Bundle()
        (JsonParser.parseString(result ?: "{}") as? JsonObject)?.entrySet()?.forEach { (key, value) ->
            if (value.isJsonPrimitive) bundle.putString(key, value.asString) else bundle.putString(key, value.toString())
        }
        callbacks.onActivityResultFinish(bundle)
    }

    @JavascriptInterface
    fun setFullscreen(fullscreen: Boolean) = run { callbacks.setFullscreen(fullscreen) }
}
