/*
 * Declares the tutor endpoints as Retrofit calls returning RxJava Observables. A batch is
 * addressed by a String code, an Int id or a String id, depending on the call. Homework review
 * nests hwId and studentHwId under the batch path. Writes send JsonObject bodies built by the
 * caller, and updateWatchDuration sits under resources/ rather than tutor/.
 */
package co.valmera.app.data.network.services

import co.valmera.app.data.model.batch.overview.Timing
import co.valmera.app.data.model.homework.AssignmentStudentDetail
import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.sms.SmsDetailsModel
import co.valmera.app.ui.tutor.createclass.BatchDataResponse
import com.google.gson.JsonObject
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The tutor's tools: a batch's timetable, SMS and live-stream credits, posters, the review of a
 * student's homework, and the watch time of video resources.
 */
interface TutorService {
    /**
     * ownerUid and ownerName are required query values; ownerName is URL-encoded.
     */
    @GET("tutor/batches/{code}/data")
    fun getBatchData(@Path("code") batchCode: String, @Query("ownerUid") ownerUid: Int, @Query("ownerName") ownerName: String): Observable<BatchDataResponse>

    /**
     * One POST can create several classes, returned as a list of Timing.
     */
    @POST("tutor/batches/{batchId}/timetable")
    fun createClasses(@Path("batchId") batchId: Int, @Body body: JsonObject): Observable<List<Timing>>

    /**
     * Both batchId and id are needed to address a single class.
     */
    @PUT("tutor/batches/{batchId}/timetable/{id}")
    fun updateClass(@Path("batchId") batchId: Int, @Path("id") id: Int, @Body body: JsonObject): Observable<Timing>

    @GET("tutor/sms/details")
    fun getSmsDetails(): Observable<SmsDetailsModel>

    @GET("tutor/live/details")
    fun getLiveStreamDetails(): Observable<LiveStreamResponseModel>

    /**
     * The two recharge calls differ only in path.
     */
    @POST("tutor/sms/recharge")
    fun rechargeSms(@Body body: JsonObject): Observable<JsonObject>

    @POST("tutor/live/recharge")
    fun rechargeLive(@Body body: JsonObject): Observable<JsonObject>

    @POST("tutor/posters/{id}/shared")
    fun posterShared(@Path("id") id: Int): Observable<JsonObject>

    /**
     * GET and PUT share this path, and the PUT's reply parses into the same
     * AssignmentStudentDetail model.
     */
    @GET("tutor/batches/{batchId}/homework/{hwId}/students/{studentHwId}")
    fun getStudentHomework(@Path("batchId") batchId: String, @Path("hwId") hwId: Int, @Path("studentHwId") studentHwId: Int): Observable<AssignmentStudentDetail>

    @PUT("tutor/batches/{batchId}/homework/{hwId}/students/{studentHwId}")
    fun saveStudentHomeworkStatus(@Path("batchId") batchId: String, @Path("hwId") hwId: Int, @Path("studentHwId") studentHwId: Int, @Body body: JsonObject): Observable<AssignmentStudentDetail>

    /**
     * Posts with no body; the three path ids alone pick the student's homework.
     */
    @POST("tutor/batches/{batchId}/homework/{hwId}/students/{studentHwId}/remind")
    fun remindToSubmit(@Path("batchId") batchId: String, @Path("hwId") hwId: Int, @Path("studentHwId") studentHwId: Int): Observable<JsonObject>

    /** Adds seconds watched of a video resource: body videoId, source, sourceId, seconds. */
    @POST("resources/videos/watch-time")
    fun updateWatchDuration(@Body body: JsonObject): Observable<JsonObject>
}
