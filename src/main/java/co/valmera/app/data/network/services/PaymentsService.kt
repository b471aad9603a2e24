/*
 * Declares payment endpoints returning RxJava Observables: a user's payments by category, actions
 * on one transaction by its Int id, paying several at once, and adding or reading fee records.
 * Bodies are JsonObjects built by the caller, so their field names are set at each call site.
 */
package co.valmera.app.data.network.services

import co.valmera.app.data.model.payments.transactions.FeeTransaction
import co.valmera.app.data.model.studentprofile.payments.PaymentsResponseModel
import com.google.gson.JsonObject
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface PaymentsService {
    @GET("payments/users/{userId}")
    fun getPayments(@Path("userId") userId: Int, @Query("category") category: String): Observable<PaymentsResponseModel>

    @POST("payments/transactions/{id}/reminder")
    fun sendReminder(@Path("id") transactionId: Int, @Body body: JsonObject): Observable<JsonObject>

    /**
     * Posts with no body; the transaction id alone picks the target.
     */
    @POST("payments/transactions/{id}/ezemi")
    fun payWithEzEmi(@Path("id") transactionId: Int): Observable<JsonObject>

    @POST("payments/transactions/{id}/record")
    fun recordPayment(@Path("id") transactionId: Int, @Body body: JsonObject): Observable<FeeTransaction>

    /**
     * The reply is a JSON array, one FeeTransaction per entry.
     */
    @POST("payments/pay")
    fun payTransactions(@Body body: JsonObject): Observable<List<FeeTransaction>>

    @POST("payments/transactions/{id}/toggle-active")
    fun toggleActive(@Path("id") transactionId: Int): Observable<FeeTransaction>

    @POST("payments/records")
    fun addFeeRecord(@Body body: JsonObject): Observable<PaymentsResponseModel.FeeRecordData>

    @GET("payments/records/{id}")
    fun getFeeRecord(@Path("id") userFeeId: Int): Observable<PaymentsResponseModel.FeeRecordData>
}
