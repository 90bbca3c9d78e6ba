/*
 * Request body for an SDK token, mapped to JSON keys by Gson and made Parcelable by writing and
 * reading the four strings in declaration order.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class UserSDKTokenReq(
  @SerializedName("corp_code")
  val corpCode: String = "",
  @SerializedName("user_access_token")
  val token: String? = "",
  @SerializedName("dev_sn")
  val devSN: String? = "",
  @SerializedName("os_type")
  val osType: String? = "android"
) : Parcelable {
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(corpCode)
    dest.writeString(token)
    dest.writeString(devSN)
    dest.writeString(osType)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<UserSDKTokenReq> = object : Parcelable.Creator<UserSDKTokenReq> {
      override fun createFromParcel(parcel: Parcel): UserSDKTokenReq {
        // Only corpCode is non-null, hence the single !!; the other three may come back null, and
        // defaults such as the os type apply only when constructing directly, not when reading
        // from a parcel.
        return UserSDKTokenReq(
          parcel.readString()!!,
          parcel.readString(),
          parcel.readString(),
          parcel.readString()
        )
      }

      override fun newArray(size: Int): Array<UserSDKTokenReq?> {
        return arrayOfNulls(size)
      }
    }
  }
}
