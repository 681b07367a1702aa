// Stand-in for the Kakao SDK (not served): age verification is Kakao sign-in, which the stand-in
// does not do; it answers "not verified".
package com.kakao.sdk.partner.auth

import android.content.Context
import com.kakao.sdk.auth.AuthApiClient

/** The stand-in's answer: an error, or null for verified. */
var ageVerificationError: Throwable? = Exception("age not verified")

fun AuthApiClient.verifyAge(context: Context, callback: (error: Throwable?) -> Unit) =
    callback(ageVerificationError)
