package co.valmera.app.data.network.services

import co.valmera.app.data.model.antmedia.createSessionRM.CreateOVLiveSessionResponseModel
import co.valmera.app.data.model.liveClasses.CreateLiveSessionResponseModel
import co.valmera.app.data.model.liveClasses.LiveDataResponseModel
import co.valmera.app.data.model.liveClasses.courseList.CourseListResponse
import co.valmera.app.ui.antmedia.ui.session.viewmodels.MessageResponse
import com.google.gson.JsonObject
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Scheduling live classes: the tutor's live credits, publish (create or reschedule), delete, the courses to pick. */
interface LiveClassesService {
    @GET("live/classes/data")
    fun getLiveData(@Query("entityId") entityId: Int, @Query("type") type: Int): Observable<LiveDataResponseModel>

    /** Publishes a class in the Agora form (the channel to go live on). */
    @POST("live/classes")
    fun publishAgoraSession(@Body body: JsonObject): Observable<CreateLiveSessionResponseModel>

    /** Publishes a class in the live session's (100ms) form. */
    @POST("live/classes")
    fun publishSession(@Body body: JsonObject): Observable<CreateOVLiveSessionResponseModel>

    @DELETE("live/classes/{id}")
    fun deleteSession(@Path("id") id: Int): Observable<MessageResponse>

    @GET("live/classes/courses")
    fun getCourses(
        @Query("page") page: Int,
        @Query("search") search: String?,
        @Query("selected") selectedIds: String,
        @Query("listType") listType: Int
    ): Observable<CourseListResponse>
}
