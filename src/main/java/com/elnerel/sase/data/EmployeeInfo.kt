/*
 * Holds four mutable strings for an employee and an API domain, each defaulting to empty. They are
 * written to the parcel as corpCode, apiDomain, employeeID and employeeName, and read back
 * positionally in that same order.
 */
package com.elnerel.sase.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class EmployeeInfo(
    @SerializedName("corp_code")
    var corpCode: String = "",
    @SerializedName("api_domain")
    var apiDomain: String = "",
    @SerializedName("employee_id")
    var employeeID: String = "",
    @SerializedName("employee_name")
    var employeeName: String = "",
): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(corpCode)
        parcel.writeString(apiDomain)
        parcel.writeString(employeeID)
        parcel.writeString(employeeName)
    }

    /**
     * A return of 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EmployeeInfo> {
        override fun createFromParcel(parcel: Parcel): EmployeeInfo {

            // The readString calls must stay in writeToParcel's order. Swapping two fields would
            // silently exchange their values, because all four are strings.
            return EmployeeInfo(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
            )
        }

        override fun newArray(size: Int): Array<EmployeeInfo?> { return arrayOfNulls(size) }
    }
}
