/*
 * Declares the Retrofit endpoints for one live session, each addressed by the session id placed
 * into its path. Each returns an RxJava Observable that sends its request when subscribed. Calls
 * that carry form fields are marked form-url-encoded, while joinHmsSession posts with no body. The
 * lifecycle calls take the id as an Int; the stream, poll and hand-raise calls take it as a
 * String.
 */
package co.valmera.app.data.network.services

import co.valmera.app.data.model.antmedia.createSessionRM.CreateOVLiveSessionResponseModel
import co.valmera.app.data.model.antmedia.getExistingSession.GetExistingSessionResponseModel
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import co.valmera.app.ui.antmedia.ui.session.viewmodels.MessageResponse
import co.valmera.app.ui.antmedia.ui.session.viewmodels.StreamUrlResponse
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The live session's calls: its data, the room token, start, end, leave, polls and hand raises. */
interface LiveSessionService {
    @GET("live/session/{id}")
    fun getExistingSession(@Path("id") id: Int): Observable<GetExistingSessionResponseModel>

    @FormUrlEncoded
    @POST("live/session/{id}/viewer")
    fun createViewerSession(@Path("id") id: Int, @Field("name") name: String): Observable<CreateOVLiveSessionResponseModel>

    @POST("live/session/{id}/join")
    fun joinHmsSession(@Path("id") id: Int): Observable<JoinHMSSessionResponseModel>

    /**
     * Nullable fields are left out of the form when null, so startSession(7, null, null) posts an
     * empty form to live/session/7/start; isAgora = 1 goes out as the text 1.
     */
    @FormUrlEncoded
    @POST("live/session/{id}/start")
    fun startSession(@Path("id") id: Int, @Field("existingSessionId") existingSessionId: String?, @Field("isAgora") isAgora: Int?): Observable<MessageResponse>

    @FormUrlEncoded
    @POST("live/session/{id}/end")
    fun endLiveClass(@Path("id") id: Int, @Field("isAgora") isAgora: Int?): Observable<EndLiveClassResponseModel>

    /**
     * reason is likewise omitted from the form when null.
     */
    @FormUrlEncoded
    @POST("live/session/{id}/leave")
    fun leaveSession(@Path("id") id: Int, @Field("reason") reason: Int?): Observable<MessageResponse>

    /**
     * id is percent-encoded into the path, so a '/' in it stays inside one segment; url goes out
     * as an encoded query value.
     */
    @GET("live/session/{id}/stream")
    fun getStreamUrl(@Path("id") id: String, @Query("url") url: String): Observable<StreamUrlResponse>

    @FormUrlEncoded
    @POST("live/session/{id}/poll/answer")
    fun submitPollAnswer(@Path("id") id: String, @Field("pollId") pollId: String, @Field("optionIndex") optionIndex: String): Observable<MessageResponse>

    /**
     * raised is sent as the text true or false.
     */
    @FormUrlEncoded
    @POST("live/session/{id}/handraise")
    fun sendHandRaise(@Path("id") id: String, @Field("raised") raised: Boolean): Observable<MessageResponse>
}
