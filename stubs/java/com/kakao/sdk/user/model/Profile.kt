// Stand-in for the Kakao SDK (not served): the user model types that PartnerAccount holds.
package com.kakao.sdk.user.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Profile(
    val nickname: String?,
    val thumbnailImageUrl: String?,
    val profileImageUrl: String?
) : Parcelable

enum class AgeRange { AGE_0_13, AGE_14_19, AGE_20_ABOVE }

enum class Gender { FEMALE, MALE }
