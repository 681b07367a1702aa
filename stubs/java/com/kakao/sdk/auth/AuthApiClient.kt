// Stand-in for the Kakao SDK (not served): the auth client that the partner extensions hang on.
package com.kakao.sdk.auth

class AuthApiClient {
    companion object {
        @JvmStatic
        val instance by lazy { AuthApiClient() }
    }
}
