/*
 * Builds and holds the Retrofit instances the app uses for its backend hosts. Each instance runs
 * on an OkHttp client from createClientBuilder, whose interceptor adds app, device, locale and
 * auth headers to every request, reading their values when the request is sent. Most getters build
 * their instance on the first call and return the stored one after that. The pinned variants add a
 * CertificatePinner that pairs a host from a native getter with getPublicKey. All converters
 * except chat share the Gson from getGson.
 */
package co.valmera.app.data.network

import android.os.Build
import co.valmera.app.ValmeraApplication
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import co.valmera.app.utils.helper.web.version.WebViewVersion
import co.valmera.app.utils.network.adapter.LiveDataCallAdapterFactory
import co.valmera.app.utils.network.adapter.RxErrorHandlingCallAdapterFactory
import co.valmera.app.utils.network.config.CredentialProvider
import co.valmera.app.utils.prefs.PrefsHelper
import okhttp3.CertificatePinner
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class NetworkSingleton @Inject constructor(private val mPrefs: PrefsHelper){
    /**
     * Each nullable Retrofit field stores one configuration. Null means it has not been built yet,
     * and the matching getter fills it.
     */
    private var retrofit: Retrofit? = null
    private var nonPinnedRetrofit: Retrofit? = null
    private var retrofitQL: Retrofit? = null
    private var chatRetrofit: Retrofit? = null
    private var cmsRetrofit: Retrofit? = null
    private var ipAddressRetrofit: Retrofit? = null
    private var retrofitWithoutErrorParseAdapter: Retrofit? = null
    private var multimediaRetrofit: Retrofit? = null
    /**
     * Connect timeout, in seconds, that multimediaRetrofit was last built with.
     * getMultimediaRetrofit compares the requested value against it to decide whether to rebuild.
     */
    private var multimediaConnectTime: Long? = null

    /**
     * Default timeouts, in seconds. getDefaultClientBuilder uses them, and getMultimediaRetrofit
     * uses connectTimeout as its default connect time.
     */
    private val connectTimeout: Int = 20
    private val readTimeout: Int = 20
    private val writeTimeout: Int = 20

    /**
     * Created on first use by getGson and shared by most converters.
     */
    private var gson: Gson? = null

    // Pinning host and key are provided by the native library
    external fun getPublicKey() : String
    /**
     * The API host pins the main, CMS, QL and error-parse-free clients. The chat host pins only
     * the chat client. All of them use the same key from getPublicKey.
     */
    external fun getPinnedUrlApi(): String
    external fun getPinnedUrlChatApi(): String

    fun getDefaultClientBuilder() : OkHttpClient.Builder = createClientBuilder(connectTimeout.toLong(), readTimeout.toLong(), writeTimeout.toLong())

    /**
     * Returns the builder unbuilt so callers can add a pinner, dispatcher or other timeout before
     * build(). All three values are in seconds.
     */
    fun createClientBuilder(connectTimeout : Long, readTimeout : Long, writeTimeout: Long) : OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
        // Adds app, device and locale headers to every request
        builder.addInterceptor(object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                val newRequestBuilder = request.newBuilder()
                // header() replaces any existing value with the same name, so a header of one of
                // these names set at the call site is overwritten.
                newRequestBuilder.header("User-Agent", "Mobile-Android")
                newRequestBuilder.header("App-Version", "1.4.58.4")
                newRequestBuilder.header("Api-Version", "25")
                newRequestBuilder.header("Device-Id", ValmeraApplication.getDeviceId())
                newRequestBuilder.header("Device-Details", "${Build.BRAND}_${Build.MODEL}_SDK-${Build.VERSION.SDK_INT}")
                // When org settings or their fields are null, region and accept-language are sent
                // as empty strings. For example, a defaultLanguage of "EN" is sent as "en".
                newRequestBuilder.header("region", mPrefs.getOrgSettingsResponse()?.data?.countryCode?:"")
                newRequestBuilder.header("accept-language", mPrefs.getOrgSettingsResponse()?.data?.defaultLanguage?.lowercase()?:"")
                newRequestBuilder.header("x-chrome-version", WebViewVersion.getChromeVersion(ValmeraApplication.context))
                newRequestBuilder.header("x-webview-version", WebViewVersion.getWebViewVersion(ValmeraApplication.context))
                newRequestBuilder.header("WebEngage-Luid", mPrefs.getWebEngageLuid()?:"")
                // The stored token is sent exactly as stored, with nothing added to it here. A
                // null token sends an empty Authorization header.
                newRequestBuilder.header("Authorization", mPrefs.accessToken ?: "")


                // Keeps the original method and body, so only the headers differ from the incoming
                // request.
                newRequestBuilder.method(request.method, request.body)

                return chain.proceed(newRequestBuilder.build())
            }
        })
        builder.connectTimeout(connectTimeout, TimeUnit.SECONDS)
        builder.readTimeout(readTimeout, TimeUnit.SECONDS)
        builder.writeTimeout(writeTimeout, TimeUnit.SECONDS)
        return builder
    }


    /**
     * Main API instance, pinned to the host from getPinnedUrlApi. The Rx adapter factory is added
     * before the LiveData one, so Retrofit asks it first for each service method's return type.
     */
    fun getRetrofit(): Retrofit {
        if (retrofit == null) {
            val httpClient = getDefaultClientBuilder()
            val certificatePinner = CertificatePinner.Builder()
                .add(getPinnedUrlApi(), getPublicKey())
                .build()
            httpClient.certificatePinner(certificatePinner)
            retrofit = Retrofit.Builder()
                .baseUrl(CredentialProvider.baseUrl)
                .addConverterFactory(GsonConverterFactory.create(getGson()))
                .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create())
                .addCallAdapterFactory(LiveDataCallAdapterFactory())
                .client(httpClient.build())
                .build()
        }
        return retrofit!!
    }

    /**
     * Unlike the other instances, the converter here uses a fresh default Gson instead of getGson,
     * so settings on the shared Gson do not reach chat parsing.
     */
    fun getChatRetrofit(): Retrofit {
        if (chatRetrofit == null) {
            val httpClient = getDefaultClientBuilder()
            val certificatePinner = CertificatePinner.Builder()
                .add(getPinnedUrlChatApi(), getPublicKey())
                .build()
            httpClient.certificatePinner(certificatePinner)
            chatRetrofit = Retrofit.Builder()
                .baseUrl(CredentialProvider.chatUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create())
                .addCallAdapterFactory(LiveDataCallAdapterFactory())
                .client(httpClient.build())
                .build()
        }
        return chatRetrofit!!
    }

    /**
     * Same base URL, pinning and adapters as getRetrofit, but kept as a separate instance with its
     * own OkHttp client.
     */
    fun getCmsRetrofit(): Retrofit {
        if (cmsRetrofit == null) {
            val httpClient = getDefaultClientBuilder()
            val certificatePinner = CertificatePinner.Builder()
                .add(getPinnedUrlApi(), getPublicKey())
                .build()
            httpClient.certificatePinner(certificatePinner)
            cmsRetrofit = Retrofit.Builder()
                .baseUrl(CredentialProvider.baseUrl)
                .addConverterFactory(GsonConverterFactory.create(getGson()))
                .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create())
                .addCallAdapterFactory(LiveDataCallAdapterFactory())
                .client(httpClient.build())
                .build()
        }
        return cmsRetrofit!!
    }

    /**
     * With maxRequests and maxRequestsPerHost both set to 5, a sixth concurrent async call waits
     * in the dispatcher queue until one of the first five finishes.
     */
    fun getRetrofitQL(): Retrofit {
        if (retrofitQL == null) {
            // shorter timeouts and a limited number of parallel requests
            val httpClient = createClientBuilder(10, 10, 10)
            val dispatcher = Dispatcher()
            dispatcher.maxRequestsPerHost = 5
            dispatcher.maxRequests = 5
            httpClient.dispatcher(dispatcher)
            val certificatePinner = CertificatePinner.Builder()
                .add(getPinnedUrlApi(), getPublicKey())
                .build()
            httpClient.certificatePinner(certificatePinner)
            retrofitQL = Retrofit.Builder()
                .baseUrl(CredentialProvider.camsUrl)
                .addConverterFactory(GsonConverterFactory.create(getGson()))
                .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create())
                .addCallAdapterFactory(LiveDataCallAdapterFactory())
                .client(httpClient.build())
                .build()
        }
        return retrofitQL!!
    }

    /**
     * Uses GsonBuilder defaults with no custom adapters or naming policy.
     */
    fun getGson(): Gson {
        if (gson == null) {
            gson = GsonBuilder()
                .create()
        }
        return gson!!
    }

    /**
     * Builds a new Retrofit on every call and overwrites the field. No client is set, so
     * Retrofit's own default OkHttpClient is used, without the header interceptor, timeouts or
     * pinner.
     */
    fun getIpAddressRetrofit() : Retrofit {
        ipAddressRetrofit = Retrofit.Builder().baseUrl(CredentialProvider.baseUrl)
            .addConverterFactory(GsonConverterFactory.create(getGson()))
            .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create())
            .addCallAdapterFactory(LiveDataCallAdapterFactory())
            .build()

        return ipAddressRetrofit!!
    }
    /**
     * Registers no custom call adapter factories, so service interfaces created from this instance
     * must use return types that Retrofit's built-in adapters handle, such as Call.
     */
    fun getRetrofitWithoutErrorParseAdapter(): Retrofit {
        if (retrofitWithoutErrorParseAdapter == null) {
            val httpClient = getDefaultClientBuilder()
            val certificatePinner = CertificatePinner.Builder()
                .add(getPinnedUrlApi(), getPublicKey())
                .build()
            httpClient.certificatePinner(certificatePinner)
            retrofitWithoutErrorParseAdapter = Retrofit.Builder()
                .baseUrl(CredentialProvider.baseUrl)
                .addConverterFactory(GsonConverterFactory.create(getGson()))
                .client(httpClient.build())
                .build()
        }
        return retrofitWithoutErrorParseAdapter!!
    }


    /**
     * Same as getRetrofit, including headers and timeouts, but no CertificatePinner is set on the
     * client.
     */
    fun getNonPinnedRetrofit(): Retrofit {
        if (nonPinnedRetrofit == null) {
            val httpClient = getDefaultClientBuilder()
            nonPinnedRetrofit = Retrofit.Builder()
                .baseUrl(CredentialProvider.baseUrl)
                .addConverterFactory(GsonConverterFactory.create(getGson()))
                .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create())
                .addCallAdapterFactory(LiveDataCallAdapterFactory())
                .client(httpClient.build())
                .build()
        }
        return nonPinnedRetrofit!!
    }

    /**
     * A new client is built on every call. The stored Retrofit is replaced only when none exists
     * or when connectTime differs from the last value. For example, calls with 20, 20 and then 60
     * build on the first and third calls, and a later call with 20 builds again.
     */
    fun getMultimediaRetrofit(connectTime: Long = connectTimeout.toLong()): Retrofit {

        // Replaces the default 20-second connect timeout set by getDefaultClientBuilder. Read and
        // write timeouts stay at 20 seconds.
        val httpClient = getDefaultClientBuilder().connectTimeout(connectTime,TimeUnit.SECONDS).build()
        if (multimediaRetrofit == null || connectTime != multimediaConnectTime) {
            multimediaConnectTime = connectTime
            multimediaRetrofit = Retrofit.Builder()
                .baseUrl(CredentialProvider.amsChatSocketUrl)
                .addConverterFactory(GsonConverterFactory.create(getGson()))
                .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create())
                .addCallAdapterFactory(LiveDataCallAdapterFactory())
                .client(httpClient)
                .build()
        }
        return multimediaRetrofit!!
    }
}
