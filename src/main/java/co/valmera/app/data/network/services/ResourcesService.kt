/*
 * Declares the resource endpoints: the tag list and adding a tag, both parsed as NameId, plus
 * creating a folder and updating one by its Int id. Each write sends a JsonObject body built by
 * the caller.
 */
package co.valmera.app.data.network.services

import co.valmera.app.data.model.base.NameId
import com.google.gson.JsonObject
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/** Free resources: video and study-material folders and their tags. */
interface ResourcesService {
    @GET("resources/tags")
    fun getTags(): Observable<List<NameId>>

    @POST("resources/tags")
    fun addTag(@Body body: JsonObject): Observable<NameId>

    @POST("resources/folders")
    fun createFolder(@Body body: JsonObject): Observable<JsonObject>

    @PUT("resources/folders/{id}")
    fun updateFolder(@Path("id") id: Int, @Body body: JsonObject): Observable<JsonObject>
}
