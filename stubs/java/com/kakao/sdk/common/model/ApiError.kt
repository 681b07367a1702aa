// Stand-in for the Kakao SDK (not served): an API error reply and its cause.
package com.kakao.sdk.common.model

import com.google.gson.annotations.SerializedName

/** A failed API call: HTTP status, the cause parsed from the reply's code, and the reply. */
class ApiError(val statusCode: Int, val reason: ApiErrorCause, val response: ApiErrorResponse) :
    Exception(response.msg)

/** The error body that Kakao's API sends, e.g. {"code":-405,"msg":"..."}. */
class ApiErrorResponse(val code: Int, val msg: String?)

/** Causes by their numeric code in the reply. */
enum class ApiErrorCause {
    @SerializedName("-401") InvalidToken,
    @SerializedName("-405") RequiredAgeVerification,
}
