/*
 * Backs the screen for going live or scheduling a live class through LiveClassesService and
 * LiveSessionService, reporting each result to the view. publishSession builds one JSON body for
 * every case; agoraMode, set beforehand through setAgoraMode, is sent in it and also picks the
 * endpoint and the view callback that gets the answer. The other calls load an entity's live data,
 * load an existing session and delete a session, each showing loading first.
 */
package co.valmera.app.ui.common.live

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.login.UserModel
import co.valmera.app.data.network.services.LiveClassesService
import co.valmera.app.data.network.services.LiveSessionService
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import javax.inject.Inject

/**
 * Going live or scheduling a live class: the tutor's live credits, publishing (create, or
 * reschedule an existing session), loading and deleting a session. The Agora mode (1) answers in
 * the Agora form, any other in the live session's form.
 */
class LiveClassesPresenter<V : LiveClassesView> @Inject constructor(dataManager: DataManager) : BasePresenter<V>(dataManager) {

    /**
     * -1 until setAgoraMode is called; only the value 1 selects the other publish endpoint.
     */
    private var agoraMode = -1

    private val service: LiveClassesService get() = dataManager.getService(LiveClassesService::class.java)

    /**
     * Falls back to an empty UserModel when none is stored, so callers never get null.
     */
    fun getUser(): UserModel = dataManager.getCurrentUser() ?: UserModel()

    /** The signed-in user, whose type the deeplink router takes. */
    fun getEntityInfo(): UserModel = getUser()

    fun setAgoraMode(mode: Int) {
        agoraMode = mode
    }

    /**
     * Returns -1 before setAgoraMode is called, never null, despite the nullable type.
     */
    fun getDefaultSessionType(): Int? = agoraMode

    fun fetchLiveData(entityId: Int, liveType: Int) {
        mvpView?.showLoading()
        // Only a success callback is passed; what an error does is left to execute.
        execute(service.getLiveData(entityId, liveType), {
            mvpView?.hideLoading()
            mvpView?.onLiveDataLoaded(it)
        })
    }

    fun fetchExistingSession(sessionId: Int) {
        mvpView?.showLoading()
        execute(dataManager.getService(LiveSessionService::class.java).getExistingSession(sessionId), {
            mvpView?.hideLoading()
            mvpView?.onExistingSessionLoaded(it.getExistingData())
        })
    }

    fun publishSession(
        courseIds: IntArray?, entityId: Int, liveType: Int, title: String, scheduleTime: Long?, scheduleFlag: Int,
        isPublish: Int, isSessionMode: Boolean, sessionId: Int, sendSms: Boolean, showVideoOnWeb: Boolean, expectedDuration: Long?
    ) {
        val body = JsonObject().apply {
            // The key is left out when courseIds is null; an empty array sends [].
            courseIds?.let { ids -> add("courseIds", JsonArray().apply { ids.forEach { add(it) } }) }
            addProperty("entityId", entityId)
            addProperty("type", liveType)
            addProperty("title", title)
            // A null schedule time is sent as a JSON null.
            addProperty("scheduleTime", scheduleTime)
            addProperty("isSchedule", scheduleFlag)
            addProperty("isWeb", isPublish)
            // Outside session mode the id is sent as -1, whatever sessionId holds.
            addProperty("sessionId", if (isSessionMode) sessionId else -1)
            addProperty("sendSms", if (sendSms) 1 else 0)
            addProperty("showVideoOnWeb", if (showVideoOnWeb) 1 else 0)
            addProperty("isAgora", agoraMode)
            // Unlike scheduleTime, a null duration leaves the key out entirely.
            expectedDuration?.let { addProperty("expectedDuration", it) }
        }
        mvpView?.showLoading()
        // With agoraMode 1 the whole response goes to onLiveSessionCreated; with any other value
        // only its data goes to onSessionCreated, and nothing at all when data is null, though
        // loading is hidden either way.
        if (agoraMode == 1) execute(service.publishAgoraSession(body), {
            mvpView?.hideLoading()
            mvpView?.onLiveSessionCreated(it)
        }) else execute(service.publishSession(body), {
            mvpView?.hideLoading()
            it.data?.let { data -> mvpView?.onSessionCreated(data) }
        })
    }

    fun deleteSession(sessionId: Int) {
        mvpView?.showLoading()
        execute(service.deleteSession(sessionId), {
            mvpView?.hideLoading()
            mvpView?.onLiveClassDeleted()
        })
    }
}
