package co.valmera.app.ui.base

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.di.ActivityComponent

/**
 * The base of every fragment: its host's Dagger component, messages and loading.
 */
abstract class BaseFragment : Fragment(), MvpView {

    val activityComponent: ActivityComponent
        get() = (requireActivity() as BaseActivity).getActivityComponent()

    val vmFactory: ViewModelProvider.Factory
        get() = (requireActivity() as BaseActivity).vmFactory

    private var dataLoaded = false

    /** Whether [loadData] has run for this fragment. */
    open fun isDataLoaded(): Boolean = dataLoaded

    fun setDataLoaded(loaded: Boolean) {
        dataLoaded = loaded
    }

    /** Loads the fragment's data; a host calls it when the fragment is first shown. */
    open fun loadData() {}

    /** Called once the fragment's view exists. */
    open fun setupViewsEntry(view: View?) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViewsEntry(view)
    }

    fun showToast(message: String?) {
        context?.let { Toast.makeText(it, message ?: "", Toast.LENGTH_SHORT).show() }
    }

    fun showToast(@StringRes resId: Int) = showToast(getString(resId))

    fun showErrorToast(@StringRes resId: Int) = showToast(resId)

    override fun showMessage(message: String?) = showToast(message)

    override fun showError(message: String?) = showToast(message ?: getString(R.string.some_error_occurred))

    override fun showLoading() {
        (activity as? BaseActivity)?.showLoading()
    }

    override fun hideLoading() {
        (activity as? BaseActivity)?.hideLoading()
    }

    override fun isNetworkAvailable(): Boolean = (activity as? BaseActivity)?.isNetworkAvailable() ?: false

    fun hideKeyboard() {
        (activity as? BaseActivity)?.hideKeyboard()
    }
}
