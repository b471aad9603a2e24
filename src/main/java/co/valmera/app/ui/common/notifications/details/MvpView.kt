/*
 * Callbacks for the notification detail screen's delete and edit results.
 */
package co.valmera.app.ui.common.notifications.details

interface MvpView : co.valmera.app.ui.base.MvpView {
    fun showCantDeleteError()
    fun showCantEditError(reason: Int)
    fun onNotificationDeleted()
}
