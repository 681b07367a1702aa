// Stand-in for the Kakao SDK (not served): tokens and scope consent are Kakao sign-in, which the
// stand-in does not do, so these pass requests and replies on unchanged.
package com.kakao.sdk.auth.network

import okhttp3.Interceptor

class AccessTokenInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain) = chain.proceed(chain.request())
}

class RequiredScopesInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain) = chain.proceed(chain.request())
}
