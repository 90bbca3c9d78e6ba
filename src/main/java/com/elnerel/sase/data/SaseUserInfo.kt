/*
 * Carries six string fields (corp code, API domain, token, sn, employee ID and employee name),
 * read from JSON through the Gson key names and parceled as six strings in a fixed order; all
 * fields are mutable and default to empty strings.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class SaseUserInfo(
    @SerializedName("corp_code")
    var corpCode: String = "",
    @SerializedName("api_domain")
    var apiDomain: String = "",
    @SerializedName("token")
    var token: String = "",
    @SerializedName("sn")
    var sn: String = "",
    @SerializedName("employee_id")
    var employeeID: String = "",
    @SerializedName("employee_name")
    var employeeName: String = "",
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<SaseUserInfo> {
        override fun createFromParcel(parcel: Parcel): SaseUserInfo {
            // Arguments are read by position, so their order must match writeToParcel exactly; a
            // swap would silently exchange fields rather than fail.
            return SaseUserInfo(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<SaseUserInfo?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Fields are non-null Strings, so every readString in createFromParcel finds a value and its
     * !! does not throw.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(corpCode)
        dest.writeString(apiDomain)
        dest.writeString(token)
        dest.writeString(sn)
        dest.writeString(employeeID)
        dest.writeString(employeeName)
    }

    override fun describeContents(): Int {
        return 0
    }
}
