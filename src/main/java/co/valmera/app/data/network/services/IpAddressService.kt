package co.valmera.app.data.network.services

import com.google.gson.JsonObject
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

/** The caller's public IP address ({ip}), on NetworkSingleton.getIpAddressRetrofit(). */
interface IpAddressService {
    @GET("ip")
    fun getIpAddress(@Query("format") format: String = "json"): Observable<JsonObject>
}
