package co.valmera.app.ui.tutor.posters.list.viewmodel

import androidx.lifecycle.ViewModel
import co.valmera.app.data.DataManager
import co.valmera.app.data.network.services.TutorService
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * The marketing posters: who is sharing, and the server's count of shares.
 */
class PostersViewModelV2 @Inject constructor(private val dataManager: DataManager) : ViewModel() {

    private val disposables = CompositeDisposable()

    fun getDataManager(): DataManager = dataManager

    fun isTutor(): Boolean = dataManager.isTutor

    /** Tells the server that the poster [id] was shared. */
    fun onPosterShared(id: Int) {
        disposables.add(dataManager.getService(TutorService::class.java).posterShared(id)
            .subscribeOn(Schedulers.io())
            .subscribe({}, {}))
    }

    /** The permissions to ask for before an action that needs [permission]. */
    fun getPermissions(vararg permission: String): Array<String> = arrayOf(*permission)

    override fun onCleared() {
        disposables.clear()
    }
}
