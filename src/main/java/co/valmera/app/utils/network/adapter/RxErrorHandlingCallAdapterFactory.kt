/*
 * Wraps Retrofit's RxJava 2 adapter factory, whose adapter builds each stream, and adds an error
 * step. That step turns an HttpException into a RetrofitException of kind HTTP with the status
 * code and the body's message. An IOException becomes kind NETWORK with code -1, and other errors
 * pass unchanged. Return types the RxJava 2 factory declines get no adapter here, so Retrofit
 * tries its next factory.
 */
package co.valmera.app.utils.network.adapter

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.io.IOException
import java.lang.reflect.Type

/**
 * RxJava 2 call adapter whose errors carry the server's own message: an HTTP error becomes a
 * [RetrofitException] with the body's "message" (or "error") field.
 */
class RxErrorHandlingCallAdapterFactory private constructor() : CallAdapter.Factory() {

    /**
     * Made with create(), so the wrapped adapters run each call synchronously on the subscribing
     * thread.
     */
    private val original = RxJava2CallAdapterFactory.create()

    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        @Suppress("UNCHECKED_CAST")
        val wrapped = original.get(returnType, annotations, retrofit) as CallAdapter<Any, Any>? ?: return null
        return RxCallAdapterWrapper(wrapped)
    }

    private class RxCallAdapterWrapper(private val wrapped: CallAdapter<Any, Any>) : CallAdapter<Any, Any> {
        override fun responseType(): Type = wrapped.responseType()

        /**
         * Each reactive type gets its own onErrorResumeNext, so the value keeps the type the
         * service method declared; any other result is returned as the wrapped adapter built it.
         */
        override fun adapt(call: Call<Any>): Any = when (val result = wrapped.adapt(call)) {
            is Observable<*> -> result.onErrorResumeNext { t: Throwable -> Observable.error(asRetrofitException(t)) }
            is Single<*> -> result.onErrorResumeNext { t: Throwable -> Single.error(asRetrofitException(t)) }
            is Completable -> result.onErrorResumeNext { t: Throwable -> Completable.error(asRetrofitException(t)) }
            is Flowable<*> -> result.onErrorResumeNext { t: Throwable -> Flowable.error(asRetrofitException(t)) }
            is Maybe<*> -> result.onErrorResumeNext { t: Throwable -> Maybe.error(asRetrofitException(t)) }
            else -> result
        }

        private fun asRetrofitException(throwable: Throwable): Throwable = when (throwable) {
            is HttpException -> RetrofitException.httpError(throwable)
            is IOException -> RetrofitException(throwable.message, RetrofitException.Kind.NETWORK, -1, throwable)
            else -> throwable
        }
    }

    companion object {
        fun create(): CallAdapter.Factory = RxErrorHandlingCallAdapterFactory()
    }
}

/**
 * A failed call: its kind, HTTP code and the server's message.
 */
class RetrofitException(message: String?, val kind: Kind, val code: Int, cause: Throwable?) : RuntimeException(message, cause) {
    enum class Kind { NETWORK, HTTP }

    companion object {
        fun httpError(e: HttpException): RetrofitException {
            // Reading the error body can throw IOException; the body is then null and the message
            // falls back to the HTTP status message.
            val body = try { e.response()?.errorBody()?.string() } catch (io: IOException) { null }
            // A body {"message":"Bad code"} gives "Bad code", and {"error":"x"} gives "x". An
            // empty or non-object body throws here and leaves null, so e.message() is used.
            val message = try {
                val json = com.google.gson.JsonParser.parseString(body ?: "").asJsonObject
                (json.get("message") ?: json.get("error"))?.asString
            } catch (t: Exception) { null }
            return RetrofitException(message ?: e.message(), Kind.HTTP, e.code(), e)
        }
    }
}
