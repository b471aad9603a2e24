/*
 * Declares profile endpoints keyed by user id: the profile's tabs, its info, one tab's items,
 * picture and section updates, and batch membership. Student and parent endpoints are keyed by
 * their own ids. Every write sends a JsonObject built by the caller and parses its reply as
 * BaseResponseModel. getTabItems and getAvailableBatches both return ProfileTabItems.
 */
package co.valmera.app.data.network.services

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.studentprofile.ProfileTabItems
import co.valmera.app.data.model.studentprofile.TabsResponseModel
import co.valmera.app.data.model.studentprofile.info.InfoResponse
import com.google.gson.JsonObject
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface ProfileService {
    @GET("profile/{userId}")
    fun getProfile(@Path("userId") userId: Int): Observable<TabsResponseModel>

    @GET("profile/{userId}/info")
    fun getInfo(@Path("userId") userId: Int): Observable<InfoResponse>

    /**
     * tabName is percent-encoded into the path, so a space or '/' in it stays within one segment.
     */
    @GET("profile/{userId}/tab/{tabName}")
    fun getTabItems(@Path("userId") userId: Int, @Path("tabName") tabName: String): Observable<ProfileTabItems>

    @PUT("profile/{userId}/picture")
    fun updatePicture(@Path("userId") userId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    @PUT("profile/{userId}/sections")
    fun saveSection(@Path("userId") userId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    @POST("profile/{userId}/batches")
    fun addToBatch(@Path("userId") userId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    @GET("profile/{userId}/batches/available")
    fun getAvailableBatches(@Path("userId") userId: Int): Observable<ProfileTabItems>

    /**
     * addParent addresses the student by id, whereas updateParent addresses the parent by its own
     * id.
     */
    @POST("students/{studentId}/parent")
    fun addParent(@Path("studentId") studentId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    @PUT("parents/{parentId}")
    fun updateParent(@Path("parentId") parentId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    /**
     * A DELETE with no body; the reply still parses as BaseResponseModel.
     */
    @DELETE("students/{studentId}")
    fun removeStudent(@Path("studentId") studentId: Int): Observable<BaseResponseModel>

    @PUT("students/{studentId}/status")
    fun updateStudentStatus(@Path("studentId") studentId: Int, @Body body: JsonObject): Observable<BaseResponseModel>
}
