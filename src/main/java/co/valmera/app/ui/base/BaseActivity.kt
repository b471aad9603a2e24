package co.valmera.app.ui.base

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import android.net.ConnectivityManager
import android.os.Build
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.di.ActivityComponent
import co.valmera.app.di.ActivityModule
import co.valmera.app.utils.PermissionResult
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import javax.inject.Inject

/**
 * The base of every screen: Dagger injection, messages, loading and the device checks.
 */
abstract class BaseActivity : AppCompatActivity(), BaseView {

    private var component: ActivityComponent? = null

    @Inject
    lateinit var vmFactory: ViewModelProvider.Factory

    private var progressDialog: ProgressDialog? = null

    private val submissions = CompositeDisposable()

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

    override fun showError(message: String?) = showToast(message ?: getString(R.string.some_error_occurred))

    /** Shows a failed call's message, or a general one. */
    fun handleError(error: Throwable?) = showError(error?.message)

    fun showError(@StringRes resId: Int) = showError(getString(resId))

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

    fun showErrorMessage(message: String?, longDuration: Boolean = false) {
        Toast.makeText(this, message ?: getString(R.string.some_error_occurred),
            if (longDuration) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    fun showErrorMessage(@StringRes resId: Int) = showErrorMessage(getString(resId))

    fun showErrorToast(@StringRes resId: Int) = showErrorMessage(getString(resId))

    fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private val pendingPermissionResults = HashMap<Int, PermissionResult>()

    /** Asks Android for the permissions; the answer comes to [onPermissionResult] (requestCode, isGranted). */
    fun requestPermission(requestCode: Int, vararg permissions: String) {
        ActivityCompat.requestPermissions(this, arrayOf(*permissions), requestCode)
    }

    /** Asks Android for the request's permissions; the same object comes back to [onPermissionResult]. */
    fun requestPermission(request: PermissionResult) {
        pendingPermissionResults[request.code] = request
        ActivityCompat.requestPermissions(this, request.permissions.toTypedArray(), request.code)
    }

    /** The answer to [requestPermission] (code and permissions): all granted or not. */
    open fun onPermissionResult(requestCode: Int, isGranted: Boolean) {}

    /** The answer to [requestPermission] (a [PermissionResult]); read it with isGranted(). */
    open fun onPermissionResult(permissionResult: PermissionResult) {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        val request = pendingPermissionResults.remove(requestCode)
        if (request != null) {
            request.setGranted(granted)
            onPermissionResult(request)
        } else {
            onPermissionResult(requestCode, granted)
        }
    }

    /**
     * Content protection: the packages that may not run beside protected content (screen
     * recorders and the like), as kept in the "blocked_packages" preferences. A screen that shows
     * protected content reads them each time it comes to the front and checks them here.
     */
    open fun onBlockedPackagesFetched(blockedPackages: ArrayList<String>) {}

    /** Content protection: the alert shown while developer options are on. */
    var developerOptionsDialog: AlertDialog? = null

    private var multipleDisplayDialog: AlertDialog? = null

    /** Whether the device's developer options are on. */
    fun isDeveloperModeEnabled(): Boolean =
        Settings.Global.getInt(contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1

    /** Protected content may not play while developer options are on: says so, leads to the settings. */
    open fun showDeveloperOptionsAlert() {
        if (developerOptionsDialog == null) {
            developerOptionsDialog = AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.label_content_dialog)
                .setPositiveButton(R.string.go_to_setting) { _, _ ->
                    startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
                }
                .create()
        }
        if (developerOptionsDialog?.isShowing == false) developerOptionsDialog?.show()
    }

    fun dismissDeveloperOptionsAlert() {
        developerOptionsDialog?.takeIf { it.isShowing }?.dismiss()
    }

    /** Protected content may not play while a second display is attached: says so; OK closes the screen. */
    fun showMultipleDisplayAlert() {
        if (multipleDisplayDialog == null) {
            multipleDisplayDialog = AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.warning)
                .setMessage(R.string.multiple_display_not_allowed)
                .setPositiveButton(R.string.okay) { _, _ -> finish() }
                .create()
        }
        if (multipleDisplayDialog?.isShowing == false) multipleDisplayDialog?.show()
    }

    fun dismissMultipleDisplayAlert() {
        multipleDisplayDialog?.takeIf { it.isShowing }?.dismiss()
    }

    /** The online player's names for the content-protection checks above. */
    fun isRestrictedEnvironment(): Boolean = isDeveloperModeEnabled()

    fun showRestrictedEnvironmentWarning() = showDeveloperOptionsAlert()

    fun hideRestrictedEnvironmentWarning() = dismissDeveloperOptionsAlert()

    fun showScreenCastWarning() = showMultipleDisplayAlert()

    fun hideScreenCastWarning() = dismissMultipleDisplayAlert()

    /** A message as a toast of the given length (Toast.LENGTH_SHORT or LENGTH_LONG). */
    fun showMessage(message: String, length: Int) = Toast.makeText(this, message, length).show()

    fun isInternetAvailable(): Boolean = isNetworkAvailable()

    /** The signed-in user's mobile number. */
    val userPhone: String get() = getDataManager().getCurrentUser()?.mobile ?: ""

    open fun hideKeyboard() {
        val view = currentFocus ?: return
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showAlert(@StringRes resId: Int) {
        AlertDialog.Builder(this).setMessage(resId).setPositiveButton(android.R.string.ok, null).show()
    }

    fun showSuccess(message: String) = showToast(message)

    /** Sends a change to the server: its success closes the screen with RESULT_OK, its error is shown. */
    fun submitAndFinish(call: Observable<*>) {
        showLoading()
        submissions.add(call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ hideLoading(); setResult(Activity.RESULT_OK); finish() }, { hideLoading(); showError(it.message) }))
    }

    fun toast(message: String?) = showToast(message)

    /** A message in a dialog with an OK button. */
    fun showDialogMessage(message: String?) {
        AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }

    override fun onDestroy() {
        submissions.clear()
        hideLoading()
        super.onDestroy()
    }

    companion object {
        const val BLOCKED_PACKAGES_PREFS = "blocked_packages"
        const val BLOCKED_PACKAGES_KEY = "packages"

        private val ROOT_PATHS = listOf(
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/data/local/su"
        )
    }
}
