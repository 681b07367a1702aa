/*
 * Parcelable partner user model holding the id, account, property maps, sign-up flags and
 * connection dates.
 */
package com.kakao.sdk.partner.user.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import java.util.Date

@Parcelize
data class PartnerUser(val id: Long,
                       val properties: Map<String, String>?,
                       val kakaoAccount: PartnerAccount?,
                       val groupUserToken: String?,
                       val hasSignedUp: Boolean?,
                       val forPartner: Map<String, String>?,
                       val connectedAt: Date?,
                       val synchedAt: Date?
) : Parcelable {

}
