// Stand-in for the Kakao SDK (not served): the SDK's settings that the partner code reads.
package com.kakao.sdk.common

import com.kakao.sdk.common.model.ApplicationContextInfo

object KakaoSdk {
    /** Set by the app at start-up, as the SDK's init would. */
    lateinit var applicationContextInfo: ApplicationContextInfo

    val hosts = Hosts()
}

/** Host names of Kakao's servers. */
class Hosts(val kapi: String = "kapi.kakao.com")
