/*
 * A Parcelable data holder for an account record: many value fields, most paired with a Boolean
 * flag whose name ends in NeedsAgreement. The record can be written to an Android Parcel and
 * rebuilt from one. writeToParcel writes every field in declaration order, and
 * CREATOR.createFromParcel reads them back in exactly that order. A Parcel carries no field names,
 * so the two sequences must stay in lockstep. Nullable Boolean, Long and enum fields get a leading
 * int presence flag; String, Parcelable and Serializable fields rely on the Parcel's own null
 * encoding.
 */
package com.kakao.sdk.partner.user.model

import android.os.Parcel
import android.os.Parcelable
import com.kakao.sdk.user.model.AgeRange
import com.kakao.sdk.user.model.Gender
import com.kakao.sdk.user.model.Profile
import java.util.Date

/**
 * Every property is nullable, so a field that is absent when written comes back as null after a
 * round trip rather than as a default value.
 */
data class PartnerAccount(
  val profileNeedsAgreement: Boolean?,
  val profile: Profile?,
  val emailNeedsAgreement: Boolean?,
  val isEmailValid: Boolean?,
  val isEmailVerified: Boolean?,
  val email: String?,
  val ageRangeNeedsAgreement: Boolean?,
  val ageRange: AgeRange?,
  val birthyearNeedsAgreement: Boolean?,
  val birthyear: String?,
  val birthdayNeedsAgreement: Boolean?,
  val birthday: String?,
  val birthdayType: String?,
  val genderNeedsAgreement: Boolean?,
  val gender: Gender?,
  val ciNeedsAgreement: Boolean?,
  val ci: String?,
  val ciAuthenticatedAt: Date?,
  val legalNameNeedsAgreement: Boolean?,
  val legalName: String?,
  val legalBirthDateNeedsAgreement: Boolean?,
  val legalBirthDate: String?,
  val legalGenderNeedsAgreement: Boolean?,
  val legalGender: Gender?,
  val phoneNumberNeedsAgreement: Boolean?,
  val phoneNumber: String?,
  val isKakaotalkUser: Boolean?,
  val displayId: String?,
  val isKoreanNeedsAgreement: Boolean?,
  val isKorean: Boolean?,
  val serviceUserId: Long?,
  val unificationStatus: Boolean?,
) : Parcelable {
  /**
   * The return value is a bitmask of special contents such as file descriptors; 0 declares that
   * there are none.
   */
  override fun describeContents(): Int {
    return 0
  }

  // Nullable primitives and enums are written with a leading presence flag (1 = present, 0 = null).
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.run {
      // For example, false is written as the ints 1 then 0, and null as a single 0. A null entry
      // therefore takes one int slot and a present one takes two, so the reader consumes the
      // second int only when the first is nonzero.
      if (profileNeedsAgreement != null) {
        writeInt(1)
        writeInt(if (profileNeedsAgreement == true) 1 else 0)
      } else {
        writeInt(0)
      }
      // A null profile is written as a null marker, and readParcelable then returns null. Nothing
      // else needs to be done for the null case.
      writeParcelable(profile, flags)
      if (emailNeedsAgreement != null) {
        writeInt(1)
        writeInt(if (emailNeedsAgreement == true) 1 else 0)
      } else {
        writeInt(0)
      }
      if (isEmailValid != null) {
        writeInt(1)
        writeInt(if (isEmailValid == true) 1 else 0)
      } else {
        writeInt(0)
      }
      if (isEmailVerified != null) {
        writeInt(1)
        writeInt(if (isEmailVerified == true) 1 else 0)
      } else {
        writeInt(0)
      }
      writeString(email)
      if (ageRangeNeedsAgreement != null) {
        writeInt(1)
        writeInt(if (ageRangeNeedsAgreement == true) 1 else 0)
      } else {
        writeInt(0)
      }
      // Enums are sent as their constant name. The reader rebuilds them with valueOf, which throws
      // IllegalArgumentException if the name is not a constant of the reader's enum. The flag is
      // what allows the reader to apply !! to the string it reads.
      if (ageRange != null) {
        writeInt(1)
        writeString(ageRange.name)
      } else {
        writeInt(0)
      }
      if (birthyearNeedsAgreement != null) {
        writeInt(1)
        writeInt(if (birthyearNeedsAgreement == true) 1 else 0)
      } else {
        writeInt(0)
      }
      writeString(birthyear)
      if (birthdayNeedsAgreement != null) {
        writeInt(1)
        writeInt(if (birthdayNeedsAgreement == true) 1 else 0)
      } else {
        writeInt(0)
      }
      writeString(birthday)
      writeString(birthdayType)
      if (genderNeedsAgreement != null) {
        writeInt(1)
        writeInt(if (genderNeedsAgreement == true) 1 else 0)
      } else {
        writeInt(0)
      }
      if (gender != null) {
        writeInt(1)
        writeString(gender.name)
      } else {
        writeInt(0)
      }
      if (ciNeedsAgreement != null) {
        writeInt(1)
        writeInt(if (ciNeedsAgreement == true) 1 else 0)
      } else {
        writeInt(0)
      }
      writeString(ci)
      // The Date is written as a Serializable and read back with a cast to Date?, so a null value
      // stays null.
      writeSerializable(ciAuthenticatedAt)
      if (legalNameNeedsAgreement != null) {
        writeInt(1)
        writeInt(if (legalNameNeedsAgreement == true) 1 else 0)
      } else {
        writeInt(0)
      }
      writeString(legalName)
      if (legalBirthDateNeedsAgreement != null) {
        writeInt(1)
        writeInt(if (legalBirthDateNeedsAgreement == true) 1 else 0)
      } else {
        writeInt(0)
      }
      writeString(legalBirthDate)
      if (legalGenderNeedsAgreement != null) {
        writeInt(1)
        writeInt(if (legalGenderNeedsAgreement == true) 1 else 0)
      } else {
        writeInt(0)
      }
      if (legalGender != null) {
        writeInt(1)
        writeString(legalGender.name)
      } else {
        writeInt(0)
      }
      if (phoneNumberNeedsAgreement != null) {
        writeInt(1)
        writeInt(if (phoneNumberNeedsAgreement == true) 1 else 0)
      } else {
        writeInt(0)
      }
      writeString(phoneNumber)
      if (isKakaotalkUser != null) {
        writeInt(1)
        writeInt(if (isKakaotalkUser == true) 1 else 0)
      } else {
        writeInt(0)
      }
      writeString(displayId)
      if (isKoreanNeedsAgreement != null) {
        writeInt(1)
        writeInt(if (isKoreanNeedsAgreement == true) 1 else 0)
      } else {
        writeInt(0)
      }
      if (isKorean != null) {
        writeInt(1)
        writeInt(if (isKorean == true) 1 else 0)
      } else {
        writeInt(0)
      }
      // The Long takes 8 bytes after its flag. For example, 42 is written as the int 1 followed by
      // the long 42.
      if (serviceUserId != null) {
        writeInt(1)
        writeLong(serviceUserId)
      } else {
        writeInt(0)
      }
      // This is the last field written. Any new field has to be added at the same position both
      // here and in createFromParcel, or every later read shifts onto the wrong data.
      if (unificationStatus != null) {
        writeInt(1)
        writeInt(if (unificationStatus == true) 1 else 0)
      } else {
        writeInt(0)
      }
    }
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<PartnerAccount> {
      // Arguments are mostly positional, and Kotlin evaluates them left to right, so the reads run
      // in the same order as the writes. The named profile and ciAuthenticatedAt arguments sit in
      // their own positions, which keeps that order intact. Each presence-flag pattern reads the
      // flag first and then, only when the flag is nonzero, the value.
      override fun createFromParcel(parcel: Parcel): PartnerAccount =
          PartnerAccount(
              if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
              profile = parcel.readParcelable(PartnerAccount::class.java.classLoader),
              if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
              if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
              if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
              parcel.readString(),
              if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
              if (parcel.readInt() != 0) AgeRange.valueOf(parcel.readString()!!) else null,
              if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
              parcel.readString(),
              if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
              parcel.readString(),
              parcel.readString(),
              if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
              if (parcel.readInt() != 0) Gender.valueOf(parcel.readString()!!) else null,
              if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
              parcel.readString(),
              ciAuthenticatedAt = parcel.readSerializable() as Date?,
              if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
              parcel.readString(),
              if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
              parcel.readString(),
              if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
              if (parcel.readInt() != 0) Gender.valueOf(parcel.readString()!!) else null,
              if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
              parcel.readString(),
              if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
              parcel.readString(),
              if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
              if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
              if (parcel.readInt() != 0) parcel.readLong() else null,
              if (parcel.readInt() != 0) parcel.readInt() != 0 else null
          )

      // Parcel uses this when it reads typed arrays. It returns an array of the requested size,
      // filled with nulls.
      override fun newArray(size: Int): Array<PartnerAccount?> = arrayOfNulls(size)
    }
  }
}
