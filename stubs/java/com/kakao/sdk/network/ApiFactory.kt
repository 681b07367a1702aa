// Stand-in for the Kakao SDK (not served): the Retrofit factory and the SDK's own interceptors.
package com.kakao.sdk.network

import android.os.Build
import android.util.Log
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit

object ApiFactory {
    /** Logs each request and the status of its reply. */
    val loggingInterceptor = Interceptor { chain ->
        val request = chain.request()
        val response = chain.proceed(request)
        Log.d("KakaoSdk", "${request.method()} ${request.url()} -> ${response.code()}")
        response
    }

    fun withClientAndAdapter(url: String, clientBuilder: OkHttpClient.Builder): Retrofit =
        Retrofit.Builder().baseUrl(url).client(clientBuilder.build()).build()
}

/** Adds the SDK's agent header. */
class KakaoAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain) = chain.proceed(
        chain.request().newBuilder().header("KA", "os/android-${Build.VERSION.SDK_INT}").build()
    )
}

/** Carries an error that is not an IOException through OkHttp. */
class ExceptionWrapper(val origin: Throwable) : IOException(origin)
