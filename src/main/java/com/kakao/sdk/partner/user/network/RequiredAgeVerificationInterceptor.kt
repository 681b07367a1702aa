/*
 * Reads each response, and when its error cause is RequiredAgeVerification, blocks the calling
 * thread while verifyAge runs, then sends the same request again. The body is buffered to a string
 * and rebuilt so it can be parsed here and still be read downstream.
 */
package com.kakao.sdk.partner.user.network

import com.kakao.sdk.auth.AuthApiClient
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.common.model.ApiError
import com.kakao.sdk.common.model.ApiErrorCause
import com.kakao.sdk.common.model.ApiErrorResponse
import com.kakao.sdk.common.model.ApplicationContextInfo
import com.kakao.sdk.common.util.KakaoJson
import com.kakao.sdk.network.ExceptionWrapper
import com.kakao.sdk.partner.auth.verifyAge
import java.util.concurrent.CountDownLatch
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody

class RequiredAgeVerificationInterceptor @JvmOverloads constructor(
    private val contextInfo: ApplicationContextInfo = KakaoSdk.applicationContextInfo
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())

        // string() consumes the one-shot body, hence the rebuilt response below.
        val responseBody = response.body()?.string()
        val contentType = response.body()?.contentType()

        val reResponse = response.newBuilder()
            .body(ResponseBody.create(contentType, responseBody)).build()
        if (!reResponse.isSuccessful) {
            val apiErrorResponse: ApiErrorResponse? =
                responseBody?.let { KakaoJson.fromJson(it, ApiErrorResponse::class.java) }
            val apiErrorCause: ApiErrorCause? =
                apiErrorResponse?.let {
                    // The numeric code is turned into a JSON literal so KakaoJson can map it to an
                    // ApiErrorCause constant.
                    KakaoJson.fromJson(
                        it.code.toString(),
                        ApiErrorCause::class.java
                    )
                }

            // Null unless both the body and its code parsed, which sends the response back
            // unchanged.
            val apiError =
                apiErrorCause?.let { cause ->
                    apiErrorResponse?.let { errorResponse ->
                        ApiError(reResponse.code(), cause, errorResponse)
                    }
                }

            if (apiError != null) {
                // Only this cause triggers verification; other errors pass through.
                when (apiError.reason) {
                    ApiErrorCause.RequiredAgeVerification -> {
                        // Block until the age verification flow finishes, then retry the request
                        var error: Throwable? = null
                        val latch = CountDownLatch(1)
                        AuthApiClient.instance.verifyAge(contextInfo.applicationContext) {
                            error = it
                            latch.countDown()
                        }
                        // Waits with no timeout until the verifyAge callback counts down; error
                        // stays null on success.
                        latch.await()
                        error?.let { throw ExceptionWrapper(it) }
                        val request = reResponse.request()
                        // Retried once; the new response is returned without being checked again.
                        return chain.proceed(request)
                    }
                    else -> return reResponse
                }
            } else {
                return reResponse
            }
        } else {
            return reResponse
        }
    }
}
