/*
 * Declares the course store's Retrofit endpoints, each returning an RxJava Observable that sends
 * its request on subscription. Reads are GETs keyed by an Int course id, except coupons and
 * bundles, which take the id as a String. Writes post or put a JsonObject built by the caller and
 * mostly get a JsonObject back. The payment calls cover listing methods, creating orders and
 * carts, starting a payment, and verifying a course, order or subscription payment.
 */
package co.valmera.app.data.network.services

import co.valmera.app.data.model.bundlerecommendation.BaseBundleModel
import co.valmera.app.data.model.bundlerecommendation.DataCart
import co.valmera.app.data.model.bundlerecommendation.GatewaysPayloadResponse
import co.valmera.app.data.model.bundlerecommendation.SignedPayloadData
import co.valmera.app.data.model.videostore.content.CourseContentModel
import co.valmera.app.data.model.videostore.course.CourseDetailModel
import co.valmera.app.data.model.videostore.filters.FilterValuesModel
import co.valmera.app.data.model.videostore.overview.CourseCouponsModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import co.valmera.app.data.model.videostore.overview.faculty.AllFacultiesModel
import co.valmera.app.data.model.tests.student.StudentTestStatsv2
import co.valmera.app.data.model.videostore.recommendCourse.RecommendUser
import com.google.gson.JsonObject
import co.valmera.app.data.model.base.TaxSlabsModel
import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The course store: course detail and overview, content, coupons, bundles, orders, carts and
 * payment verification.
 */
interface StoreService {
    /** Saves the user's chosen state (province): {state}. */
    @PUT("store/user/state")
    fun saveUserState(@Body body: JsonObject): Observable<JsonObject>

    @GET("store/courses/{courseId}")
    fun getCourseDetail(@Path("courseId") courseId: Int): Observable<CourseDetailModel>

    /**
     * The three verify calls differ by target: a course id here, an order id in
     * verifyOrderPayment, and none for subscriptions.
     */
    @POST("store/courses/{courseId}/payments/verify")
    fun verifyCoursePayment(@Path("courseId") courseId: Int, @Body body: JsonObject): Observable<JsonObject>

    @GET("store/courses/{courseId}/overview")
    fun getOverview(@Path("courseId") courseId: Int): Observable<GetOverviewModel>

    @GET("store/courses/{courseId}/content")
    fun getContent(@Path("courseId") courseId: Int): Observable<CourseContentModel>

    /**
     * courseIds is dropped from the query when null; otherwise its text is sent URL-encoded as one
     * value, so several ids must already be joined by the caller.
     */
    @GET("store/courses/{courseId}/coupons")
    fun getCoupons(@Path("courseId") courseId: String, @Query("courseIds") courseIds: String?): Observable<CourseCouponsModel>

    @GET("store/courses/{courseId}/bundle")
    fun getBundleCourses(@Path("courseId") courseId: String): Observable<BaseBundleModel>

    /**
     * orgId is omitted when null; source is always sent.
     */
    @GET("store/payment-methods")
    fun getPaymentMethods(@Query("orgId") orgId: Int?, @Query("source") source: String): Observable<GatewaysPayloadResponse>

    @POST("store/orders")
    fun createOrder(@Body body: JsonObject): Observable<JsonObject>

    /**
     * orderId is a String, percent-encoded into the path.
     */
    @PUT("store/orders/{orderId}/courses")
    fun updateCart(@Path("orderId") orderId: String, @Body body: JsonObject): Observable<JsonObject>

    @POST("store/orders/{orderId}/verify")
    fun verifyOrderPayment(@Path("orderId") orderId: String, @Body body: JsonObject): Observable<JsonObject>

    /**
     * createCart parses its reply as the typed DataCart, unlike createOrder, which returns a raw
     * JsonObject.
     */
    @POST("store/carts")
    fun createCart(@Body body: JsonObject): Observable<DataCart>

    /**
     * The reply is parsed as SignedPayloadData rather than left as raw JSON.
     */
    @POST("store/payments/start")
    fun startPayment(@Body body: JsonObject): Observable<SignedPayloadData>

    @POST("store/subscriptions/verify")
    fun verifySubscription(@Body body: JsonObject): Observable<JsonObject>

    /**
     * search is omitted when null; offset and limit are always sent, each as its decimal text.
     */
    @GET("store/filters/{typeId}")
    fun getFilters(@Path("typeId") typeId: Int, @Query("search") query: String?, @Query("offset") offset: Int,
                   @Query("limit") limit: Int): Observable<FilterValuesModel>

    /**
     * type is an Int query value; the reply is a bare JSON array of RecommendUser.
     */
    @GET("store/courses/{courseId}/recipients")
    fun getRecipients(@Path("courseId") courseId: Int, @Query("type") type: Int): Observable<List<RecommendUser>>

    @POST("store/courses/{courseId}/recommendations")
    fun recommendCourse(@Path("courseId") courseId: Int, @Body body: JsonObject): Observable<JsonObject>

    @POST("store/events")
    fun logEvent(@Body body: JsonObject): Observable<JsonObject>

    /**
     * Parses into the same GetOverviewModel as getOverview but reads the edit-overview path.
     */
    @GET("store/courses/{courseId}/edit-overview")
    fun getCourseOverview(@Path("courseId") courseId: Int): Observable<GetOverviewModel>

    @GET("store/tax-slabs")
    fun getTaxSlabs(): Observable<TaxSlabsModel>

    @GET("store/categories")
    fun getCategories(): Observable<CategoryResponseModel>

    @PUT("store/courses/{courseId}")
    fun updateCourse(@Path("courseId") courseId: Int, @Body body: JsonObject): Observable<JsonObject>

    /**
     * Paged like getFilters: search is omitted when null, while offset and limit are always sent.
     */
    @GET("store/courses/{courseId}/faculties")
    fun getFaculties(@Path("courseId") courseId: Int, @Query("search") search: String?, @Query("offset") offset: Int,
                     @Query("limit") limit: Int): Observable<AllFacultiesModel>

    @PUT("store/courses/{courseId}/faculties")
    fun updateFaculties(@Path("courseId") courseId: Int, @Body body: JsonObject): Observable<JsonObject>

    /**
     * Takes two path ids plus contentId as a query value; batchTestId is a String and is
     * percent-encoded.
     */
    @GET("store/courses/{courseId}/tests/{batchTestId}/stats")
    fun getTestStats(@Path("courseId") courseId: Int, @Path("batchTestId") batchTestId: String,
                     @Query("contentId") contentId: Int): Observable<StudentTestStatsv2>
}
