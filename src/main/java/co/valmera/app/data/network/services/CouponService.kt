/*
 * Declares the Retrofit calls for the tutor's coupons, each returning an RxJava Observable that
 * sends the request when it is subscribed to. Most calls address one coupon by its code as a path
 * segment, which Retrofit URL-encodes by default. Request bodies are raw Gson JsonObject or
 * JsonElement values, so each request's shape is set where the call is made.
 */
package co.valmera.app.data.network.services

import co.valmera.app.data.model.videostore.course.CourseListModel
import co.valmera.app.ui.common.videostore.genericfilters.GenericFiltersModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import co.valmera.app.ui.tutor.coupons.models.CouponDetailsResponse
import co.valmera.app.ui.tutor.coupons.models.CouponStatusResponse
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * The tutor's coupons: checks, create and edit, the courses they cover, details and their actions.
 */
interface CouponService {
    /**
     * The validation and availability checks put no coupon code in the path, so they can run
     * before the coupon exists.
     */
    @POST("coupons/validate")
    fun validatePercent(@Body body: JsonObject): Observable<JsonObject>

    @GET("coupons/availability")
    fun getCodeAvailability(@Query("code") code: String): Observable<CouponBaseModel>

    /**
     * Each map entry becomes one query parameter, so the caller's map decides every key sent.
     */
    @GET("coupons/courses")
    fun getCourses(@QueryMap query: Map<String, String>): Observable<CourseListModel>

    @GET("coupons/filters/{tabCategoryId}")
    fun getFilters(@Path("tabCategoryId") tabCategoryId: Int): Observable<GenericFiltersModel>

    @GET("coupons/students")
    fun getStudents(): Observable<JsonObject>

    /**
     * Takes a JsonElement rather than a JsonObject, so the caller may send any JSON value as the
     * body.
     */
    @POST("coupons")
    fun createCoupon(@Body coupon: JsonElement): Observable<CouponBaseModel>

    /**
     * Takes the same body type as createCoupon, sent with PUT to the coupon's own code.
     */
    @PUT("coupons/{code}")
    fun updateCoupon(@Path("code") code: String, @Body coupon: JsonElement): Observable<CouponBaseModel>

    @GET("coupons/{code}")
    fun getCoupon(@Path("code") code: String): Observable<CouponBaseModel>

    @POST("coupons/{code}/courses")
    fun updateCourses(@Path("code") code: String, @Body body: JsonObject): Observable<CouponBaseModel>

    @GET("coupons/{code}/details")
    fun getDetails(@Path("code") code: String): Observable<CouponDetailsResponse>

    /**
     * Status, delete and limit changes answer with CouponStatusResponse, while create and edit
     * answer with the coupon itself.
     */
    @PUT("coupons/{code}/status")
    fun setActive(@Path("code") code: String, @Body body: JsonObject): Observable<CouponStatusResponse>

    @DELETE("coupons/{code}")
    fun deleteCoupon(@Path("code") code: String): Observable<CouponStatusResponse>

    @PUT("coupons/{code}/limits")
    fun updateLimits(@Path("code") code: String, @Body body: JsonObject): Observable<CouponStatusResponse>

    /** A coupon's lines of one kind: "history", "usage", "students" or "courses". */
    @GET("coupons/{code}/{kind}")
    fun getLines(@Path("code") code: String, @Path("kind") kind: String): Observable<JsonObject>

    /**
     * The coupon list comes back as a raw JsonObject for the caller to parse.
     */
    @GET("coupons")
    fun getCoupons(): Observable<JsonObject>
}
