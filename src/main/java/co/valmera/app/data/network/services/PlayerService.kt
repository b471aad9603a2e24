package co.valmera.app.data.network.services

import co.valmera.app.data.model.jwplayer.SubscriberData
import com.google.gson.JsonObject
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The online player's calls: hosted video addresses, progress and views, subscriber events and
 * player errors.
 */
interface PlayerService {
    /** A hosted video's playable address: {url}. */
    @GET("player/videos/{id}/url")
    fun getVideoUrl(@Path("id") contentId: String?, @Query("url") url: String?): Observable<JsonObject>

    @POST("player/videos/{id}/progress")
    fun updateVideoProgress(@Path("id") contentId: String, @Body body: JsonObject): Observable<JsonObject>

    @POST("player/subscriber-data")
    fun postSubscriberData(@Body data: SubscriberData): Observable<JsonObject>

    @POST("player/errors")
    fun logPlayerError(@Body params: HashMap<String, Any>): Observable<JsonObject>
}
