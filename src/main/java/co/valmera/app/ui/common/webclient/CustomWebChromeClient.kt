/*
 * Passes a page's chrome events to listeners the host sets: file chooser requests, camera and
 * microphone requests, and loading progress. The host must answer the stored fileChooserCallback
 * itself. A full-screen view is shown by hiding the WebView and adding that view to the WebView's
 * parent. customView and customViewCallback hold that state between onShowCustomView and
 * onHideCustomView, and canHandleBack reads it.
 */
package co.valmera.app.ui.common.webclient

import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * A page's requests to the app: the file chooser, camera and microphone access, its loading
 * progress, and a full-screen view (which back closes first).
 */
class CustomWebChromeClient(
    private val errorView: View?,
    private val errorLayout: View?,
    private val progressBar: View?,
    private val webView: WebView?
) : WebChromeClient() {

    interface FileChooserListener {
        fun onShowFileChooser(params: FileChooserParams?)
    }

    interface PermissionListener {
        fun onAudioRequested(request: PermissionRequest)
        fun onCameraRequested(request: PermissionRequest)
        /** Both camera and microphone. */
        fun onCameraAndAudioRequested(request: PermissionRequest)
    }

    interface ProgressListener {
        fun onLoadingChanged(show: Boolean)
    }

    /**
     * The host must answer this once, with the chosen Uris or null. onShowFileChooser cancels any
     * earlier pending one before replacing it.
     */
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    var fileUploadCallback: ValueCallback<Uri?>? = null

    private var fileChooserListener: FileChooserListener? = null
    private var permissionListener: PermissionListener? = null
    private var progressListener: ProgressListener? = null
    private var customView: View? = null
    private var customViewCallback: CustomViewCallback? = null

    fun setFileChooserListener(listener: FileChooserListener?) {
        fileChooserListener = listener
    }

    fun setPermissionListener(listener: PermissionListener?) {
        permissionListener = listener
    }

    fun setProgressListener(listener: ProgressListener?) {
        progressListener = listener
    }

    /** Whether back closes a full-screen view of the page (and it does). */
    fun canHandleBack(): Boolean {
        // With no full-screen view this returns false, so the caller handles back its own way.
        if (customView == null) return false
        onHideCustomView()
        return true
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // Anything below 100 counts as loading: 40 gives true, and 100 gives false.
        progressListener?.onLoadingChanged(newProgress < 100)
        // A page that finished loading hides both error views, so a successful reload clears an
        // earlier error.
        if (newProgress >= 100) {
            errorLayout?.visibility = View.GONE
            errorView?.visibility = View.GONE
        }
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // Checks the requested resource strings. A request for neither audio nor video is denied
        // without asking a listener.
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE in request.resources
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE in request.resources
        when {
            audio && video -> permissionListener?.onCameraAndAudioRequested(request)
            audio -> permissionListener?.onAudioRequested(request)
            video -> permissionListener?.onCameraRequested(request)
            else -> request.deny()
        }
    }

    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
        // Answering null cancels the earlier chooser, so the WebView is not left waiting on it.
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = filePathCallback
        fileChooserListener?.onShowFileChooser(fileChooserParams)
        // Returning true tells the WebView the app shows the chooser and will answer through
        // fileChooserCallback.
        return true
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        customView = view
        customViewCallback = callback
        // The WebView is hidden, and the view is added last to its parent, so it is drawn over the
        // page's space.
        webView?.visibility = View.GONE
        (webView?.parent as? android.view.ViewGroup)?.addView(view)
    }

    override fun onHideCustomView() {
        (customView?.parent as? android.view.ViewGroup)?.removeView(customView)
        // Clearing this makes canHandleBack return false until another full-screen view appears.
        customView = null
        webView?.visibility = View.VISIBLE
        // The WebView is told the view is gone only after it has been removed and the page shown
        // again.
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
    }
}
