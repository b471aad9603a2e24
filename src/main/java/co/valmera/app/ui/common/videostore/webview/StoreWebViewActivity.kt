package co.valmera.app.ui.common.videostore.webview

import android.net.Uri
import android.os.Bundle
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.network.config.CredentialProvider

/**
 * Shows a store page ([PARAM_URL]; a path is read on the backend) in [StoreCommonWebViewFragment].
 * Back goes to the page first while it can go back. The page's result comes back to the caller.
 */
class StoreWebViewActivity : BaseActivity() {

    private var fragment: StoreCommonWebViewFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_webview)
        getActivityComponent().inject(this)
        val raw = intent.getStringExtra(PARAM_URL).orEmpty()
        val url = if (Uri.parse(raw).scheme == null) CredentialProvider.baseUrl + raw.trimStart('/') else raw
        fragment = supportFragmentManager.findFragmentById(R.id.fl_webview_container) as? StoreCommonWebViewFragment
            ?: StoreCommonWebViewFragment.newInstance(url, intent.getIntExtra(PARAM_SECURE, AppConstants.FeatureToggle.YES.value)).also {
                supportFragmentManager.beginTransaction().replace(R.id.fl_webview_container, it).commitNow()
            }
    }

    override fun onBackPressed() {
        val page = fragment
        when {
            page == null -> super.onBackPressed()
            page.isBackAvailable() -> Unit
            page.canWebViewGoBack() -> page.sendMobileBackPressed()
            else -> super.onBackPressed()
        }
    }

    companion object {
        const val PARAM_URL = "PARAM_URL"
        const val PARAM_SECURE = "PARAM_SECURE"
    }
}
