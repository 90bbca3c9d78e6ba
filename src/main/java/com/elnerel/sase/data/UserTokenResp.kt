/*
 * Token response payload holding the corp code, token, employee ID and employee name, mapped by
 * Gson and parceled as four strings in declaration order.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class UserTokenResp(
  @SerializedName("corp_code")
  val corpCode: String = "",
  @SerializedName("token")
  val token: String = "",
  @SerializedName("emp_id")
  val employeeID: String = "",
  @SerializedName("employee_name")
  val employeeName: String = ""
) : Parcelable {
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(corpCode)
    dest.writeString(token)
    dest.writeString(employeeID)
    dest.writeString(employeeName)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<UserTokenResp> = object : Parcelable.Creator<UserTokenResp> {
      // Every field is a non-null String, so writeToParcel never writes null and each read can use
      // !!; the read order must match writeToParcel.
      override fun createFromParcel(parcel: Parcel): UserTokenResp =
        UserTokenResp(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)

      override fun newArray(size: Int): Array<UserTokenResp?> = arrayOfNulls(size)
    }
  }
}
