package co.valmera.app.ui.base

/**
 * What every screen that a presenter drives can show.
 */
interface MvpView {
    fun showLoading()
    fun hideLoading()
    fun showMessage(message: String?)
    fun showError(message: String?)
    fun isNetworkAvailable(): Boolean
}
