/*
 * Declares the notification endpoints as Retrofit calls returning RxJava Observables: list by
 * type, create, update and delete by a String id, the recipient list, and an SMS count for a text.
 * Create and update send a JsonObject built by the caller as the body, so its fields are set at
 * each call site.
 */
package co.valmera.app.data.network.services

import co.valmera.app.data.model.notifications.NotificationData
import co.valmera.app.data.model.notifications.NotificationsResponse
import co.valmera.app.data.model.notifications.RecipientsResponse
import co.valmera.app.data.model.sms.SmsCountDetailModel
import com.google.gson.JsonObject
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface NotificationService {
    @GET("notifications")
    fun getNotifications(@Query("type") type: String): Observable<NotificationsResponse>

    @POST("notifications")
    fun createNotification(@Body body: JsonObject): Observable<NotificationData>

    @PUT("notifications/{id}")
    fun updateNotification(@Path("id") id: String, @Body body: JsonObject): Observable<NotificationData>

    @DELETE("notifications/{id}")
    fun deleteNotification(@Path("id") id: String): Observable<JsonObject>

    @GET("notifications/recipients")
    fun getRecipients(): Observable<RecipientsResponse>

    /**
     * text and type go out as URL-encoded query values, so a long text lengthens the request URL.
     */
    @GET("sms/count")
    fun getSmsCount(@Query("text") text: String, @Query("type") type: String): Observable<SmsCountDetailModel>
}
