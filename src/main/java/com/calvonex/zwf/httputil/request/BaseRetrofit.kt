/*
 * Builds Retrofit service proxies that parse JSON with Gson and return RxJava 2 types. It also
 * gives two transformers that callers compose onto those calls: one runs the work on the io
 * scheduler and delivers results on the main thread, the other unwraps HttpResponse into its
 * payload or an error.
 */
package com.calvonex.zwf.httputil.request

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

open class BaseRetrofit {

    /**
     * Override point for the HTTP client. getApiService calls it on every build, so each service
     * gets its own new client.
     */
    open fun initOkHttp(): OkHttpClient = OkHttpClient()

    fun <T> getApiService(baseUrl: String, clazz: Class<T>): T = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(initOkHttp())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(clazz)

    fun <T> rxSchedulerHelper(): ObservableTransformer<T, T> = ObservableTransformer {
        it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /** Status "1" passes data on (msg when the reply has no data); any other status is an error with msg. */
    @Suppress("UNCHECKED_CAST")
    fun <T> handleResult(): ObservableTransformer<HttpResponse<T>, T> = ObservableTransformer { upstream ->
        upstream.flatMap { res ->
            if (res.status == "1") Observable.just((res.data ?: res.msg ?: "") as T)
            else Observable.error<T>(Exception(res.msg ?: "status ${res.status}"))
        }
    }
}
