/*
 * The callbacks a live-class screen gets from its presenter: a deletion, a loaded existing
 * session, an entity's live data, and the publish result, onLiveSessionCreated for agoraMode 1 and
 * onSessionCreated for any other value.
 */
package co.valmera.app.ui.common.live

import co.valmera.app.data.model.antmedia.createSessionRM.CreateData
import co.valmera.app.data.model.antmedia.getExistingSession.ExistingData
import co.valmera.app.data.model.liveClasses.CreateLiveSessionResponseModel
import co.valmera.app.data.model.liveClasses.LiveDataResponseModel
import co.valmera.app.data.model.liveClasses.LiveSessionResponse
import co.valmera.app.ui.base.MvpView

interface LiveClassesView : MvpView {
    fun onLiveClassDeleted()
    fun onExistingSessionLoaded(existingData: ExistingData)
    fun onLiveSessionLoaded(existingData: LiveSessionResponse)
    fun onLiveDataLoaded(liveDataResponse: LiveDataResponseModel)
    fun onLiveSessionCreated(response: CreateLiveSessionResponseModel)
    fun onSessionCreated(createSessionResponseModel: CreateData)
}
