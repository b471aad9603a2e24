package co.valmera.app.ui.base

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.jwplayer.HelpVideoData
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.network.adapter.RetrofitException
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * A presenter holds its view while attached and runs backend calls off the main thread.
 */
open class BasePresenter<V : MvpView>(val dataManager: DataManager) {

    var mvpView: V? = null
        private set

    val compositeDisposable = CompositeDisposable()

    fun attachView(view: V) {
        mvpView = view
    }

    fun onAttach(view: V) = attachView(view)

    fun onDetach() = detachView()

    open fun detachView() {
        compositeDisposable.clear()
        mvpView = null
    }

    /** The permissions to ask the user for. */
    fun getPermissions(vararg permissions: String): Array<String> = arrayOf(*permissions)

    fun isNetworkAvailable(): Boolean = mvpView?.isNetworkAvailable() ?: false

    fun isLoggedIn(): Boolean = dataManager.isLoggedIn()

    open fun isTutor(): Boolean = dataManager.isTutor

    fun hasNotificationAccess(): Boolean = dataManager.getCurrentUser()?.hasNotificationAccess == AppConstants.YesNo.YES.value

    /** The org's create-notification toggle ([AppConstants.FeatureToggle] value). */
    fun getCreateNotificationsFlag(): Int = dataManager.prefs.orgSettings?.data?.createNotifications ?: AppConstants.FeatureToggle.NO.value

    fun getHelpVideos(): ArrayList<HelpVideoData?>? = dataManager.prefs.orgSettings?.data?.helpVideos

    @JvmName("getDataManagerInstance")
    fun getDataManager(): DataManager = dataManager

    /**
     * Subscribes to [call] on the I/O scheduler and delivers its result or error on the main thread.
     */
    protected fun <T : Any> execute(call: Observable<T>, onSuccess: (T) -> Unit, onError: (Throwable) -> Unit = { handleApiError(it) }) {
        compositeDisposable.add(
            call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ if (mvpView != null) onSuccess(it) }, { if (mvpView != null) onError(it) })
        )
    }

    /**
     * Shows the server's message for a failed call.
     */
    open fun handleApiError(error: Throwable) {
        mvpView?.hideLoading()
        mvpView?.showError((error as? RetrofitException)?.message ?: error.message)
    }
}
