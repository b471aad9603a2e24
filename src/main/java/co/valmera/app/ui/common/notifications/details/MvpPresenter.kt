/*
 * Shows loading, calls the delete endpoint and hides loading again on either outcome, then reports
 * either the deletion or the refusal.
 */
package co.valmera.app.ui.common.notifications.details

import co.valmera.app.data.DataManager
import co.valmera.app.data.network.services.NotificationService
import co.valmera.app.ui.base.BasePresenter
import javax.inject.Inject

/**
 * Deletes a notification; the backend refuses one that the user did not create.
 */
class MvpPresenter<V : MvpView> @Inject constructor(dataManager: DataManager) : BasePresenter<V>(dataManager) {

    fun deleteNotification(id: String) {
        mvpView?.showLoading()
        execute(dataManager.getService(NotificationService::class.java).deleteNotification(id), {
            mvpView?.hideLoading()
            mvpView?.onNotificationDeleted()
        }, {
            mvpView?.hideLoading()
            mvpView?.showCantDeleteError()
        })
    }
}
