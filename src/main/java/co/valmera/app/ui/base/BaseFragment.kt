package co.valmera.app.ui.base

import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.di.ActivityComponent
import co.valmera.app.utils.PermissionResult

/**
 * The base of every fragment: its host's Dagger component, messages and loading.
 */
abstract class BaseFragment : Fragment(), MvpView {

    val activityComponent: ActivityComponent
        get() = (requireActivity() as BaseActivity).getActivityComponent()

    val vmFactory: ViewModelProvider.Factory
        get() = (requireActivity() as BaseActivity).vmFactory

    fun getFragmentComponent(): ActivityComponent = activityComponent

    val app: Application
        get() = requireActivity().application

    private var dataLoaded = false

    /** Whether [loadData] has run for this fragment. */
    open fun isDataLoaded(): Boolean = dataLoaded

    fun setDataLoaded(loaded: Boolean) {
        dataLoaded = loaded
    }

    /** Loads the fragment's data; a host calls it when the fragment is first shown. */
    open fun loadData() {}

    /** The org's id from the saved org settings ("0" before they are loaded). */
    val organizationId: String
        get() = ((requireActivity() as BaseActivity).getDataManager().prefs.orgSettings?.data?.orgId ?: 0).toString()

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

    fun showErrorMessage(message: String?) = showToast(message ?: getString(R.string.some_error_occurred))

    fun showMessage(@StringRes resId: Int) = showToast(resId)

    fun showError(@StringRes resId: Int) = showToast(resId)

    fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED

    private val pendingPermissionResults = HashMap<Int, PermissionResult>()

    /** Asks Android for the request's permissions; the same object comes back to [onPermissionResult]. */
    fun requestPermission(request: PermissionResult) {
        pendingPermissionResults[request.code] = request
        @Suppress("DEPRECATION")
        requestPermissions(request.permissions.toTypedArray(), request.code)
    }

    /** The answer to [requestPermission]; read it with isGranted(). */
    open fun onPermissionResult(permissionResult: PermissionResult) {}

    @Deprecated("Android's callback; screens override onPermissionResult")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        @Suppress("DEPRECATION")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val request = pendingPermissionResults.remove(requestCode) ?: return
        request.setGranted(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        onPermissionResult(request)
    }

    /** Asks for [permissions]; the answer comes to onRequestPermissionsResult with [requestCode]. */
    fun requestAppPermissions(requestCode: Int, vararg permissions: String) {
        @Suppress("DEPRECATION")
        requestPermissions(arrayOf(*permissions), requestCode)
    }

    fun hideKeyboard() {
        (activity as? BaseActivity)?.hideKeyboard()
    }
}
