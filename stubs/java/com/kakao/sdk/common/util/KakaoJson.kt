// Stand-in for the Kakao SDK (not served): JSON through Gson.
package com.kakao.sdk.common.util

import com.google.gson.Gson
import java.lang.reflect.Type

object KakaoJson {
    private val gson = Gson()

    /** Null for an empty text or a value that names no constant. */
    fun <T> fromJson(string: String, type: Type): T? = gson.fromJson(string, type)
}
