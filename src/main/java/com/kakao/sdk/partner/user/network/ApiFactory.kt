/*
 * Adds a lazily built Retrofit instance for the kapi host whose client also runs age verification
 * and retries on that error.
 */
package com.kakao.sdk.partner.user.network

import com.kakao.sdk.auth.network.AccessTokenInterceptor
import com.kakao.sdk.auth.network.RequiredScopesInterceptor
import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.network.ApiFactory
import com.kakao.sdk.network.KakaoAgentInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit

val ApiFactory.signupKapiWithOAuth: Retrofit by lazy {
    // Interceptors run in the order added, so logging, added last, records each outgoing request,
    // including the retry sent by RequiredAgeVerificationInterceptor.
    ApiFactory.withClientAndAdapter(
        "https://" + KakaoSdk.hosts.kapi,
        OkHttpClient.Builder()
            .addInterceptor(KakaoAgentInterceptor())
            .addInterceptor(AccessTokenInterceptor())
            .addInterceptor(RequiredScopesInterceptor())
            .addInterceptor(RequiredAgeVerificationInterceptor())
            .addInterceptor(ApiFactory.loggingInterceptor)
    )
}
