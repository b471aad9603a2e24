/*
 * Implements androidx ViewBinding for the shared web view fragment. inflate builds the view tree
 * and hands it to bind, which fetches the web view, progress bar, error text and error layout from
 * it.
 */
package co.valmera.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import co.valmera.app.R
import co.valmera.app.ui.common.webclient.AppWebView

/**
 * View binding of layout `fragment_common_webview` (written by hand: the build has no binding generator).
 */
class FragmentCommonWebviewBinding private constructor(
    private val rootView: View,
    val webView: AppWebView,
    val progressBar: ProgressBar,
    val errorView: TextView,
    val errorLayout: View
) : ViewBinding {

    /**
     * Returns the view that bind was given.
     */
    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentCommonWebviewBinding =
            bind(inflater.inflate(R.layout.fragment_common_webview, parent, attachToParent))

        /**
         * bind can also wrap a view inflated elsewhere, provided root contains all four ids.
         */
        fun bind(root: View): FragmentCommonWebviewBinding = FragmentCommonWebviewBinding(
            root, root.findViewById(R.id.webView), root.findViewById(R.id.progressBar),
            root.findViewById(R.id.errorView), root.findViewById(R.id.errorLayout))
    }
}
