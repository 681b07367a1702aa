// Stand-in for the Kakao SDK (not served): the app's context as the SDK keeps it.
package com.kakao.sdk.common.model

import android.content.Context

class ApplicationContextInfo(val applicationContext: Context)
