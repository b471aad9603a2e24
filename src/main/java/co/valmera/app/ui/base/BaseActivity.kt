package co.valmera.app.ui.base

import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.di.ActivityComponent
import co.valmera.app.di.ActivityModule
import java.io.File
import javax.inject.Inject

/**
 * The base of every screen: Dagger injection, messages, loading and the device checks.
 */
abstract class BaseActivity : AppCompatActivity(), MvpView {

    private var component: ActivityComponent? = null

    @Inject
    lateinit var vmFactory: ViewModelProvider.Factory

    private var progressDialog: ProgressDialog? = null

    fun getActivityComponent(): ActivityComponent {
        if (component == null) {
            component = (application as ValmeraApplication).appComponent.activityComponent(ActivityModule(this))
        }
        return component!!
    }

    @JvmName("getDataManagerInstance")
    fun getDataManager(): DataManager = (application as ValmeraApplication).appComponent.dataManager()

    /**
     * A rooted device may not run the app: it says so and closes. Returns true when rooted.
     */
    fun checkDeviceRooted(): Boolean {
        val rooted = Build.TAGS?.contains("test-keys") == true ||
            ROOT_PATHS.any { File(it).exists() }
        if (rooted) {
            AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.device_rooted_message)
                .setPositiveButton(R.string.exit) { _, _ -> finish() }
                .show()
        }
        return rooted
    }

    fun showToast(message: String?) {
        Toast.makeText(this, message ?: "", Toast.LENGTH_SHORT).show()
    }

    fun showToast(@StringRes resId: Int) = showToast(getString(resId))

    override fun showMessage(message: String?) = showToast(message)

    fun showMessage(@StringRes resId: Int) = showToast(resId)

    fun showErrorMessage(message: String?) = showError(message)

    fun showErrorToast(@StringRes resId: Int) = showToast(resId)

    fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    fun requestPermission(requestCode: Int, vararg permissions: String) =
        ActivityCompat.requestPermissions(this, permissions, requestCode)

    /** A permission request's answer: [isGranted] when every permission asked was granted. */
    open fun onPermissionResult(requestCode: Int, isGranted: Boolean) {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onPermissionResult(requestCode, grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }

    override fun showError(message: String?) = showToast(message ?: getString(R.string.some_error_occurred))

    override fun showLoading() {
        hideLoading()
        @Suppress("DEPRECATION")
        progressDialog = ProgressDialog(this).apply {
            setMessage(getString(R.string.loading))
            setCancelable(false)
            show()
        }
    }

    override fun hideLoading() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    override fun isNetworkAvailable(): Boolean {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun hideKeyboard() {
        val view = currentFocus ?: return
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onDestroy() {
        hideLoading()
        super.onDestroy()
    }

    companion object {
        private val ROOT_PATHS = listOf(
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/data/local/su"
        )
    }
}
