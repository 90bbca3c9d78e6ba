/*
 * Wraps an optional UserTokenResp as a parcelable HttpResponse, writing a presence int before the
 * nested fields.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable

data class UserTokenResponse(val data: UserTokenResp? = null) : HttpResponse(), Parcelable {
  override fun writeToParcel(dest: Parcel, flags: Int) {
    if (data == null)
      dest.writeInt(0)
    else {
      // The nested fields are written inline rather than through writeParcelable, so after reading
      // this 1 the reader calls UserTokenResp.CREATOR directly.
      dest.writeInt(1)
      data.writeToParcel(dest, flags)
    }
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<UserTokenResponse> = object : Parcelable.Creator<UserTokenResponse> {
      override fun createFromParcel(parcel: Parcel): UserTokenResponse =
        UserTokenResponse(if (parcel.readInt() == 0) null else UserTokenResp.CREATOR.createFromParcel(parcel))

      override fun newArray(size: Int): Array<UserTokenResponse?> = arrayOfNulls(size)
    }
  }
}
