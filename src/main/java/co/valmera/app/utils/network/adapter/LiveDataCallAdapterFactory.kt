/*
 * Retrofit asks get about each service method's return type, and only LiveData types get an
 * adapter. The body type is T for both LiveData<Response<T>> and LiveData<T>. The adapted LiveData
 * enqueues its call on first activation and posts the Response, or null on failure.
 */
package co.valmera.app.utils.network.adapter

import androidx.lifecycle.LiveData
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lets a service method return `LiveData<Response<T>>`: the call runs when the LiveData gets its
 * first observer.
 */
class LiveDataCallAdapterFactory : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != LiveData::class.java) return null
        val observableType = getParameterUpperBound(0, returnType as ParameterizedType)
        val bodyType = if (getRawType(observableType) == Response::class.java)
            getParameterUpperBound(0, observableType as ParameterizedType) else observableType
        return LiveDataCallAdapter<Any>(bodyType)
    }

    private class LiveDataCallAdapter<R>(private val responseType: Type) : CallAdapter<R, LiveData<Response<R>>> {
        override fun responseType(): Type = responseType

        override fun adapt(call: Call<R>): LiveData<Response<R>> = object : LiveData<Response<R>>() {
            private val started = AtomicBoolean(false)
            override fun onActive() {
                // The flag stops later activations, such as an observer coming back, from
                // enqueueing the same Call again. Retrofit refuses to run a call a second time.
                if (started.compareAndSet(false, true)) {
                    call.enqueue(object : Callback<R> {
                        override fun onResponse(call: Call<R>, response: Response<R>) = postValue(response)
                        override fun onFailure(call: Call<R>, t: Throwable) = postValue(null)
                    })
                }
            }
        }
    }
}
