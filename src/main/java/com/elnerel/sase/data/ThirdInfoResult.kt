/*
 * Holds the corp code, token and user info string from a third-party info response, read by Gson
 * and passed through a Parcel.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ThirdInfoResult(
    @SerializedName("corp_code")
    val corpCode: String = "",
    @SerializedName("token")
    val token: String = "",
    @SerializedName("idaas_user_info")
    val idassTokenInfo: String = ""
): Parcelable {
    /**
     * Reads the three strings in the same order writeToParcel writes them; a null string in the
     * parcel throws because of the non-null assertions.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(corpCode)
        parcel.writeString(token)
        parcel.writeString(idassTokenInfo)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ThirdInfoResult> {
        override fun createFromParcel(parcel: Parcel): ThirdInfoResult {
            return ThirdInfoResult(parcel)
        }

        override fun newArray(size: Int): Array<ThirdInfoResult?> {
            return arrayOfNulls(size)
        }
    }
}
