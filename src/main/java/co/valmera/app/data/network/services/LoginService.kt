/*
 * Declares the OTP endpoints as form-encoded Retrofit POSTs returning RxJava Observables:
 * generate, resend and verify a code, plus saving a referrer. Retrofit drops a field whose value
 * is null, so a null eventType or deviceId is simply absent from the form.
 */
package co.valmera.app.data.network.services

import co.valmera.app.data.model.login_signup_otp.GenerateOtpResponse
import co.valmera.app.data.model.login_signup_otp.VerifyOtpResponse
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface LoginService {
    @FormUrlEncoded
    @POST("otp/generate")
    fun generateOtp(
        @Field("phoneOrEmail") phoneOrEmail: String,
        @Field("orgId") orgId: Int,
        @Field("otpType") otpType: Int,
        @Field("isCall") isCall: Boolean,
        @Field("eventType") eventType: String?,
        @Field("deviceId") deviceId: String?
    ): Observable<GenerateOtpResponse>

    /**
     * Takes the same fields as generateOtp plus retryCount, sent as its decimal text.
     */
    @FormUrlEncoded
    @POST("otp/resend")
    fun resendOtp(
        @Field("phoneOrEmail") phoneOrEmail: String,
        @Field("orgId") orgId: Int,
        @Field("otpType") otpType: Int,
        @Field("isCall") isCall: Boolean,
        @Field("eventType") eventType: String?,
        @Field("retryCount") retryCount: Int,
        @Field("deviceId") deviceId: String?
    ): Observable<GenerateOtpResponse>

    /**
     * Unlike the other two, verify sends no orgId or isCall; sessionId is a Long, so values past
     * the Int range are sent intact.
     */
    @FormUrlEncoded
    @POST("otp/verify")
    fun verifyOtp(
        @Field("phoneOrEmail") phoneOrEmail: String,
        @Field("otp") otp: String,
        @Field("otpType") otpType: Int,
        @Field("sessionId") sessionId: Long,
        @Field("deviceId") deviceId: String?
    ): Observable<VerifyOtpResponse>

    @FormUrlEncoded
    @POST("utm")
    fun saveUtm(@Field("referrer") referrer: String): Observable<Any>
}
