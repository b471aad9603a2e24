/*
 * Each action sends one NotificationService call through the base presenter's execute and reports
 * back through the nullable attached view.
 */
package co.valmera.app.ui.common.notifications.create

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.login.UserModel
import co.valmera.app.data.network.services.NotificationService
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Calendar
import javax.inject.Inject

/**
 * Creates and edits custom notifications and counts a text's SMS units.
 */
class MvpPresenter<V : CreateNotificationsView> @Inject constructor(dataManager: DataManager) : BasePresenter<V>(dataManager) {

    private val service: NotificationService get() = dataManager.getService(NotificationService::class.java)

    /**
     * Falls back to an empty UserModel when no user is stored, so callers never get null.
     */
    fun getUserConfig(): UserModel = dataManager.getCurrentUser() ?: UserModel()

    fun getUserData(): UserModel = getUserConfig()

    fun getSmsCount(text: String, type: String) {
        // A failed count reaches the view as null.
        execute(service.getSmsCount(text, type), { mvpView?.showSmsCount(it) }, { mvpView?.showSmsCount(null) })
    }

    fun createNotification(json: String) {
        mvpView?.showLoading()
        execute(service.createNotification(parse(json)), {
            mvpView?.hideLoading()
            mvpView?.onSuccess()
        })
    }

    fun updateNotification(json: String, id: String?) {
        mvpView?.showLoading()
        // A null id is sent as an empty string.
        execute(service.updateNotification(id ?: "", parse(json)), {
            mvpView?.hideLoading()
            mvpView?.onSuccess()
        })
    }

    /**
     * Compares with the clock at call time; a calendar equal to now is not past.
     */
    fun isPastTime(calendar: Calendar): Boolean = calendar.before(Calendar.getInstance())

    /**
     * Throws if the text is not valid JSON or is not a JSON object.
     */
    private fun parse(json: String): JsonObject = JsonParser.parseString(json).asJsonObject
}
