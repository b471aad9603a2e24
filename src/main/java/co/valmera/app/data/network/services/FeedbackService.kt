/*
 * Retrofit calls for customer feedback: a GET that fetches the form and a POST that sends the
 * answers the caller builds as JSON.
 */
package co.valmera.app.data.network.services

import co.valmera.app.data.model.chatV2.CategoryResponseModel
import co.valmera.app.data.model.feedback.CustomerFeedbackResponseModel
import com.google.gson.JsonObject
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/** Customer feedback: the form and its submission. */
interface FeedbackService {
    @GET("feedback")
    fun getFeedback(): Observable<CustomerFeedbackResponseModel>

    /**
     * The reply is parsed as the chat package's CategoryResponseModel.
     */
    @POST("feedback")
    fun submitFeedback(@Body body: JsonObject): Observable<CategoryResponseModel>
}
