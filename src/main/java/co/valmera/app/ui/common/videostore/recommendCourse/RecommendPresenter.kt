/*
 * Builds the recommendation body and posts it for a course. On success it shows the server's
 * message and closes the screen; on failure it shows the error text.
 */
package co.valmera.app.ui.common.videostore.recommendCourse

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUser
import co.valmera.app.data.network.services.StoreService
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.utils.network.adapter.RetrofitException
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import javax.inject.Inject

/**
 * Sends a course's recommendation (title, message, optional SMS) to its recipients.
 */
class RecommendPresenter<V : RecommendView> @Inject constructor(dataManager: DataManager) : BasePresenter<V>(dataManager) {

    fun recommendCourse(courseId: Int, title: String, text: String, sendSms: Boolean, recipients: ArrayList<RecommendUser>) {
        // Gives a body such as {"title":"Try this","text":"...","sendSms":1,"recipients":[12,40]},
        // with the flag sent as 1 or 0 and recipients sent only by id.
        val body = JsonObject().apply {
            addProperty("title", title)
            addProperty("text", text)
            addProperty("sendSms", if (sendSms) 1 else 0)
            add("recipients", JsonArray().apply { recipients.forEach { add(it.id) } })
        }
        mvpView?.showLoading()
        execute(dataManager.getService(StoreService::class.java).recommendCourse(courseId, body), {
            mvpView?.hideLoading()
            mvpView?.showMessage(it["message"]?.asString)
            mvpView?.closeScreen()
        }, {
            mvpView?.hideLoading()
            // Prefers a RetrofitException's message and otherwise uses the throwable's own
            // message, which may be null.
            mvpView?.showError((it as? RetrofitException)?.message ?: it.message)
        })
    }
}
