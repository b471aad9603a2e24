package co.valmera.app.data.network.services

import com.google.gson.JsonObject
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST

/** The billing stand-in's record of a checkout that paid. */
interface BillingService {
    @POST("billing/payments")
    fun recordPayment(@Body body: JsonObject): Observable<JsonObject>
}
