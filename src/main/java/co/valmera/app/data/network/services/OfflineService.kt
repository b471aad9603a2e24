package co.valmera.app.data.network.services

import co.valmera.app.data.model.offline.OfflineContent
import com.google.gson.JsonObject
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The records of the user's offline downloads.
 */
interface OfflineService {
    /** The courses with downloaded files: [{courseName, fileCount}]. */
    @GET("offline/courses")
    fun getCourses(): Observable<List<JsonObject>>

    /** The records of one course, or of all when [courseName] is null. */
    @GET("offline/contents")
    fun getContents(@Query("courseName") courseName: String?): Observable<List<OfflineContent>>

    @POST("offline/contents")
    fun saveContent(@Body content: OfflineContent): Observable<JsonObject>

    @DELETE("offline/contents/{id}")
    fun deleteContent(@Path("id") id: String): Observable<JsonObject>

    @POST("offline/contents/{id}/opened")
    fun markOpened(@Path("id") id: String): Observable<JsonObject>
}
